/*
 * Backs a list of lockers inside NewRentalActivity, each row showing one locker's label. Tapping a
 * row's frame stores that locker's tag and ID in the default shared preferences under LockerTAG
 * and LockerID, then begins and commits a fragment transaction on the host activity's fragment
 * manager. Positions serve as item IDs, and the adapter reads the list passed to its constructor
 * without copying it.
 */
package gr.cytaza.safebackhomedrivers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LockersAdapter extends BaseAdapter {
    private List<Lockers> lockers = new ArrayList<Lockers>() ;
    private NewRentalActivity activity;
    public LockersAdapter(List<Lockers> lockers, NewRentalActivity activity) {
        this.lockers = lockers;
        this.activity = activity;
    }
    @Override
    public int getCount() { return lockers.size(); }
    @Override
    public Object getItem(int pos) { return lockers.get(pos); }
    @Override
    public long getItemId(int pos) { return pos; }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.lockers_adapter_item, parent, false) ;
        // Final so the click handler stores the locker of this row, not of whatever position is
        // current at tap time.
        final Lockers item = lockers.get(position);
        TextView locker_label = (TextView) result.findViewById(R.id.locker_label);
        locker_label.setText(item.getLockerLabel());

        // The whole frame, not just the label, receives the tap.
        LinearLayout lockerFrame = (LinearLayout) result.findViewById(R.id.locker_frame);
        lockerFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String lockerTAGAux = item.getLockerTAG();
                String lockerLabelAux = item.getLockerLabel();
                String lockerIDAux = item.getLockerID();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(result.getContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                // toString on a String returns the same value, but it throws if the locker's tag
                // or ID is null, before anything is saved.
                editor.putString("LockerTAG", lockerTAGAux.toString());
                editor.putString("LockerID", lockerIDAux.toString());
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this process see the new locker straight away.
                editor.apply();
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                Bundle bundle = new Bundle();
                bundle.putString("LockerTag", lockerTAGAux);
                bundle.putString("LockerLabel", lockerLabelAux);
                transaction.commit();
            }
        });

        return result ;
    }
}
