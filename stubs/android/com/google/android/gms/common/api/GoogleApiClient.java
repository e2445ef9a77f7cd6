// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services): no services behind it;
// it keeps the APIs it was built with and its connected state (connect() succeeds at once).
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
    private final Set<Api> apis;
    private boolean connected;

    private GoogleApiClient(Set<Api> apis) {
        this.apis = apis;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }

    public static final class Builder {
        private final Set<Api> apis = new HashSet<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new HashSet<>(apis));
        }
    }
}
