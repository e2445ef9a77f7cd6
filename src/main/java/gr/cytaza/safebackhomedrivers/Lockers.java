/*
 * Holds one locker's ID, display label and tag as strings, set once in the constructor and read
 * through getters by LockersAdapter.
 */
package gr.cytaza.safebackhomedrivers;

public class Lockers {
    String locker_id, locker_label, locker_TAG;

    public Lockers(String locker_id, String locker_label, String locker_TAG) {
        this.locker_id = locker_id;
        this.locker_label = locker_label;
        this.locker_TAG = locker_TAG;
    }

    public String getLockerID(){ return locker_id; }
    public String getLockerTAG(){ return locker_TAG; }
    public String getLockerLabel(){ return locker_label; }
}
