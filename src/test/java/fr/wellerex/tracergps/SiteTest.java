/*
 * Robolectric tests that run the app's update check, login and HTTP helper against SiteServer, a
 * local HTTPS server for site.example. @Before starts it and @After stops it, so each test begins
 * with no releases and no registrations. A test announces a release with site.release(), then
 * builds Miseajour or Connexion and checks the screen that follows, the DownloadManager request,
 * the toasts shown or the devices registered on the server. Answers come back on other threads, so
 * await() polls a condition while idling the main looper.
 */
package fr.wellerex.tracergps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import example.site.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SiteTest {

    /**
     * The package name, used as the app key for the releases and registrations on the server.
     */
    private static final String APP = "fr.wellerex.tracergps";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One account, marie with password s3cret; manageUser refuses registrations whose X-App-Token
     * header differs from this token.
     */
    private final SiteServer site = new SiteServer(Collections.singletonMap("marie", "s3cret"), "YOUR_APP_TOKEN");

    @Before
    public void startSite() throws Exception {
        site.start();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Up to 200 tries 50 ms apart, about 10 s; each try idles the main looper so callbacks posted
     * from network threads run, and the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private void assertOpensConnexion(Miseajour screen) {
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Connexion.class.getName(), next.getComponent().getClassName());
        // The login screen must be started with FLAG_ACTIVITY_CLEAR_TASK set, which the bit test
        // checks.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void noNewerReleaseOpensLogin() throws Exception {
        // With no release the server answers {}, and a release numbered 3 must not count as newer
        // either; both lead straight to login.
        assertOpensConnexion(Robolectric.buildActivity(Miseajour.class).setup().get());
        site.release(APP, 3, 21, "https://site.example/app-3.apk");
        assertOpensConnexion(Robolectric.buildActivity(Miseajour.class).setup().get());
    }

    @Test
    public void releaseForNewerSdkWarnsThenOpensLogin() throws Exception {
        // A minimum SDK of 99 is above the simulated device, so the app warns with a toast and
        // still opens login.
        site.release(APP, 4, 99, "https://site.example/app-4.apk");
        assertOpensConnexion(Robolectric.buildActivity(Miseajour.class).setup().get());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Appareil obsolette"));
    }

    @Test
    public void newerReleaseIsDownloadedAndABadFileDeleted() throws Exception {
        site.release(APP, 4, 21, "https://site.example/app-4.apk");
        Miseajour screen = Robolectric.buildActivity(Miseajour.class).setup().get();
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.AfficheMaj).getVisibility());
        assertEquals("Mise à jour disponible : 4", ((TextView) screen.findViewById(R.id.ligne1)).getText().toString());

        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        Cursor enqueued = downloads.query(new DownloadManager.Query());
        // Exactly one download must be queued; its id is then used to look up the request and to
        // fake the completion broadcast.
        assertEquals(1, enqueued.getCount());
        enqueued.moveToFirst();
        long id = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-update.apk");
        assertEquals("https://site.example/app-4.apk", shadowOf(request).getUri().toString());
        assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());

        // Three bytes are not a usable package, so once told that the download is complete, the
        // app must delete the file and go on to login; the three-second idle lets that work run.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(apk.exists());
        assertOpensConnexion(screen);
    }

    private Connexion login(String user, String password) {
        Connexion screen = Robolectric.buildActivity(Connexion.class).setup().get();
        shadowOf(app).clearNextStartedActivities(); // the notification permission request
        ((EditText) screen.findViewById(R.id.editUsername)).setText(user);
        ((EditText) screen.findViewById(R.id.editPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
        return screen;
    }

    /**
     * Login must store the key, start Tracer with it at the end of the URL extra, and register the
     * device on the server.
     */
    @Test
    public void loginStoresKeyOpensTracerAndRegistersDevice() throws Exception {
        Connexion screen = login("marie", "s3cret");
        await(screen::isFinishing);
        String key = new SessionManager(app).getKCO();
        Intent tracer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Tracer.class.getName(), tracer.getComponent().getClassName());
        assertTrue(tracer.getStringExtra("URL").endsWith("&KCO=" + key));

        // Registration happens after the screen finishes, so the test waits until the server has
        // recorded it.
        await(() -> !site.registrations().isEmpty());
        Map<String, String> registration = site.registrations().get(0);
        assertEquals(APP, registration.get("app_name"));
        assertEquals(key, registration.get("iduser"));
        // The token must be the one that FirebaseMessaging made for this install and kept in its
        // preferences.
        assertEquals(app.getSharedPreferences("push_stand_in", 0).getString("token", null), registration.get("token"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        // A blank password counts as empty: a toast appears at once and the loader stays hidden,
        // with no request sent.
        Connexion screen = login("marie", " ");
        assertEquals("Remplissez tous les champs", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.loader).getVisibility());

        // The server answers success false for a wrong password, and the form must stay usable.
        screen = login("marie", "wrong");
        await(() -> "Erreur de connexion".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLogin).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void getHelperGivesBodyOrEmpty() throws Exception {
        site.release(APP, 5, 21, "https://site.example/app-5.apk");
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);
        // The version endpoint nests the release as a JSON string under "version", so its inner
        // quotes arrive escaped, as in {"version":"{\"version\":5,...}"}, which is what the
        // contains check looks for.
        Utils.sendHttpGETRequestAsync("https://site.example/wp-json/gestion-apk/v1/recupversion/?app=" + APP, answers::add);
        // This overload also takes a token; a host that cannot be reached must give the callback
        // an empty string.
        Utils.sendHttpGETRequestAsync("https://unknown.invalid/?a=1", "token", answers::add);
        assertTrue(answers.poll(10, TimeUnit.SECONDS).contains("\\\"version\\\":5"));
        assertEquals("", answers.poll(10, TimeUnit.SECONDS));
    }
}
