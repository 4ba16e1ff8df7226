/*
 * Robolectric tests that drive the app's screens, push service and home-screen widget inside a
 * simulated Android, each reading back what the app did through Robolectric shadows (loaded URLs,
 * started intents, posted notifications, widget views). The tests share one Application and its
 * "TracerPrefs" preferences: the settings screen writes the switches there, and the push and
 * widget tests read or change the same keys to check that each part honours them. Several tests
 * idle the main looper after an action so that work the app posts to it runs before the
 * assertions.
 */
package fr.wellerex.tracergps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The Robolectric application, used to build intents and to reach preferences and system
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tracerKeepsFleetmapLinksAndBridgeOpensSettings() {
        String url = "https://site.example/oauth/authorize/?KCO=k";
        // setup() runs the activity through create, start and resume, so the WebView is configured
        // and has loaded the URL extra before the assertions.
        Tracer tracer = Robolectric.buildActivity(Tracer.class, new Intent(app, Tracer.class).putExtra("URL", url)).setup().get();
        WebView web = tracer.findViewById(R.id.viewer);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(url, shadowWeb.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());

        WebViewClient client = shadowWeb.getWebViewClient();
        // false means the WebView keeps the page itself; both the bare fleetmap.example host and a
        // subdomain of it must stay inside.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://fleetmap.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://tracer.fleetmap.example/map"));
        // notfleetmap.example ends with the same letters but is another domain, so the match must
        // be on the domain, not on a plain suffix; true means the app handles it, here by starting
        // the ACTION_VIEW intent checked below.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://notfleetmap.example/"));
        // getNextStartedActivity takes the intent off the queue, so the later call at the bridge
        // step sees only the bridge's intent.
        Intent out = shadowOf(tracer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://notfleetmap.example/", out.getDataString());

        ((JSInterface) shadowWeb.getJavascriptInterface("AndroidApp")).notifications();
        // The JavaScript interface registered under the name "AndroidApp" must open the
        // configNotifications screen when notifications() is called.
        assertEquals(configNotifications.class.getName(), shadowOf(tracer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tracerReloadsFirstUrlOnceAndInjectsScriptOnTracerHost() {
        String url = "https://site.example/oauth/authorize/?KCO=k";
        Tracer tracer = Robolectric.buildActivity(Tracer.class, new Intent(app, Tracer.class).putExtra("URL", url)).setup().get();
        WebView web = tracer.findViewById(R.id.viewer);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The first finished page, whatever its URL, must make the activity load the URL it was
        // started with again; idling one second lets a reload posted to the main looper run.
        web.loadUrl("https://site.example/oauth/login");
        client.onPageFinished(web, "https://site.example/oauth/login");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // A second finished page must not trigger that reload again, so the last loaded URL stays
        // the page just finished.
        web.loadUrl("https://site.example/oauth/other");
        client.onPageFinished(web, "https://site.example/oauth/other");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("https://site.example/oauth/other", shadowOf(web).getLastLoadedUrl());

        // A page finished on the tracer.fleetmap.example host must have the bridge script injected
        // by evaluating JavaScript.
        client.onPageFinished(web, "https://tracer.fleetmap.example/");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("traccar-bridge/jsApp.js"));
    }

    @Test
    public void tracerKeepsItsPageWhenRecreated() {
        ActivityController<Tracer> screen = Robolectric.buildActivity(Tracer.class,
                new Intent(app, Tracer.class).putExtra("URL", "https://site.example/oauth/authorize/?KCO=k")).setup();
        // The pushed history entry stands for a page reached after start; after the save and
        // destroy, the new activity gets the same intent plus the saved bundle and must show this
        // page, not the starting URL.
        shadowOf((WebView) screen.get().findViewById(R.id.viewer)).pushEntryToHistory("https://tracer.fleetmap.example/map");
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();

        Tracer again = Robolectric.buildActivity(Tracer.class, screen.getIntent()).setup(state).get();
        assertEquals("https://tracer.fleetmap.example/map", ((WebView) again.findViewById(R.id.viewer)).getUrl());
    }

    @Test
    public void settingsSwitchesStartOnAndAreSaved() {
        ActivityController<configNotifications> screen = Robolectric.buildActivity(configNotifications.class).setup();
        SwitchCompat alarm = screen.get().findViewById(R.id.notif_alarm);
        assertTrue(alarm.isChecked());
        alarm.performClick();
        // The default of true means this assertion passes only if the click really stored false
        // under "notif_alarm".
        assertFalse(app.getSharedPreferences("TracerPrefs", 0).getBoolean("notif_alarm", true));
        screen.pause().stop().destroy();

        SwitchCompat again = Robolectric.buildActivity(configNotifications.class).setup().get().findViewById(R.id.notif_alarm);
        assertFalse(again.isChecked());
    }

    @Test
    public void pushMessageIsShownUnlessSettingsBlockIt() {
        // Granted so that posting works at the SDK level under test; the next test shows what
        // happens without it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(Miseajour.class).setup(); // creates default_channel
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        // Extras prefixed "notification." form the message's notification part, and "type" goes to
        // its data; the notification must go to default_channel with a tap intent for Miseajour.
        push(new Intent().putExtra("type", "alarm").putExtra("notification.title", "Alarme").putExtra("notification.body", "Véhicule 1"));
        Notification shown = notifications.getNotification(0);
        assertEquals("default_channel", shown.getChannelId());
        assertEquals("Alarme", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Miseajour.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Cleared after each check, so the next shown notification is again at index 0.
        app.getSystemService(NotificationManager.class).cancelAll();

        // A message that has only data must also be shown, with its "title" as the notification
        // title.
        push(new Intent().putExtra("title", "Arrêt").putExtra("body", "Véhicule 2"));
        assertEquals("Arrêt", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        app.getSystemService(NotificationManager.class).cancelAll();

        // None of the three messages below may be shown: the empty title, the alarm sent once
        // "notif_alarm" is off, and any message once "notifAll" is off; the final size of 0 covers
        // all three.
        push(new Intent().putExtra("title", "").putExtra("body", "sans titre"));
        app.getSharedPreferences("TracerPrefs", 0).edit().putBoolean("notif_alarm", false).apply();
        push(new Intent().putExtra("type", "alarm").putExtra("title", "Alarme"));
        app.getSharedPreferences("TracerPrefs", 0).edit().putBoolean("notifAll", false).apply();
        push(new Intent().putExtra("title", "Arrêt"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushNeedsTheRuntimePermissionOnlyFromApi33() {
        // No permission is granted here, so at the default SDK level nothing may be posted.
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        push(new Intent().putExtra("title", "Arrêt"));
        assertEquals(0, notifications.size());

        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is API 32, below the level where POST_NOTIFICATIONS is asked at run time, so the
        // same message must now be shown; the finally block restores the real level for the code
        // that runs later.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            push(new Intent().putExtra("title", "Arrêt"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("Arrêt", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    private void push(Intent message) {
        // With this action, FirebaseMessagingService's onStartCommand hands the extras to
        // onMessageReceived; create() then startCommand(0, 1) delivers one message as the system
        // would.
        message.setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void widgetTapTogglesNotifications() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget runs the provider for a new widget id with this layout; with no preference
        // stored, the icon starts as notif_on.
        int id = widgets.createWidget(NotifWidgetProvider.class, R.layout.widget_notif_icon);
        ImageView icon = widgets.getViewFor(id).findViewById(R.id.imgNotif);
        assertEquals(R.drawable.notif_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Tapping the icon must turn "notifAll" off and redraw the icon as notif_off; the view is
        // looked up again to read its current state.
        icon.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(NotificationPrefs.isNotifAllEnabled(app));
        icon = widgets.getViewFor(id).findViewById(R.id.imgNotif);
        assertEquals(R.drawable.notif_off, shadowOf(icon.getDrawable()).getCreatedFromResId());

        configNotifications settings = Robolectric.buildActivity(configNotifications.class).setup().get();
        // The settings switch must turn notifications back on and update the widget too, so the
        // icon returns to notif_on.
        settings.findViewById(R.id.switch_notifAll).performClick();
        ShadowLooper.idleMainLooper();
        icon = widgets.getViewFor(id).findViewById(R.id.imgNotif);
        assertEquals(R.drawable.notif_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void storedKeySkipsLoginUntilLogout() {
        SessionManager session = new SessionManager(app);
        // With a stored key, Connexion must finish at once and start the next screen with a URL
        // ending in "&KCO=k1".
        session.saveKCO("k1");
        Connexion skipped = Robolectric.buildActivity(Connexion.class).setup().get();
        assertTrue(skipped.isFinishing());
        assertTrue(shadowOf(skipped).getNextStartedActivity().getStringExtra("URL").endsWith("&KCO=k1"));

        // Clears the intent started above, so the null check after logout sees only what the login
        // form starts.
        shadowOf(app).clearNextStartedActivities();
        session.logout();
        assertNull(session.getKCO());
        Connexion form = Robolectric.buildActivity(Connexion.class).setup().get();
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        // Without a key the form stays open and its login button is visible.
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnLogin).getVisibility());
    }
}
