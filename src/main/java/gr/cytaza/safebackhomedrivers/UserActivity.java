/*
 * Shows the signed-in user's profile from the default shared preferences. onCreateView drops the
 * cached rentals and payments tables and asks for fine location permission if it is missing. It
 * then refreshes the customer through getCustomer and fills the name, email, mobile and avatar
 * views via setUserData. onResume calls getCustomer again with the fragment's current view.
 */
package gr.cytaza.safebackhomedrivers;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

@SuppressWarnings({"deprecation"})
public class UserActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_user, container, false);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();

        // Clear cached tables ..
        editor.remove("RentalsTable");
        editor.remove("PaymentsTable");
        // commit writes synchronously, so both removals are stored before the profile is loaded
        // below.
        editor.commit();

        // Request permission Access Fine Location ..
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 3 is the value a permission result callback receives for this request.
            // Loading continues whether or not permission is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        }

        // When no user id is stored, getCustomer receives "0".
        String UserId = pref.getString("UserID", "0");
        getCustomer(v, UserId);

        setUserData(v);

        return v;
    }

    public void setUserData(View v) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String mFirstName = pref.getString("UserFirstname", "");
        String mLastName = pref.getString("UserLastname", "");
        String mEmail = pref.getString("UserEmail", "");
        String mMobile = pref.getString("UserMobile", "");
        String mAvatar = pref.getString("UserAvatar", "");

        TextView fullname = (TextView) v.findViewById(R.id.user_fullname);
        // With both names empty, the full name view shows a single space.
        fullname.setText(mFirstName + ' ' + mLastName);

        TextView email = (TextView) v.findViewById(R.id.user_email);
        email.setText(mEmail);

        TextView mobile = (TextView) v.findViewById(R.id.user_mobile);
        mobile.setText(mMobile);

        ImageView editor_avatar = (ImageView) v.findViewById(R.id.edit_avatar);
        String mAvatar_name = mAvatar;
        String url = SecurePreferences.getStringValue(getContext(),"api_url", "");
        // The avatar URL is the api_url secure value plus /images/users/ plus the stored file
        // name. With no stored avatar, the URL ends at /images/users/.
        new DownloadImageTask(editor_avatar).execute( url + "/images/users/" + mAvatar_name );

    }


    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String UserId = pref.getString("UserID", "0");
        // onResume follows onCreateView, so on first display getCustomer runs twice. It runs again
        // each time the fragment returns to the foreground.
        getCustomer(getView(), UserId);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
