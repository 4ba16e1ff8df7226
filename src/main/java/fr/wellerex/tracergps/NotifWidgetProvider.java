/*
 * Shows a home-screen widget whose icon reflects the app-wide notification switch kept by
 * NotificationPrefs, and flips that switch when the widget is tapped. A tap sends ACTION_TOGGLE
 * back to this provider. onReceive then inverts the stored flag and redraws every instance through
 * update, which also re-attaches the tap intent. Other screens call updateAllWidgets after
 * changing the flag so the icon follows.
 */
package fr.wellerex.tracergps;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class NotifWidgetProvider extends AppWidgetProvider {

    private SharedPreferences prefs;

    public static final String ACTION_TOGGLE = "wellerex.TOGGLE_NOTIF";

    /**
     * Sends the system update broadcast to this provider with the id of each placed widget, so
     * AppWidgetProvider routes it to onUpdate; with no widgets placed the id array is empty and
     * nothing is redrawn.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // On identifie la classe du widget
        ComponentName thisWidget = new ComponentName(context, NotifWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // On déclenche la mise à jour visuelle de tous les widgets
        Intent intent = new Intent(context, NotifWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            update(context, appWidgetManager, widgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts; the custom toggle action is not
        // one of them and falls through to the check below.
        super.onReceive(context, intent);
        // On vérifie si c'est bien notre action qui a été déclenchée
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            // 1. On inverse l'état réel
            boolean currentState = NotificationPrefs.isNotifAllEnabled(context);
            // apply writes the new value to memory at once, so the update calls just below already
            // read the flipped state.
            NotificationPrefs.setNotifAll(context, !currentState);
            // 2. On force la mise à jour instantanée visuelle du widget
            AppWidgetManager appWidgetManager= AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NotifWidgetProvider.class));
            for (int i : appWidgetIds) {
                update(context, appWidgetManager, i);
            }
        }
    }

    private void update(Context context, AppWidgetManager manager, int widgetId) {
        boolean notifAllEnabled = NotificationPrefs.isNotifAllEnabled(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_notif_icon);
        // 1. Image selon le statut
        if (notifAllEnabled) {
            views.setImageViewResource(R.id.imgNotif, R.drawable.notif_on);
        } else {
            views.setImageViewResource(R.id.imgNotif, R.drawable.notif_off);
        }
        // Un clic sur le widget envoie l'action de bascule directement à ce provider
        Intent intent = new Intent(context, NotifWidgetProvider.class);
        intent.setAction(ACTION_TOGGLE);
        intent.setComponent(new ComponentName(context, NotifWidgetProvider.class));
        // Request code 0 and an identical intent make every widget share one PendingIntent; a
        // mutability flag such as FLAG_IMMUTABLE is mandatory on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.imgNotif, pendingIntent);
        manager.updateAppWidget(widgetId, views);
    }
}
