package fr.wellerex.tracergps;

import android.content.Context;

public class NotificationPrefs {
    private static final String PREFS = "TracerPrefs";
    private static final String KEY = "notifAll";

    /**
     * Vérifie si les notifications générales sont activées
     */
    public static boolean isNotifAllEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY, true); // Par défaut, on considère que c'est ON
    }

    /**
     * Change l'état des notifications générales
     */
    public static void setNotifAll(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY, enabled)
                .apply();
    }
}
