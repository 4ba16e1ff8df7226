/*
 * Settings screen with one switch per notification kind, each bound to a boolean of the same name
 * in the "TracerPrefs" file that NotificationPrefs also uses; "notifAll" is the key
 * NotificationPrefs reads. Switch changes are saved immediately. onResume reloads every switch
 * from storage, so changes made elsewhere, such as a widget tap, show up. Changing the general
 * switch also redraws the widgets.
 */
package fr.wellerex.tracergps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

public class configNotifications extends FragmentActivity {

    private SharedPreferences prefs;
    /**
     * Map keys are the preference keys themselves; a null value means the layout lacks that view,
     * and both helpers skip it.
     */
    private Map<String, SwitchCompat> switches = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_notifications);

        prefs = getSharedPreferences("TracerPrefs", MODE_PRIVATE);

        // Initialisation des switches (on les stocke)
        switches.put("notifAll", findViewById(R.id.switch_notifAll));
        switches.put("notif_deviceOnline", findViewById(R.id.notif_deviceOnline));
        switches.put("notif_deviceUnknown", findViewById(R.id.notif_deviceUnknown));
        switches.put("notif_deviceMoving", findViewById(R.id.notif_deviceMoving));
        switches.put("notif_deviceStopped", findViewById(R.id.notif_deviceStopped));
        switches.put("notif_geofenceEnter", findViewById(R.id.notif_geofenceEnter));
        switches.put("notif_geofenceExit", findViewById(R.id.notif_geofenceExit));
        switches.put("notif_alarm", findViewById(R.id.notif_alarm));

        // Configuration initiale des listeners
        for (Map.Entry<String, SwitchCompat> entry : switches.entrySet()) {
            setupSwitchListener(entry.getKey(), entry.getValue());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including right after onCreate on first start, and
        // replaces the listeners set there.
        refreshSwitchesUI();
    }

    private void refreshSwitchesUI() {
        for (Map.Entry<String, SwitchCompat> entry : switches.entrySet()) {
            String key = entry.getKey();
            SwitchCompat switchView = entry.getValue();

            if (switchView != null) {
                // 1. On stoppe l'écouteur pour éviter de déclencher le "sauvegarder" par erreur
                switchView.setOnCheckedChangeListener(null);

                // 2. On remet l'état visuel selon les prefs
                switchView.setChecked(prefs.getBoolean(key, true));

                // 3. On réactive l'écouteur
                setupSwitchListener(key, switchView);
            }
        }
    }

    private void setupSwitchListener(String key, SwitchCompat switchView) {
        // Called from both onCreate and refreshSwitchesUI; setting the listener replaces the
        // previous one, so each switch keeps a single listener.
        if (switchView == null) return;

        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On sauvegarde la nouvelle valeur
                prefs.edit().putBoolean(key, isChecked).apply();

                // Si le commutateur est celui de la "Notification générale" -> On prévient le widget !
                if (key.equals("notifAll")) {
                    NotifWidgetProvider.updateAllWidgets(configNotifications.this);
                }
            }
        });
    }
}
