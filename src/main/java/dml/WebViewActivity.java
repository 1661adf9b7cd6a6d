/*
 * Shows a web page over the Unity game in its own activity and reports special links back to
 * Unity. launch packs the url and the Unity listener name into intent extras, and onCreate reads
 * them back to build a full-screen WebView with a close control on top. callback: links are sent
 * to the listener's OnWebViewCallback, file: and javascript: links load in the view, and every
 * other link goes to an outside app. The close control is the close_button drawable when the app
 * has one, and otherwise a plain text button.
 */
package dml;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends Activity {
    /**
     * Launch WebViewActivity (called from Unity)
     * @param url web page url
     * @param listener Unity's listener object name
     */
    public static void launch(String url, String listener) {
        // Uses Unity's current activity as the context, so a live Unity activity is needed to
        // start this one.
        Context context = UnityPlayer.currentActivity;
        Intent intent = new Intent(context, WebViewActivity.class);
        // These keys must match the ones onCreate reads back.
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_LISTENER, listener);
        context.startActivity(intent);
    }

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_LISTENER = "listener";

    /** Called when the activity is first created. */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources r = getResources();
        String packageName = getPackageName();

        final Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        // Final so the anonymous WebViewClient below can capture it.
        final String listener = intent.getStringExtra(EXTRA_LISTENER);

        // attach WebView
        FrameLayout layout = new FrameLayout(this);
        WebView webview = new WebView(this);
        webview.loadUrl(url);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("callback:")) {
                    // notify url come with "callback:" prefix
                    UnityPlayer.UnitySendMessage(listener, "OnWebViewCallback", url);
                    // Returning true stops the WebView from trying to load the callback url
                    // itself.
                    return true;
                } else if (url.startsWith("file:") || url.startsWith("javascript:")) {
                    // other private url
                    return false;
                } else {
                    // open external browser
                    try {
                        // ACTION_VIEW lets the system choose an app for the url.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    catch (ActivityNotFoundException e) {
                    }
                    // Any url other than callback, file or javascript opens in an outside app, so
                    // plain web links leave this view; one that no app handles is dropped.
                    return true;
                }
            }
        });
        // Added before the close control so the control is drawn on top of the page.
        layout.addView(webview);

        // attach close button
        int close_res_id = r.getIdentifier("close_button", "drawable", packageName);
        View close_button;
        // getIdentifier gives 0 when there is no drawable named close_button, which selects the
        // text button.
        if (close_res_id != 0) {
            ImageView iv = new ImageView(this);
            iv.setImageResource(close_res_id);
            close_button = iv;
        }
        else {
            Button button = new Button(this);
            button.setText("Close");
            close_button = button;
        }
        close_button.setOnClickListener(new View.OnClickListener() {
            // Finishing returns the user to the Unity activity underneath.
            @Override public void onClick(View v) {
                // close activity
                WebViewActivity.this.finish();
            }
        });
        // Gravity.RIGHT with no vertical gravity keeps the control in the top-right corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
        // The margins are in pixels, so the gap looks different on screens of different density.
        params.setMargins(0, 20, 20, 0);
        layout.addView(close_button, params);

        // The layout is built in code, so no layout resource is needed.
        setContentView(layout);
   }
}
