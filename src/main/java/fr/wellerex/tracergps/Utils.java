/*
 * Network helpers: a blocking HTTPS GET, asynchronous GET and JSON POST wrappers, and registration
 * of the device's Firebase messaging token with the server. Every asynchronous variant queues its
 * work on one shared single-thread executor, so requests run one after another off the calling
 * thread, and callbacks fire on that worker thread. RecNotif chains the token fetch into
 * sendHttpPostRequestAsync. GET failures surface as an empty string rather than through onError.
 */
package fr.wellerex.tracergps;

import android.os.StrictMode;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static String sendHttpGETRequest(CharSequence urlapi){
        return sendHttpGETRequest(urlapi, null);
    }

    /**
     * One worker thread is shared by every asynchronous call here, so a slow request delays all
     * the requests queued behind it.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    // Interface simplifiée : onResponse prend une chaîne (le JSON), onError prend une exception
    public interface ResponseCallback {
        void onResponse(String response);
        // Gérer l'erreur par défaut (juste l'afficher dans les logs)
        default void onError(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Envoie une requête GET asynchrone.
     * @param urlCS    L'URL du webhook.
     * @param token    Valeur du header Authorization (ignorée si vide).
     * @param callback Pour récupérer la réponse (chaîne vide en cas d'erreur).
     */
    public static void sendHttpGETRequestAsync(CharSequence urlCS, String token, ResponseCallback callback) {
        // The callback runs on the executor thread, so code that touches views must switch back to
        // the main thread itself.
        executor.execute(() -> {
            // On appelle la méthode de base avec le token
            String response = sendHttpGETRequest(urlCS, token);
            callback.onResponse(response);
        });
    }

    public static void sendHttpGETRequestAsync(CharSequence urlCS, ResponseCallback callback) {
        executor.execute(() -> {
            // On appelle la méthode de base sans token
            String response = sendHttpGETRequest(urlCS, null);
            callback.onResponse(response);
        });
    }


    public static String sendHttpGETRequest(CharSequence urlapi, String token) {
        // Lifts the StrictMode restrictions on the calling thread, so a direct call made on the
        // main thread does not fail with a network-on-main-thread error.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        StringBuilder sbReponse = new StringBuilder();
        // Appends "&" and the current time in milliseconds, so the URL is expected to carry a
        // query already: "…api?id=4" becomes "…api?id=4&" followed by the clock value, which makes
        // each request URL different.
        String composite = urlapi + "&" + (System.currentTimeMillis());
        System.out.println("sendHttpGETRequest : " + composite);

        try {
            // A plain http address yields a connection that is not HTTPS, so the cast below throws
            // and the generic catch returns an empty string.
            URL url = new URL(composite);
            // Ouvre la connexion
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            // Si un token est fourni, on l'ajoute dans le header
            if (token != null && !token.isEmpty()) {
                // The token is sent as the raw header value, with no scheme prefix added.
                connection.setRequestProperty("Authorization", token);
            }

            // readLine drops line breaks, so a multi-line body comes back joined into one line;
            // the finally disconnects whether reading succeeds or throws.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String ligne = null;
                while ((ligne = reader.readLine()) != null) {
                    System.out.println("sendHttpGETRequest : " + ligne);
                    sbReponse.append(ligne);
                }
                return sbReponse.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            System.out.println("ER sendHttpGETRequest : " + e);
        } catch (Exception e) {
            System.out.println("ER sendHttpGETRequest : " + e);
        }
        // Reached after any failure, including HTTP error statuses, for which getInputStream
        // throws; a failure and an empty body both give an empty string.
        return "";
    }




    // récupère le token FCM et l'enregistre auprès du serveur
    public static void RecNotif(String appName, String iduser) {
        Log.d("FCM_CLIENT", "== DEBUT RecNotif ==");

        // On vérifie les entrées
        Log.d("FCM_CLIENT", "Paramètres reçus -> app_name: " + appName + ", iduser: " + iduser);

        try {
            // getToken is asynchronous: RecNotif returns at once, and the listeners below run when
            // the task finishes.
            FirebaseMessaging.getInstance().getToken()

                    .addOnCompleteListener(task -> {
                        Log.d("FCM_CLIENT", "Task de récupération du token terminée...");

                        if (task.isSuccessful()) {
                            String token = task.getResult();
                            // Only the first ten characters go into the logs.
                            String tokenDebug = token != null ? token.substring(0, 10) + "..." : "NULL";
                            Log.d("FCM_CLIENT", "TOKEN récupéré avec succès : " + tokenDebug);

                            // --- Préparation de l'appel HTTP ---
                            String targetUrl = "https://fleetmap.example/wp-json/cpm/v1/manage-user";
                            Log.d("FCM_CLIENT", "Cible API : " + targetUrl);

                            // If a put fails, the error is only logged and the object is sent with
                            // whatever fields were added before it.
                            JSONObject jsonParams = new JSONObject();
                            try {
                                jsonParams.put("app_name", appName);
                                jsonParams.put("iduser", iduser);
                                jsonParams.put("token", token);
                                // Log du JSON final avant envoi (sans le token)
                                Log.d("FCM_CLIENT", "JSON à envoyer : app_name=" + appName + ", iduser=" + iduser + ", token=" + tokenDebug);
                            } catch (JSONException e) {
                                Log.e("FCM_CLIENT", "ERREUR JSON : " + e.getMessage());
                            }

                            // Appel réseau asynchrone
                            sendHttpPostRequestAsync(targetUrl, jsonParams.toString(), new ResponseCallback() {
                                @Override
                                public void onResponse(String reponse) {
                                    Log.d("FCM_CLIENT", "REPONSE SERVEUR WP : " + reponse);
                                    try {
                                        JSONObject json = new JSONObject(reponse);
                                        // Success requires a JSON body whose "status" field is
                                        // exactly "success"; an empty or non-JSON body makes the
                                        // parser throw and lands in the catch.
                                        if (json.has("status") && json.getString("status").equals("success")) {
                                            Log.i("FCM_CLIENT", "SUCCESS : Appareil enregistré sur WordPress !");
                                        } else {
                                            Log.w("FCM_CLIENT", "WARNING : Le serveur a répondu mais le statut n'est pas 'success'");
                                        }
                                    } catch (Exception e) {
                                        Log.e("FCM_CLIENT", "ERREUR ANALYSE REPONSE : " + e.getMessage());
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    Log.e("FCM_CLIENT", "ERREUR RESEAU (POST) : " + e.getMessage());
                                    e.printStackTrace();
                                }
                            });

                        } else {
                            // Gestion de l'échec du Token
                            Exception e = task.getException();
                            Log.e("FCM_CLIENT", "ERREUR : La récupération du token a échoué", e);
                        }
                    })
                    .addOnFailureListener(failEx -> {
                        Log.e("FCM_CLIENT", "FAILURE critique lors de l'appel FirebaseMessaging : " + failEx.getMessage());
                    });

        } catch (Exception ex) {
            Log.e("FCM_CLIENT", "CRASH EXCEPTION dans RecNotif : " + ex.getMessage());
        }
    }



    //fonction d'envoi du JSON
    public static void sendHttpPostRequestAsync(String urlapi, String strJson, ResponseCallback callback) {
        executor.execute(() -> {
            try {
                URL url = new URL(urlapi);
                // The POST goes through the base connection type, so both http and https addresses
                // work here.
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("X-App-Token", "YOUR_APP_TOKEN");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setRequestProperty("Accept", "application/json");
                // Envoi du corps de la requête
                try (OutputStream os = con.getOutputStream()) {
                    // The body is encoded as UTF-8 to match the charset declared in Content-Type.
                    byte[] input = strJson.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                // Lecture de la réponse (gestion des erreurs 4xx/5xx)
                int status = con.getResponseCode();
                // Statuses 200 to 299 read the normal body and all others read the error body, so
                // a 404 response, for example, still reaches onResponse with the server's text. If
                // the error stream is null, building the reader throws and the failure goes to
                // onError.
                InputStream stream = status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE ?
                        con.getInputStream() : con.getErrorStream();

                try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, "utf-8"))) {
                    StringBuilder sb = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        // Each line is trimmed and the lines are joined without separators, so
                        // indentation and line breaks in the reply are lost.
                        sb.append(responseLine.trim());
                    }
                    String reponseTxt = sb.toString();

                    // Renvoi du succès
                    callback.onResponse(reponseTxt);
                }

            } catch (Exception e) {
                // Renvoi de l'erreur
                callback.onError(e);
            }
        });
    }



}
