/*
 * Checks one WebView inside a launched bundle in both directions. One side is what the engine
 * makes it load or run, read from Robolectric's ShadowWebView. The other is what its client, page
 * bridge and evaluation callback report back. The shadow renders nothing, so the test calls the
 * WebViewClient and the JavaScript interface itself on the main thread. Each
 * StandIn.current.submit of a named step is followed by an empty onMain, which waits out
 * main-thread work queued ahead of it.
 */
package com.melritec.nsh;

import static com.melritec.nsh.TouchTest.inOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class WebViewTest {
  /**
   * Searches depth-first and returns the first WebView in preorder, or null when the tree holds
   * none.
   */
  static WebView web(View view) {
    if (view instanceof WebView) return (WebView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = web(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  /**
   * A main-frame GET with a gesture and no headers, which is enough for the client callbacks.
   */
  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * What reaches the WebView (URL, HTML, headers, reload, back, forward, message, script) and what
   * its client's callbacks, the page's postMessage and an evaluation's result report to the engine.
   * Under Robolectric the WebView renders nothing, so the test calls back as the WebView would.
   */
  @Test
  public void loadsReportsAndEvaluates() throws Exception {
    StandIn.launch("com/melritec/nsh/web.nshc", null);
    WebView web = StandIn.onMain(() -> web(StandIn.current.view));
    ShadowWebView shadow = shadowOf(web);
    assertEquals("http://127.0.0.1/a", shadow.getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    boolean blocked = StandIn.onMain(() -> {
      WebViewClient client = shadow.getWebViewClient();
      client.onPageStarted(web, "http://127.0.0.1/a", null);
      client.onPageFinished(web, "http://127.0.0.1/a");
      client.onReceivedError(web, request("http://127.0.0.1/x"), new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
      });
      // ShadowNative.allowsWebview always answers true, so the client must let /c load (false),
      // and the log must show the query.
      return client.shouldOverrideUrlLoading(web, request("http://127.0.0.1/c"));
    });
    assertFalse(blocked);
    Object bridge = shadow.getJavascriptInterface("nsh");
    // Called by reflection, as the page's script would call it. It is expected as a kind 26 report
    // with data "hello".
    bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "hello");
    StandIn.current.submit("html");
    StandIn.onMain(() -> null);
    assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
    assertEquals("http://127.0.0.1/", shadow.getLastLoadDataWithBaseURL().baseUrl);
    // Two pages in the history, so back and forward have somewhere to go.
    shadow.pushEntryToHistory("http://127.0.0.1/a");
    shadow.pushEntryToHistory("http://127.0.0.1/b");
    StandIn.current.submit("commands");
    StandIn.onMain(() -> null);
    // The commands step must load /b with one extra header, and call reload, goBack and goForward
    // once each.
    assertEquals("http://127.0.0.1/b", shadow.getLastLoadedUrl());
    assertEquals(Map.of("X-Token", "abc"), shadow.getLastAdditionalHttpHeaders());
    assertEquals(1, shadow.getReloadInvocations());
    assertEquals(1, shadow.getGoBackInvocations());
    assertEquals(1, shadow.getGoForwardInvocations());
    StandIn.current.submit("message");
    StandIn.onMain(() -> null);
    String message = shadow.getLastEvaluatedJavascript();
    assertTrue(message, message.contains("new MessageEvent('message', { data: \"ping\" })"));
    StandIn.current.submit("evaluate");
    StandIn.onMain(() -> {
      assertEquals("1+1", shadow.getLastEvaluatedJavascript());
      // The callback gets a JSON string literal that holds JSON text, as evaluateJavascript hands
      // results over. The kind 80 report must carry that text decoded once.
      shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"status\\\":\\\"ok\\\",\\\"value\\\":2}\"");
      return null;
    });
    // The kind 25 report, keyed url, title, loading, canGoBack and canGoForward, must come first
    // with the loaded URL. The others follow in the order the callbacks ran.
    inOrder("eventMap(id=11, kind=25, keys=[\"url\", \"title\", \"loading\", \"canGoBack\", \"canGoForward\"], values=[\"http://127.0.0.1/a\"",
        "eventMap(id=11, kind=27,",
        "eventMap(id=11, kind=7,",
        "eventMap(id=11, kind=27,",
        "eventMap(id=11, kind=8, keys=[\"message\", \"url\"], values=[\"net::ERR_NAME_NOT_RESOLVED\"",
        "allowsWebview(url=\"http://127.0.0.1/c\"",
        "eventMap(id=11, kind=26, keys=[\"data\"], values=[\"hello\"])",
        "eventMap(id=11, kind=80, keys=[\"id\", \"data\", \"generation\"], values=[7.0, \"{\"status\":\"ok\",\"value\":2}\", \"g1\"])");
  }
}
