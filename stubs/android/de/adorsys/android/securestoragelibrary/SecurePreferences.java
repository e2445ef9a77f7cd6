// Stand-in for de.adorsys.android.securestoragelibrary.SecurePreferences (adorsys secure-storage-android):
// the same calls, with the values kept in a private SharedPreferences file of the app instead of KeyStore-encrypted.
package de.adorsys.android.securestoragelibrary;

import android.content.Context;
import android.content.SharedPreferences;

public final class SecurePreferences {
    private SecurePreferences() {
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("SecureStorage", Context.MODE_PRIVATE);
    }

    public static void setValue(Context context, String key, String value) {
        store(context).edit().putString(key, value).apply();
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return store(context).getString(key, defValue);
    }
}
