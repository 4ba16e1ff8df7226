/*
 * Update check run before login. onCreate creates the "default_channel" notification channel, then
 * maj() asks the server for the newest version and, unless a download starts, hands over to
 * Connexion. For a newer build this device supports, it registers onDownloadComplete, enqueues the
 * APK with DownloadManager and polls progress every second. The completion broadcast leads to
 * installAPK, which checks package name and signature before opening the system installer, and
 * checkInstall later compares version codes. apkUrl, downloadId and derniereVersion carry data
 * between these steps.
 */
package fr.wellerex.tracergps;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Miseajour extends FragmentActivity {
    // Déclarer la DownloadManager pour le téléchargement
    private DownloadManager downloadManager;
    private TextView mTextView1; //Pour afficher "Mise à jour disponible :......."
    private TextView mTextView2; //Pour afficher le statut de la mise à jour
    private TextView mTextView3; //Pour afficher le pourcenatge de la progression
    private LinearLayout linearLayout;
    private ProgressBar progressBar;
    /**
     * Id returned by enqueue; the progress query and the receiver both filter on it, so a
     * completion broadcast for any other download is ignored.
     */
    private long downloadId;
    private Handler handler = new Handler();
    private Runnable updateProgressRunnable;
    /**
     * Newest version code announced by the server; it stays 0 when the reply has no "version", but
     * checkInstall only runs after a download, which needs that field.
     */
    private  int derniereVersion;
    private String urlsiteweb;
    public static String apkUrl = "";
    /**
     * 1 from registration in maj until onDestroy, so onDestroy only unregisters a receiver that
     * maj registered.
     */
    private int unregisterReceiverActive = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createNotificationChannel();
        setContentView(R.layout.activity_maj);
        // maj returns true only when a download has started; every other outcome continues to
        // Connexion, and the clear-task flags drop this screen from the back stack.
        if (!maj()) {
            Intent intent = new Intent(this, Connexion.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

    }
    /**
     * The "version" field is itself a JSON string holding version, minSdK and urlapk. Example:
     * installed code 3, announced 4 with minSdK 26: a device on SDK 33 downloads and gets true,
     * one on SDK 24 gets a toast and false. Without "version", version keeps the installed code, 3
     * > 3 fails and false is returned.
     */
    private boolean maj() {
        // Récupérez le SDK de l'appareil
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.d("SDK Version de l'Appareil", String.valueOf(sdkVersion));
        // Construisez l'URL en remplaçant les paramètres dynamiques
        String urlFinale = "https://site.example/wp-json/gestion-apk/v1/recupversion/?app=fr.wellerex.tracergps&act=" + sdkVersion + "&variante=" + getAppVersionVariante();

        // The reply text is parsed directly; a reply that isn't JSON ends in the catch below and
        // so in Connexion.
        String retour = Utils.sendHttpGETRequest(urlFinale);
            try {
                // retour est une reponse json
                JSONObject jsonObject = new JSONObject(retour);
                //présumé pas de mise à jour
                int version = getAppVersionCode();
                int minSdk = Build.VERSION.SDK_INT;

                if (jsonObject.has("version")) {
                    //  "version" est un objet encodé en chaîne JSON, on l'extrait donc dans un autre objet JSON
                    JSONObject versionObject = new JSONObject(jsonObject.getString("version"));

                    version = versionObject.getInt("version");
                    // The key is minSdK with a capital K; getInt throws JSONException when a key
                    // is missing or not numeric, which also returns false.
                    minSdk = versionObject.getInt("minSdK");
                    apkUrl = versionObject.getString("urlapk");
                    Log.d("MAJ", "nouvelle version : " + version);
                    Log.d("MAJ", "minimumSdk : " + minSdk);
                    Log.d("MAJ", "urlapk : " + apkUrl);
                    derniereVersion = version;
                }
                if (version > getAppVersionCode()) {
                    if (sdkVersion < minSdk) {
                        Toast.makeText(this, "Appareil obsolette, ne peut etre mise à jour, des disfonctionnement peuvent arriver.", Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        progressBar = findViewById(R.id.progressBarMaj);// il y a une roue pour montrer que les choses avancent
                        progressBar.setVisibility(View.INVISIBLE);

                        linearLayout = findViewById(R.id.AfficheMaj);// il y a des textes pour montrer que les choses avancent
                        linearLayout.setVisibility(View.VISIBLE);
                        mTextView1 = findViewById(R.id.ligne1);
                        mTextView2 = findViewById(R.id.ligne2);
                        mTextView3 = findViewById(R.id.ligne3);
                        mTextView1.setText("Mise à jour disponible : " + version);
                        mTextView2.setText("Lancement de la mise à jour.....");
                        //téléchargement
                        unregisterReceiverActive = 1;
                        // API 33 and above take an export flag on runtime registration; older
                        // versions use the two-argument call.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
                        }else{
                            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        }
                        // The receiver is registered before enqueueing, so a fast completion
                        // broadcast is not missed.
                        downloadUpdate();
                        return true;
                    }
                } else {
                    return false;
                }

            } catch (JSONException e) {
                System.out.println("ERREUR MAJ : " + e);
                return false;
            }
        }
    /**
     * Returns -1 only if the package manager doesn't know this package, which would make any
     * announced version look newer.
     */
    public int getAppVersionCode() {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }
    // Création du canal de notification pour Android 8.0+
    private void createNotificationChannel() {
        // Channels exist only from API 26; MyFirebaseMessagingService posts to this same
        // "default_channel" id, and recreating an existing channel only updates its name and
        // description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notifications Générales";
            String description = "Canal utilisé pour les alertes GPS";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("default_channel", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager= getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    public String getAppVersionVariante() {
        return BuildConfig.BUILD_TYPE;
    }

    /**
     * Downloads into app-specific external storage under the fixed name app-update.apk, which
     * installAPK opens later; deleting an earlier file first keeps a previous download from being
     * taken for the new one.
     */
    private void downloadUpdate() {
        // Créer la requête de téléchargement
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setTitle("Téléchargement de mise à jour");
        request.setDescription("Téléchargement en cours...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        File destinationFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-update.apk");
        if (destinationFile.exists()) { // supprime l'apk précédent
            destinationFile.delete();
            Log.d("wifiblog","supprimer la version precedente");
            destinationFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-update.apk");
        }
        Uri fileUri = Uri.fromFile(destinationFile);
        Log.d("wifiblog",fileUri.toString());
        request.setDestinationUri(fileUri); // Définir l'URI du fichier de destination

        // Lancer le téléchargement
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadId = downloadManager.enqueue(request);
        mTextView2.setText("Téléchargement de la mise à jour.............");
        startProgressUpdate(); // Commencer à mettre à jour la progression
    }
    /**
     * The runnable reposts itself every second until the receiver or onDestroy removes it.
     * Example: 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25%; the long
     * literal keeps bytes × 100 from overflowing int past about 21 MB. While the total is unknown
     * it is not positive and the text stays as is.
     */
    private void startProgressUpdate() {
        updateProgressRunnable = new Runnable() {
            @Override
            public void run() {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    if (totalBytes > 0) {
                        int progress = (int) ((bytesDownloaded * 100L) / totalBytes);
                        mTextView3.setText("Progression : " + progress + "%");
                    }
                }
                cursor.close();
                handler.postDelayed(this, 1000); // Vérifier l'état tous les 1000ms
            }
        };
        handler.post(updateProgressRunnable);
    }
    /**
     * On a matching id it stops polling and schedules installAPK three seconds later on a Handler
     * made in onReceive, which runs on the main thread.
     */
    private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (receivedId == downloadId) {
                Handler handlertemp = new Handler();
                handlertemp.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        installAPK();
                    }
                }, 3000); // 3000 millisecondes = 3 secondes
                handler.removeCallbacks(updateProgressRunnable);
            }
        }
    };
    private void installAPK() {
        mTextView2.setText("Installation de la mise à jour .................");
        File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-update.apk");
        if (apkFile.exists() && !isSignedUpdateOfThisApp(apkFile)) {
            Log.e("wifiblog", "APK invalide : paquet ou signature différents");
            apkFile.delete();
            mTextView2.setText("APK invalide.");
            Intent intent = new Intent(this, Connexion.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        if (apkFile.exists()) {
            Log.d("wifiblog","trouvé");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri = FileProvider.getUriForFile(this, "fr.wellerex.tracergps.fileprovider", apkFile);
            Log.d("wifiblog",apkUri.toString());
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("wifiblog", "Activity not found for intent: " + intent.toString());
                Toast.makeText(this, "Impossible d'installer l'application.", Toast.LENGTH_SHORT).show();
            }
            checkInstall();
        } else {
            Log.e("wifiblog", "APK non trouvé");
            mTextView2.setText("APK non trouvé.");
            Intent intent = new Intent(this, Connexion.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
    // Vérifie que l'APK téléchargé est bien cette application, signée avec le même certificat
    private boolean isSignedUpdateOfThisApp(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archiveInfo.signatures;
            Signature[] installedSigs = installedInfo.signatures;
            if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archiveSigs)).equals(new HashSet<>(Arrays.asList(installedSigs)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Reads the version code at call time and ten seconds later compares it with the announced
     * version: lower means failure and a return to Connexion, otherwise this screen restarts.
     * Example: read 3, announced 4 gives 3 < 4, the failure branch.
     */
    private void checkInstall() {

        int newVersionCode = getAppVersionCode();
        // A local Handler separate from the field, so onDestroy does not remove this pending
        // check.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("wifiblog", "Vérification de l'installation...");
                if (newVersionCode < getLatestVersionFromServer()) {
                    Log.e("wifiblog", "L'installation a échoué, la version est toujours ancienne.");
                    Toast.makeText(Miseajour.this, "Échec de la mise à jour de l'application.", Toast.LENGTH_SHORT).show();
                    // Si l'installation échoue, redémarrez la connexion
                    Intent intent = new Intent(Miseajour.this, Connexion.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // Vérification ultérieure terminée avec succès
                    Log.d("wifiblog", "Mise à jour réussie");
                    Toast.makeText(Miseajour.this, "Mise à jour réussie.", Toast.LENGTH_SHORT).show();
                    // Relance l'activité de mise à jour
                    Intent intent = new Intent(Miseajour.this,Miseajour.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        }, 10000); // 10000 millisecondes = 10 secondes
    }
    private int getLatestVersionFromServer() {
        return derniereVersion; // Dernière version annoncée par le serveur dans maj()
    }
    /**
     * Logs single taps and fling direction from the horizontal positions of the two events; a
     * fling whose start and end X are equal returns false.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("BALAYAGE", "clique simple");
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e2.getX() > e1.getX()) {
                // Le doigt s'est déplacé vers la droite
                Log.d("BALAYAGE", "droite");
                return true;
            } else if (e2.getX() < e1.getX()) {
                // Le doigt s'est déplacé vers la gauche
                Log.d("BALAYAGE", "gauche");
                return true;
            }
            return false;
        }
    }
    // Méthode appelée à la destruction de l'activité
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null && updateProgressRunnable != null) {
            handler.removeCallbacks(updateProgressRunnable);
        }
        if(unregisterReceiverActive == 1){
            try { // Unregister the receiver
                this.unregisterReceiver(onDownloadComplete);
            } catch (IllegalArgumentException e) {
                // Log an error message if the receiver was not registered.
                // This is a safeguard if your activity lifecycle is not perfectly symmetrical.
                Log.e("MAJ", "Le récepteur n'était pas enregistré");
            }
            unregisterReceiverActive = 0; // Reset the flag
        }

    }
}
