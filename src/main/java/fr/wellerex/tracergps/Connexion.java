/*
 * Login screen that Miseajour hands over to. On API 33+ it first asks once for notification
 * permission, then initializes Firebase and binds the views. When SessionManager already holds a
 * key it goes straight to Tracer. Otherwise a button tap posts the trimmed username and password
 * as a JSON body through Volley, and a reply with success true stores the returned "key" before
 * opening Tracer with an authorization URL carrying it. While a request runs the button is hidden,
 * and every failure path brings it back.
 */
package fr.wellerex.tracergps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Connexion extends AppCompatActivity {

    private EditText editUser, editPass;
    private Button btnLogin;
    private ProgressBar loader;
    private SessionManager session;
    private RequestQueue requestQueue;
    private final String API_LOGIN = "https://site.example/wp-json/site-auth/v1/login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkAndRequestNotificationPermission();
        }
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_connexion);

        session = new SessionManager(this);
        editUser = findViewById(R.id.editUsername);
        editPass = findViewById(R.id.editPassword);
        btnLogin = findViewById(R.id.btnLogin);
        loader = findViewById(R.id.loader);

        // Si déjà connecté, on va direct au traceur
        if (session.getKCO() != null) {
            // goToDashboard finishes this activity, but onCreate still runs to the end and
            // attaches the click listener.
            goToDashboard();
        }

        btnLogin.setOnClickListener(v -> performLogin());
    }
    /**
     * The asked flag is written before the request, so the system dialog is shown at most once
     * while app_prefs keeps that flag, even if the user refuses it; when permission is already
     * granted nothing is stored.
     */
    private void checkAndRequestNotificationPermission() {
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        boolean hasAsked = prefs.getBoolean("asked_notification_permission", false);
        // On vérifie si la permission est déjà acquise
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // On ne demande que si ce n'est pas encore fait
            if (!hasAsked) {
                prefs.edit().putBoolean("asked_notification_permission", true).apply();

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        101);
            }
        }}
    private void performLogin() {
        // Both fields are trimmed, so spaces around a password are not sent, and an entry of only
        // spaces counts as empty.
        String user = editUser.getText().toString().trim();
        String pass = editPass.getText().toString().trim();

        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "Remplissez tous les champs", Toast.LENGTH_SHORT).show();
            return;
        }

        // With the button gone a second tap cannot send another login; each callback below
        // restores it unless login succeeds.
        loader.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.GONE);

        // Préparation des données
        Map<String, String> params = new HashMap<>();
        params.put("username", user);
        params.put("password", pass);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, API_LOGIN, new JSONObject(params),
                response -> {
                    loader.setVisibility(View.GONE);
                    try {
                        // getBoolean and getString throw JSONException when the reply lacks
                        // "success" or "key", which ends in the catch below with the button back
                        // but no message.
                        if (response.getBoolean("success")) {
                            String kco = response.getString("key");
                            session.saveKCO(kco); // On stocke le kco
                            goToDashboard();
                        } else {
                            btnLogin.setVisibility(View.VISIBLE);
                            Toast.makeText(Connexion.this, "Erreur de connexion", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        btnLogin.setVisibility(View.VISIBLE);
                    }
                },
                error -> {
                    loader.setVisibility(View.GONE);
                    btnLogin.setVisibility(View.VISIBLE);
                    Toast.makeText(Connexion.this, "Erreur serveur: " + error.getMessage(), Toast.LENGTH_LONG).show();
                });

        // Every tap uses the screen's one request queue, made at the first login and stopped in
        // onDestroy, so a start with a stored key makes none.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        requestQueue.add(request);
    }

    /**
     * The null check covers screens that never sent a login, so no queue exists to stop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    private void goToDashboard() {
        // The key is read back from the session rather than passed in, so on the success path
        // saveKCO must run before this call.
        Utils.RecNotif(BuildConfig.APPLICATION_ID,session.getKCO());
        Intent intent = new Intent(this, Tracer.class);
        // The literal always contains &KCO=, so the substring in the log call always finds it and
        // the logged text stops right before the key.
        String UrlConstruit = "https://site.example/oauth/authorize/?response_type=code&state=RANDOMSTAT&client_id=YOUR_CLIENT_ID&scope=openid+profile+email&KCO=" + session.getKCO();
        // La clé de session n'est pas écrite dans les logs
        Log.d("URL", UrlConstruit.substring(0, UrlConstruit.indexOf("&KCO=")) + "&KCO=***");
        // Tracer receives the full URL, key included, under the extra name "URL".
        intent.putExtra("URL", UrlConstruit);
        startActivity(intent);
        // Finishing removes the login screen, so going back from Tracer does not return here.
        finish();
    }
}
