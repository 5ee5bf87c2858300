/*
 * Hosts an Android WebView in a widget box. It loads a URL or HTML source, runs injected scripts
 * at page start and finish, and reports page messages, navigation state and errors to the mounter
 * as events. configure and load drive loading, command handles reload, history, stop and page
 * messages, and evaluate runs script evaluations that poll a status envelope until it settles.
 * Pending evaluations share one map keyed by request id and get an error reply when the document
 * navigates, JavaScript is disabled, the renderer ends or the box is destroyed. After the render
 * process ends, the next configure, load or reload builds and attaches a fresh view.
 */
package com.melritec.nsh;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class WebBox extends WidgetBox {

    /**
     * Limit on the UTF-8 size of one evaluation envelope: 1024 × 1024 + 1024 = 1,049,600 bytes.
     */
    private static final int MAX_ENVELOPE_BYTES = 1024 * 1024 + 1024;

    /**
     * Precomputed script that hides page overflow; it is reused on every page start while
     * scrolling is off.
     */
    private final static String NO_SCROLL = noScroll(false);

    /**
     * One in-flight script evaluation. request is the caller's id, generation is echoed back in
     * every reply, pollScript is re-run while the page reports pending, and cleanupScript runs
     * when the evaluation is cancelled or settles. poll is a single Runnable so the handler can
     * remove exactly this evaluation's scheduled poll.
     */
    private final class Evaluation {
        final int request;
        final String generation;
        final String pollScript;
        final String cleanupScript;
        final Runnable poll;

        Evaluation(int request, String generation, String pollScript, String cleanupScript) {
            this.request = request;
            this.generation = generation;
            this.pollScript = pollScript;
            this.cleanupScript = cleanupScript;
            this.poll = () -> runEvaluation(Evaluation.this, pollScript);
        }
    }

    /**
     * Exposed to pages as window.nsh. postMessage is called on a WebView background thread, so it
     * hops to the UI thread via post and drops messages once the box is disposed or its renderer
     * has ended.
     */
    private final class Bridge {
        @JavascriptInterface public void postMessage(String data) {
            WebBox.this.post(() -> {
                if (disposed || processGone) return;
                // 26: message posted by the page
                mounter.eventMap(id, Native.MESSAGE, new String[] { "data" }, new Object[] { data });
            });
        }
    }

    private final class Client extends WebViewClient {
        /**
         * Returning true cancels a navigation and false lets the WebView load it. Subframe loads
         * pass unchecked; main-frame loads go through the mounter's origin and navigation rules,
         * and a refused URL raises an ERR_ACCESS_DENIED error event instead of loading.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (disposed || processGone) return true;
            if (!request.isForMainFrame()) return false;
            var url = request.getUrl().toString();
            if (mounter.allowsWebview(url, allowOrigin, allowNavigation)) return false;
            Log.w("nsh", "web view navigation to " + url + " is not granted");
            mounter.eventMap(id, Native.ERROR, new String[] { "message", "code", "url" },
                new Object[] { "navigation to " + url + " is not granted", "ERR_ACCESS_DENIED", url });
            return true;
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (disposed || processGone) return;
            // A new document discards the old page's script state, so pending evaluations can no
            // longer settle and are failed before the injected start script runs.
            cancelEvaluations("ERR_NSH_WEBVIEW_ABORTED", "The document navigated");
            applyNoScroll(view);
            if (injectedBefore != null) view.evaluateJavascript(injectedBefore, null);
            state(Native.LOAD_START, url, true);
        }

        /**
         * Reapplies the scroll lock once the new document is visible; the script reuses its style
         * element by id, so running it twice adds nothing.
         */
        @Override public void onPageCommitVisible(WebView view, String url) {
            if (disposed || processGone) return;
            applyNoScroll(view);
        }

        @Override public void onPageFinished(WebView view, String url) {
            if (disposed || processGone) return;
            // The injected script runs after loading finishes, and LOAD is then reported with
            // loading set to false.
            if (injected != null) view.evaluateJavascript(injected, null);
            state(Native.LOAD, url, false);
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (disposed || processGone) return;
            // Subresource failures are ignored; only a failed main-frame load is reported.
            if (!request.isForMainFrame()) return;
            mounter.eventMap(id, Native.ERROR, new String[] { "message", "url" },
                new Object[] { String.valueOf(error.getDescription()), request.getUrl().toString() });
        }

        /**
         * Returning true tells the system the loss was handled, so the app process is not killed.
         * The check against web ignores reports from a view already replaced by revive. The dead
         * view is detached and destroyed, and processGone keeps callbacks and calls inert until
         * revive builds a new view.
         */
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (disposed || processGone || view != web) return true;
            processGone = true;
            cancelEvaluations("ERR_NSH_WEBVIEW_ABORTED", "The web content process terminated");
            removeView(web);
            web.destroy();
            var message = detail.didCrash()
                ? "The web content process crashed"
                : "The system ended the web content process";
            Log.w("nsh", "web view: " + message);
            mounter.eventMap(id, Native.ERROR, new String[] { "message", "code" },
                new Object[] { message, "ERR_NSH_WEBVIEW_TERMINATED" });
            return true;
        }
    }

    private final class Chrome extends WebChromeClient {
        /**
         * Only microphone and camera resources are considered, and each must pass the mounter's
         * webview media check and then be backed by the matching Android runtime permission. For
         * example, a page asking for both when only the camera is allowed gets just the video
         * resource, and if CAMERA is not yet held the user is asked first. Other resources are
         * dropped, and an empty list denies the request.
         */
        @Override public void onPermissionRequest(PermissionRequest request) {
            var resources = new ArrayList<String>();
            var permissions = new ArrayList<String>();
            for (var r : request.getResources()) {
                String name, permission;
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                    name = "microphone"; permission = Manifest.permission.RECORD_AUDIO;
                } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                    name = "camera"; permission = Manifest.permission.CAMERA;
                } else continue;
                if (!mounter.allowsWebMedia(name)) {
                    Log.w("nsh",
                        "web view " + name + " capture is not granted: add it to capabilities.webview.media");
                    continue;
                }
                resources.add(r);
                permissions.add(permission);
            }
            if (resources.isEmpty()) { request.deny(); return; }
            var granted = resources.toArray(new String[0]);
            var missing = new ArrayList<String>();
            var context = getContext();
            for (var p : permissions)
                if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
            if (missing.isEmpty()) {
                request.grant(granted);
                return;
            }
            // Asking for a permission needs an activity; without one the request is denied.
            if (SystemUi.activity(context) == null) { request.deny(); return; }
            var asked = Permissions.ask(SystemUi.activity(context), missing.toArray(new String[0]), result -> {
                // Granting needs a non-empty result with every permission granted, so a null or
                // empty result denies.
                var allow = result != null && result.length > 0;
                if (result != null) for (var r : result) allow &= r == PackageManager.PERMISSION_GRANTED;
                if (allow) request.grant(granted); else request.deny();
            });
            // If the prompt could not be started, the request is denied at once instead of being
            // left pending.
            if (!asked) request.deny();
        }
    }

    /**
     * Evaluations in flight, keyed by request id; the identity of an entry decides whether a late
     * callback still applies.
     */
    private final HashMap<Integer, Evaluation> evaluations = new HashMap<>();
    /**
     * Main-looper handler used only for the 25 ms poll delays, so destroy can clear all of its
     * callbacks at once.
     */
    private final Handler evaluationHandler = new Handler(Looper.getMainLooper());

    private WebView web;
    /**
     * Source descriptor: element 0 is the kind, element 1 the URL or HTML, and element 2 the base
     * URL for HTML. It stays null until a configure reaches the load step, which is how first-time
     * settings are recognised.
     */
    private Object[] source;
    private String injected, injectedBefore, userAgent, allowOrigin, allowNavigation;
    private boolean javaScriptEnabled;
    private boolean scrollable = true;
    private boolean incognito, zoomable;
    private boolean disposed, processGone;
    /**
     * Count of outstanding retainCaptureLayer calls; attach reads it so a revived view also gets
     * the hardware layer.
     */
    private int captureLayers;

    private WebBox(Context context, Mounter mounter, int id, WebView web) {
        super(context, mounter, id, web);
        this.web = web;
        attach(web);
    }

    /**
     * Wires up a new WebView, both the first view and each one built by revive, so anything a
     * replacement view needs must be set here or in revive.
     */
    private void attach(WebView web) {
        if (captureLayers > 0) web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(), "nsh");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        // On touch-down the parent is asked not to intercept, so enclosing scroll containers leave
        // the gesture to the page; returning false still lets the WebView handle the event.
        web.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                view.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });
    }

    /**
     * Builds a script that adds or removes a style element with id nsh-no-scroll that hides html
     * overflow; passing true removes it. If the document element does not exist yet, the script
     * waits for one readystatechange before applying.
     */
    private static String noScroll(boolean scrollable) {
        return "(function () { var on = " + scrollable + "; var id = 'nsh-no-scroll';"
            + " function apply() { var s = document.getElementById(id); if (on) { if (s) s.remove(); return; }"
            + " if (!s && document.documentElement) { s = document.createElement('style'); s.id = id;"
            + " s.textContent = 'html { overflow: hidden !important; }'; document.documentElement.appendChild(s); } }"
            + " if (document.documentElement) apply(); else document.addEventListener('readystatechange', apply, { once: true }); })();";
    }

    private void applyNoScroll(WebView web) {
        if (!scrollable) web.evaluateJavascript(NO_SCROLL, null);
    }

    /**
     * Reference-counted: only the first retain switches to a hardware layer and only the last
     * release clears it, so calls must be paired.
     */
    void retainCaptureLayer() {
        if (captureLayers++ == 0) web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    void releaseCaptureLayer() {
        if (--captureLayers == 0) web.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    /**
     * WebView construction throws a RuntimeException when the system WebView cannot be loaded; in
     * that case an error event is sent and a plain Box is returned instead.
     */
    static Box make(Context context, Mounter mounter, int id) {
        WebView web;
        try {
            web = new WebView(context);
        } catch (RuntimeException e) {
            Log.w("nsh", "WebView is not available: " + e);
            mounter.eventMap(id, Native.ERROR, new String[] { "message", "code" },
                new Object[] { "WebView is not available: " + e.getMessage(), "ERR_FEATURE_UNAVAILABLE_ON_PLATFORM" });
            return new Box(context, mounter, id);
        }
        return new WebBox(context, mounter, id, web);
    }

    /**
     * Builds one snapshot and sends it both as the given event and as a navigation-state change,
     * each only if the mounter wants it; a null title becomes an empty string.
     */
    private void state(int type, String url, boolean loading) {
        var keys = new String[] { "url", "title", "loading", "canGoBack", "canGoForward" };
        var values = new Object[] { url, Objects.toString(web.getTitle(), ""), loading,
            web.canGoBack(), web.canGoForward() };
        if (mounter.wants(id, type)) mounter.eventMap(id, type, keys, values);
        // 27: navigation state changed
        if (mounter.wants(id, Native.NAVIGATION_STATE_CHANGE))
            mounter.eventMap(id, Native.NAVIGATION_STATE_CHANGE, keys, values);
    }

    void configure(Object[] source, String injected, String injectedBefore, String userAgent,
            boolean scrollable, boolean javaScriptEnabled, boolean incognito, boolean zoomable,
            String allowOrigin, String allowNavigation) {
        if (disposed) return;
        // revived records that the view was just rebuilt, which forces a reload below even when
        // the source is unchanged.
        var revived = processGone;
        if (processGone && !revive()) return;
        if (!javaScriptEnabled) cancelEvaluations("ERR_NSH_WEBVIEW_SCRIPT", "JavaScript is disabled");
        // Privacy mode and zoom are only taken from the first configuration.
        if (this.source == null && incognito) {
            var settings = web.getSettings();
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSaveFormData(false);
        }
        if (this.source == null && zoomable) zoom(web.getSettings());
        this.allowOrigin = allowOrigin;
        this.allowNavigation = allowNavigation;
        // Changed injection scripts force a reload so the new scripts run on a fresh document.
        var scriptsChanged = !Objects.equals(injected, this.injected)
            || !Objects.equals(injectedBefore, this.injectedBefore);
        this.injected = injected;
        this.injectedBefore = injectedBefore;
        // A freshly configured document gets the setting from the page-start injection.
        if (this.source != null && scrollable != this.scrollable) web.evaluateJavascript(noScroll(scrollable), null);
        this.scrollable = scrollable;
        this.javaScriptEnabled = javaScriptEnabled;
        if (this.source == null) {
            this.incognito = incognito;
            this.zoomable = zoomable;
        }
        web.setVerticalScrollBarEnabled(scrollable);
        web.setHorizontalScrollBarEnabled(scrollable);
        web.getSettings().setJavaScriptEnabled(javaScriptEnabled);
        if (!Objects.equals(userAgent, this.userAgent)) {
            this.userAgent = userAgent;
            web.getSettings().setUserAgentString(userAgent);
        }
        // Skips the reload only when the view was not rebuilt, the source matches element by
        // element and the scripts are unchanged; the settings above still take effect immediately.
        if (!revived && this.source != null
                && Arrays.equals(source, this.source)
                && !scriptsChanged) return;
        this.source = source;
        // Kind 0 loads nothing in loadSource, so its pending evaluations are left alive.
        if ((Integer) source[0] != 0)
            cancelEvaluations("ERR_NSH_WEBVIEW_ABORTED", "The document navigated");
        loadSource();
    }

    /**
     * Enables pinch zoom with the built-in controls but hides the on-screen zoom buttons; revive
     * reuses it for a rebuilt view.
     */
    static void zoom(WebSettings settings) {
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
    }

    private void loadSource() {
        // 1: URL, 2: HTML content with base URL
        switch ((Integer) source[0]) {
            case 1 -> web.loadUrl((String) source[1]);
            // HTML is loaded with source[2] as the base URL for relative links and origin, and
            // with no history URL.
            case 2 ->
                web.loadDataWithBaseURL((String) source[2], (String) source[1], "text/html", "UTF-8", null);
            default -> { }
        }
    }

    /**
     * Builds and attaches a replacement view, then reapplies the remembered settings. It loads
     * nothing, so callers reload the source themselves. On failure it returns false and
     * processGone stays true, so a later call can retry.
     */
    private boolean revive() {
        try {
            web = new WebView(getContext());
        } catch (RuntimeException e) {
            Log.w("nsh", "WebView is not available: " + e);
            mounter.eventMap(id, Native.ERROR, new String[] { "message", "code" },
                new Object[] { "WebView is not available: " + e.getMessage(),
                    "ERR_FEATURE_UNAVAILABLE_ON_PLATFORM" });
            return false;
        }
        attach(web);
        replaceWidget(web);
        processGone = false;
        var settings = web.getSettings();
        if (incognito) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSaveFormData(false);
        }
        if (zoomable) zoom(settings);
        settings.setJavaScriptEnabled(javaScriptEnabled);
        if (userAgent != null) settings.setUserAgentString(userAgent);
        web.setVerticalScrollBarEnabled(scrollable);
        web.setHorizontalScrollBarEnabled(scrollable);
        return true;
    }

    void command(int command, String value) {
        if (disposed) return;
        // While the renderer is gone, only reload (4) with a known source revives the view and
        // reloads it; every other command is ignored.
        if (processGone) {
            if (command == 4 && source != null && revive()) loadSource();
            return;
        }
        // Reload, back and forward replace the document, so pending evaluations are failed first.
        if (command >= 4 && command <= 6)
            cancelEvaluations("ERR_NSH_WEBVIEW_ABORTED", "The document navigated");
        switch (command) {
            case 4 -> web.reload();
            case 5 -> web.goBack();
            case 6 -> web.goForward();
            case 7 -> web.stopLoading();
            case 8 -> web.evaluateJavascript(value, null);
            // JSONObject.quote embeds value as a quoted, escaped string literal, e.g. a"b becomes
            // "a\"b", and the page receives it as the event data.
            case 9 -> web.evaluateJavascript(
                "window.dispatchEvent(new MessageEvent('message', { data: " + JSONObject.quote(value) + " }));", null);
            default -> { }
        }
    }

    /**
     * Loads url with extra request headers, reviving the view first if needed; pending evaluations
     * are failed because the document changes.
     */
    void load(String url, Map<String, String> headers) {
        if (disposed) return;
        if (processGone && !revive()) return;
        cancelEvaluations("ERR_NSH_WEBVIEW_ABORTED", "The document navigated");
        web.loadUrl(url, headers);
    }

    /**
     * A failed precondition replies at once with an error envelope and registers nothing. A new
     * evaluation under an existing request id cancels the old one and runs its cleanup script, so
     * only the latest one can reply.
     */
    void evaluate(int request, String generation, String source, String poll, String cleanup) {
        if (disposed) return;
        if (processGone || !web.getSettings().getJavaScriptEnabled()) {
            evaluationError(request, generation, processGone ? "ERR_NSH_WEBVIEW_ABORTED" : "ERR_NSH_WEBVIEW_SCRIPT",
                processGone ? "The web content process terminated" : "JavaScript is disabled");
            return;
        }
        cancelEvaluation(request);
        var evaluation = new Evaluation(request, generation, poll, cleanup);
        evaluations.put(request, evaluation);
        runEvaluation(evaluation, source);
    }

    /**
     * The identity comparison means a callback from an evaluation that was replaced or cancelled
     * finds another entry or none and does nothing.
     */
    private boolean active(Evaluation evaluation) {
        return !disposed && !processGone && evaluations.get(evaluation.request) == evaluation;
    }

    /**
     * The page script must yield a JSON string holding an envelope object with a status field.
     * evaluateJavascript hands that value back JSON-encoded, so it is decoded once to the envelope
     * string and then parsed as an object. pending schedules the poll script after 25 ms, ok and
     * error forward the envelope unchanged, and anything else fails.
     */
    private void runEvaluation(Evaluation evaluation, String script) {
        if (!active(evaluation)) return;
        try {
            web.evaluateJavascript(script, result -> {
                if (!active(evaluation)) return;
                try {
                    if (result == null) {
                        failEvaluation(evaluation, "ERR_NSH_WEBVIEW_SCRIPT", "WebView returned an invalid evaluation response");
                        return;
                    }
                    // Cheap check before decoding: each envelope character takes at least one
                    // UTF-8 byte and at most six escaped characters, plus two quotes. A raw result
                    // longer than 6,297,602 characters therefore exceeds the limit.
                    if (result.length() > MAX_ENVELOPE_BYTES * 6 + 2) {
                        failEvaluation(evaluation, "ERR_NSH_QUOTA_EXCEEDED", "The JavaScript result is too large");
                        return;
                    }
                    var decoded = new JSONTokener(result).nextValue();
                    if (!(decoded instanceof String envelope)) {
                        failEvaluation(evaluation, "ERR_NSH_WEBVIEW_SCRIPT", "WebView returned an invalid evaluation response");
                        return;
                    }
                    // Exact check on the decoded envelope's UTF-8 size.
                    if (envelope.getBytes(StandardCharsets.UTF_8).length > MAX_ENVELOPE_BYTES) {
                        failEvaluation(evaluation, "ERR_NSH_QUOTA_EXCEEDED", "The JavaScript result is too large");
                        return;
                    }
                    var status = new JSONObject(envelope).getString("status");
                    if ("pending".equals(status)) evaluationHandler.postDelayed(evaluation.poll, 25);
                    else if ("ok".equals(status) || "error".equals(status))
                        finishEvaluation(evaluation, envelope);
                    else failEvaluation(evaluation, "ERR_NSH_WEBVIEW_SCRIPT", "WebView returned an invalid evaluation response");
                } catch (JSONException e) {
                    failEvaluation(evaluation, "ERR_NSH_WEBVIEW_SCRIPT", "WebView returned an invalid evaluation response");
                }
            });
        } catch (RuntimeException e) {
            // A RuntimeException thrown by evaluateJavascript itself is reported as a script
            // failure.
            failEvaluation(evaluation, "ERR_NSH_WEBVIEW_SCRIPT", "WebView could not evaluate JavaScript");
        }
    }

    /**
     * The request id goes to the mounter as an unsigned value in a double, e.g. -1 becomes
     * 4294967295.0, together with the raw envelope text and the generation.
     */
    private void evaluationReply(int request, String generation, String data) {
        // 80: evaluation result
        mounter.eventMap(id, Native.WEB_EVALUATION, new String[] { "id", "data", "generation" },
            new Object[] { (double) Integer.toUnsignedLong(request), data, generation });
    }

    /**
     * Builds an envelope with the same status, code and message shape a page reports, so receivers
     * read a single format.
     */
    private void evaluationError(int request, String generation, String code, String message) {
        evaluationReply(request, generation, "{\"status\":\"error\",\"code\":"
            + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}");
    }

    /**
     * Removes the entry before replying, which also runs the cleanup script; a stale evaluation
     * sends nothing.
     */
    private void finishEvaluation(Evaluation evaluation, String data) {
        if (!active(evaluation)) return;
        cancelEvaluation(evaluation.request);
        evaluationReply(evaluation.request, evaluation.generation, data);
    }

    private void failEvaluation(Evaluation evaluation, String code, String message) {
        if (!active(evaluation)) return;
        cancelEvaluation(evaluation.request);
        evaluationError(evaluation.request, evaluation.generation, code, message);
    }

    /**
     * Removes the entry, stops any scheduled poll and runs the cleanup script while the view is
     * alive. No reply is sent, so callers that need one send it themselves.
     */
    void cancelEvaluation(int request) {
        var evaluation = evaluations.remove(request);
        if (evaluation == null) return;
        evaluationHandler.removeCallbacks(evaluation.poll);
        if (!disposed && !processGone)
            try { web.evaluateJavascript(evaluation.cleanupScript, null); } catch (RuntimeException ignored) {}
    }

    /**
     * Iterates over a copy because cancelEvaluation removes entries from the map during the loop;
     * each cancelled evaluation gets an error reply with the given code.
     */
    private void cancelEvaluations(String code, String message) {
        for (var evaluation : evaluations.values().toArray(new Evaluation[0])) {
            cancelEvaluation(evaluation.request);
            evaluationError(evaluation.request, evaluation.generation, code, message);
        }
    }

    /**
     * Evaluations are cancelled before disposed is set so their cleanup scripts can still run;
     * after that every callback sees disposed and returns. If the renderer had ended, the view was
     * already destroyed in onRenderProcessGone.
     */
    void destroy() {
        if (disposed) return;
        cancelEvaluations("ERR_NSH_WEBVIEW_ABORTED", "The web view was disposed");
        disposed = true;
        evaluationHandler.removeCallbacksAndMessages(null);
        if (!processGone) {
            web.stopLoading();
            removeView(web);
            web.destroy();
        }
    }
}
