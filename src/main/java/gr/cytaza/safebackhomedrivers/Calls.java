/*
 * Holds one customer call as returned by the calls search API, keeping every value as the string
 * taken from the JSON. CallsActivity builds the instances and CallsAdapter reads them through the
 * getters. Only getDate changes its value on the way out, reformatting the stored timestamp.
 */
package gr.cytaza.safebackhomedrivers;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Calls {

    String id;
    String driver_name;
    String date;
    String help;
    String cost;
    String duration;
    String distance;
    /**
     * "1" when both parking coordinates are present and "0" otherwise, as CallsActivity computes
     * it before construction.
     */
    String has_parking;
    /**
     * A status code as text; CallsAdapter treats "4" and "7" specially and every other value as
     * active.
     */
    String status;
    String parking_lat;
    String parking_lng;
    String start_address;
    String start_lat;
    String start_lng;
    String end_address;
    String end_lat;
    String end_lng;
    /**
     * Encoded route line passed on unchanged to CarParkingActivity as "Polyline".
     */
    String polyline;

    public Calls(
        String id,
        String driver_name,
        String date,
        String help,
        String cost,
        String duration,
        String distance,
        String has_parking,
        String status,
        String parking_lat,
        String parking_lng,
        String start_address,
        String start_lat,
        String start_lng,
        String end_address,
        String end_lat,
        String end_lng,
        String polyline
    ) {
        this.id = id;
        this.driver_name = driver_name;
        this.date = date;
        this.help = help;
        this.cost = cost;
        this.duration = duration;
        this.distance = distance;
        this.has_parking = has_parking;
        this.status = status;
        this.parking_lat = parking_lat;
        this.parking_lng = parking_lng;
        this.start_address = start_address;
        this.start_lat = start_lat;
        this.start_lng = start_lng;
        this.end_address = end_address;
        this.end_lat = end_lat;
        this.end_lng = end_lng;
        this.polyline = polyline;
    }

    public String getID() {
        return id;
    }
    public String getDriverName() {
        return driver_name;
    }
    public String getDate() {
        // Reformats on every call rather than storing the result, so this can return null when the
        // stored text does not parse.
        return changeDateFormat(date);
    }
    public String getHelp() {
        return help;
    }
    public String getCost() {
        return cost;
    }
    public String getDuration() {
        return duration;
    }
    public String getDistance() {
        return distance;
    }
    public String getHasParking() {
        return has_parking;
    }
    public String getStatus() {
        return status;
    }
    public String getParkingLat() {
        return parking_lat;
    }
    public String getParkingLng() {
        return parking_lng;
    }
    public String getStartAddress() {
        return start_address;
    }
    public String getStartLat() {
        return start_lat;
    }
    public String getStartLng() {
        return start_lng;
    }
    public String getEndAddress() {
        return end_address;
    }
    public String getEndLat() {
        return end_lat;
    }
    public String getEndLng() {
        return end_lng;
    }
    public String getPolyline() {
        return polyline;
    }

    /**
     * Parses text in "yyyy-MM-dd HH:mm:ss" form and writes the same instant as "dd-MM-yyyy
     * HH:mm:ss", so the day and year swap places and the time is kept. On a ParseException the
     * stack trace is printed and null is returned.
     */
    public String changeDateFormat (String date_str) {
        
        // New formatter instances are made on each call, so no SimpleDateFormat is shared between
        // callers.
        SimpleDateFormat input_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat output_format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        // Stays null when parsing fails, and that null is what is returned.
        String output = null;
        try {
            output = output_format.format(input_format.parse(date_str));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return output;
    }
}
