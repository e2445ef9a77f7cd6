// Stand-in for Pusher Channels: speaks the Pusher WebSocket protocol 5 as pusher-java-client 1.8.2 uses it
// (ws://host:port/app/{key}): connection_established, subscribe / unsubscribe, ping / pong, and channel events.
package serverstandin;

import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

class PusherStandIn extends WebSocketServer {
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final AtomicLong sockets = new AtomicLong();

    PusherStandIn(InetSocketAddress address) {
        super(address);
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        // Any key after /app/ is accepted here, unlike Pusher Channels, which answers an unknown
        // app key with error 4001 and closes the connection.
        if (!handshake.getResourceDescriptor().startsWith("/app/")) {
            send(ws, "pusher:error", null, json("message", "Unknown app path", "code", 4001));
            ws.close(4001, "Unknown app path");
            return;
        }
        subscriptions.put(ws, ConcurrentHashMap.<String>newKeySet());
        send(ws, "pusher:connection_established", null,
                json("socket_id", sockets.incrementAndGet() + "." + (ws.hashCode() & 0xffff), "activity_timeout", 120));
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        try {
            JSONObject m = new JSONObject(text);
            Object raw = m.opt("data");   // the client sends data as an object; accept a JSON string too
            JSONObject data = raw instanceof JSONObject ? (JSONObject) raw
                    : raw instanceof String && !((String) raw).isEmpty() ? new JSONObject((String) raw) : new JSONObject();
            Set<String> channels = subscriptions.get(ws);
            switch (m.optString("event")) {
                case "pusher:ping":
                    send(ws, "pusher:pong", null, new JSONObject());
                    break;
                case "pusher:subscribe":
                    // Any channel is joined without an auth signature, unlike Pusher Channels,
                    // which requires one for private- and presence- channels.
                    channels.add(data.getString("channel"));
                    send(ws, "pusher_internal:subscription_succeeded", data.getString("channel"), new JSONObject());
                    break;
                case "pusher:unsubscribe":
                    channels.remove(data.getString("channel"));
                    break;
                // Other events, client events included, are dropped here; Pusher Channels relays
                // client- events to the other subscribers when the app enables them.
                default:
            }
        } catch (JSONException | RuntimeException e) {
            send(ws, "pusher:error", null, json("message", "Bad message: " + e.getMessage(), "code", 4200));
        }
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        subscriptions.remove(ws);
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        if (ws != null) subscriptions.remove(ws);
        else e.printStackTrace();   // the server itself failed, e.g. its port is taken
    }

    /** Sends the event to every open socket subscribed to the channel. */
    void publish(String channel, String event, JSONObject data) {
        for (Map.Entry<WebSocket, Set<String>> s : subscriptions.entrySet()) {
            if (s.getValue().contains(channel) && s.getKey().isOpen()) send(s.getKey(), event, channel, data);
        }
    }

    /** Pusher frames carry data as JSON text inside the JSON message. */
    private static void send(WebSocket ws, String event, String channel, JSONObject data) {
        try {
            JSONObject m = new JSONObject().put("event", event).put("data", data.toString());
            if (channel != null) m.put("channel", channel);
            ws.send(m.toString());
        } catch (JSONException | RuntimeException e) {
            // socket closed meanwhile: nothing to deliver to
        }
    }

    private static JSONObject json(String k1, Object v1, String k2, Object v2) {
        try {
            return new JSONObject().put(k1, v1).put(k2, v2);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
