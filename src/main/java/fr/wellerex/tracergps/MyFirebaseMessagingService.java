/*
 * Handles incoming Firebase Cloud Messaging messages. The title and body come from the
 * notification payload, or from the "title" and "body" data fields when there is none, and the
 * whole message is logged. Two switches in TracerPrefs then filter it, the global notifAll and a
 * per-type notif_<type>. A message that passes and has a non-empty title is posted on
 * "default_channel" and opens Miseajour when tapped.
 */
package fr.wellerex.tracergps;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Missing keys count as enabled, so until a switch is written every message passes.
        SharedPreferences prefs = getSharedPreferences("TracerPrefs", MODE_PRIVATE);
         boolean notifAll = prefs.getBoolean("notifAll",true);
        String title = "";
        String text = "";

        // Extraction logique du titre/message
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            text = message.getNotification().getBody();
        } else if (message.getData().size() > 0) {
            title = message.getData().get("title");
            text = message.getData().get("body");
        }

        // --- LOGS DE DEBUG : CONTENU DE LA NOTIFICATION ---
        Log.d("TRACER_DEBUG", "--- DEBUT NOTIFICATION ---");
        Log.d("TRACER_DEBUG", "Titre: " + title);
        Log.d("TRACER_DEBUG", "Message: " + text);

        if (message.getData().size() > 0) {
            Log.d("TRACER_DEBUG", "Contenu DATA :");
            for (String key : message.getData().keySet()) {
                Log.d("TRACER_DEBUG", "   [" + key + "] => " + message.getData().get(key));
            }
        } else {
            Log.d("TRACER_DEBUG", "Contenu DATA : Vide");
        }

        Log.d("TRACER_DEBUG", "--- FIN NOTIFICATION ---");
        // ---------------------------------------------------
        if (!notifAll) {
            Log.w(
                    "TRACER_DEBUG",
                    "Notification ANNULÉE : L'utilisateur a désactivé notifAll dans les réglages."
            );
            return;
        }
        String typeNotif = message.getData().get("type");
        boolean shouldShow = true;

        // Messages without a type skip this check. Example: type alerte reads notif_alerte, and
        // only a stored false stops it.
        if (typeNotif != null) {
            String key = "notif_" + typeNotif;
            shouldShow = prefs.getBoolean(key, true);
        }

        if(!shouldShow){
            Log.d("TRACER_DEBUG", "Notification annulée : type " + typeNotif + " désactivé");
            return;
        }
        // Only the title is required; a null or empty body is still posted.
        if (title != null && !title.isEmpty()) {
            showNotification(title, text);
        } else {
            Log.e("TRACER_DEBUG", "Impossible d'afficher la notification : titre vide");
        }

    }

    private void showNotification(String title, String message) {
        Log.d("Wifiblog Notification", "Mobile detecte");
        // The runtime permission exists only from API 33; older devices have nothing to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Log.e("FirebaseMsg", "Permission notifications non accordée");
            return;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent.
        Intent intent = new Intent(this, Miseajour.class);
        // Utilisation de FLAG_IMMUTABLE pour compatibilité Android 12+
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On API 26+ this id must match the channel Miseajour creates; a notification posted to a
        // channel that doesn't exist yet is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default_channel")
                .setSmallIcon(R.drawable.app_icon_your_company)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // ID 0 : remplace la notification précédente
        notificationManager.notify(0, builder.build());

    }
}
