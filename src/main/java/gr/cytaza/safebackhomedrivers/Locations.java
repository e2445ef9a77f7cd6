package gr.cytaza.safebackhomedrivers;

/**
 * One saved location of the customer, every field kept as the raw string from the server.
 */
public class Locations {
    String id, label, lat, lng;

    public Locations(String id, String label, String lat, String lng) {
        this.id = id;
        this.label = label;
        this.lat = lat;
        this.lng = lng;
    }

    public String getID(){ return id; }
    public String getLabel(){ return label; }
    public String getLat(){ return lat; }
    public String getLng(){ return lng; }
}
