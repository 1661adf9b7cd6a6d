/*
 * Walks WebViewActivity from launch to close. Launching from the game starts it with the URL, and
 * the page loads into its WebView. The WebViewClient routes links: callback URLs go to the game
 * object given at launch, file and javascript URLs stay in the view, and other URLs open outside
 * with ACTION_VIEW. A link no installed app handles is swallowed without leaving the page. The
 * Close button finishes the activity.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest
{
  @Rule public final GameHost game = new GameHost();

  @Test
  public void pageLoadsRoutesLinksAndCloses() throws Exception
  {
    // The second argument is the object name; callbacks reach it as "Web.OnWebViewCallback".
    WebViewActivity.launch("file:///android_asset/page.html", "Web");
    Intent launched = shadowOf(game.activity).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), launched.getComponent().getClassName());
    WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, launched).setup().get();

    // The expected tree: the content frame holds one layout whose first child is the WebView and
    // whose second is the close button.
    ViewGroup layout = (ViewGroup)web.findViewById(android.R.id.content);
    layout = (ViewGroup)layout.getChildAt(0);
    WebView view = (WebView)layout.getChildAt(0);
    assertEquals("file:///android_asset/page.html", shadowOf(view).getLastLoadedUrl());

    WebViewClient client = shadowOf(view).getWebViewClient();
    // True means the WebView does not load the URL itself; the callback URL is passed whole to the
    // game.
    assertTrue(client.shouldOverrideUrlLoading(view, "callback:done"));
    assertEquals("callback:done", game.await("Web.OnWebViewCallback"));
    assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/next.html"));
    assertFalse(client.shouldOverrideUrlLoading(view, "javascript:go()"));
    assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/"));
    Intent outside = shadowOf(web).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals(Uri.parse("https://example.com/"), outside.getData());
    // A link that no installed app handles leaves the page in place.
    shadowOf(web.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=dml"));
    assertNull(shadowOf(web).getNextStartedActivity());
    assertFalse(web.isFinishing());

    Button close = (Button)layout.getChildAt(1);
    assertEquals("Close", close.getText().toString());
    close.performClick();
    assertTrue(web.isFinishing());
  }
}
