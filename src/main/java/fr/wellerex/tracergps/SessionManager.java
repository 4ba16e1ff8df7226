/*
 * Stores one session string under a fixed key in a private preferences file and reads it back;
 * getKCO gives null until saveKCO runs, and again after logout.
 */
package fr.wellerex.tracergps;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    private static final String PREF_NAME = "WelleRexPrefs";
    private static final String KEY_KCO = "kco_key";

    private final SharedPreferences pref;
    private final SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    // ✅ Enregistrement
    public void saveKCO(String kco) {
        editor.putString(KEY_KCO, kco);
        editor.apply();
    }

    // ✅ Lecture
    public String getKCO() {
        return pref.getString(KEY_KCO, null);
    }

    // ✅ Logout (déconnexion → suppression du token)
    public void logout() {
        // clear empties the whole preferences file, not only the session key.
        editor.clear();
        editor.apply();
    }
}
