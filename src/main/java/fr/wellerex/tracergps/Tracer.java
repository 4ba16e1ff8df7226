package fr.wellerex.tracergps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.net.URL;
import java.util.Locale;

public class Tracer extends AppCompatActivity{
    private WebView webView;
    private String initialUrl;

    private boolean isFirstLoad = true;


    // ----------------------Fonction Demarrage---------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracer);
        hideSystemUI();
        Intent intentTrac = getIntent();//permet de passer au Traccar l'URL sous le quelle l'ouvrir
        initialUrl = intentTrac.getStringExtra("URL");
        Log.d("URL OPEN", initialUrl);

        webView = findViewById(R.id.viewer);
        WebSettings webSettings = webView.getSettings();

        // Paramètres essentiels
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true); // Active le storage local
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // Autorise le cache

        // Configuration de l'affichage
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.addJavascriptInterface(new JSInterface(webView,Tracer.this), "AndroidApp");

        // GESTION DES COOKIES (CRITIQUE POUR TRACCAR)
        // Cela force l'acceptation des cookies tiers (souvent nécessaire pour OAuth2 -> Hébergeur)
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // WEBVIEW CLIENT
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                if (host != null && (host.equalsIgnoreCase("fleetmap.example")
                        || host.toLowerCase(Locale.ROOT).endsWith(".fleetmap.example"))) {
                    return false;
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (isFirstLoad && url.contains("oauth")) {

                        try {
                            URL parsedUrl = new URL(url);
                            String currentHost = parsedUrl.getHost();
                        if(currentHost != null && !currentHost.contains("tracer.fleetmap.example")) {
                            Log.d("WebViewAuth", "Redirection forcée pour synchronisation des cookies...");
                            // On attend 1 seconde que les cookies soient bien stabilisés par WebView
                            new Handler().postDelayed(() -> {
                                // On relance le chargement de l'URL initiale avec les cookies récupérés
                                view.loadUrl(initialUrl);
                            }, 1000);
                        }
                    } catch (Exception e) {
                        Log.e("WebViewAuth", "Erreur analyse URL", e);
                    }
                    isFirstLoad = false; // On ne fait cette vérif qu'au 1er chargement
                }
                try {
                    URL parsedUrl = new URL(url);
                    String currentHost = parsedUrl.getHost();
                    Log.d("BOUTON", "currentHost :" +currentHost);
                    if (currentHost.equals("tracer.fleetmap.example")) {
                        Log.d("BOUTON", "injectcustombutton");
                        injectCustomButton(view); //<-- le panneau de bouton interface
                    }
                } catch (Exception e) {
                    Log.e("WebViewAuth", "Erreur analyse URL", e);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(initialUrl);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }


    // c'est le code jsapp qui permet d'ajouter la bouton de gestion de la page
    private void injectCustomButton(WebView view) {
        String js = "javascript:(function() {"
                + "var scriptId = 'jsAppTraccar';" // ID unique pour le script
                + "if (!document.getElementById(scriptId)) {" // Si le script n'existe pas déjà...

                // On crée une balise <script> en HTML
                + "var script = document.createElement('script');"
                + "script.id = scriptId;"
                + "script.src = 'https://stockage.fleetmap.example/traccar-bridge/jsApp.js?v=' + Math.random();" // Astuce v=Random pour éviter le cache
                + "script.type = 'text/javascript';"

                // On l'ajoute au <head> de la page
                + "document.head.appendChild(script);"

                + "}"
                + "})()";

        view.evaluateJavascript(js, null);
    }
    // ---------------------------------------------------------------------


    // --- GESTION DU RETOUR ARRIÈRE ---
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Si l'historique est vide, on laisse le système tuer l'activité (retour à l'accueil)
            super.onBackPressed();
        }
    }

    private void hideSystemUI() {
        // Affichage plein écran, sous les barres système
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        if (windowInsetsController != null) {
            // Cache les barres système
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            // Comportement : ne s'affiche que si l'utilisateur balaie l'écran depuis le bord
            windowInsetsController.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

}
