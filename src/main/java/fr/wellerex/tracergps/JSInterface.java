/*
 * Bridge object to be registered on a WebView as a JavaScript interface: page scripts call
 * notifications() to open the configNotifications screen from the stored context.
 */
package fr.wellerex.tracergps;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JSInterface {

    private Context mContext;
    private WebView mAppView;
    private Handler mMainThreadHandler;

    public JSInterface(WebView appView, Context context) {
        this.mAppView = appView;
        this.mContext = context;
        this.mMainThreadHandler = new Handler( Looper.getMainLooper());
    }

    @JavascriptInterface
    public void notifications() {
        Log.d("BOUTON", "ouverture notification");
        Intent intent = new Intent ( mContext,
                configNotifications.class ) ;
        // No FLAG_ACTIVITY_NEW_TASK is set, so the stored context has to be an activity.
        mContext.startActivity(intent);
    }

}
