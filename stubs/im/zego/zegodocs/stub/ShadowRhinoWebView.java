/*
 * STAND-IN for the WebView's script engine. Under Robolectric a WebView runs no script, so a page
 * never answers the view. This shadow, an extension of Robolectric's ShadowWebView, runs the
 * scripts of a loaded file page in Rhino: loadUrl of a file URL evaluates the page's script blocks
 * (inline, and local src files) in a fresh scope where each JavaScript interface object is bound
 * under its name, then tells the WebViewClient the page started and finished. evaluateJavascript
 * posts its result as JSON, as a browser gives it. about:blank drops the page. No DOM, no drawing.
 */
package im.zego.zegodocs.stub;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {

    private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern SRC = Pattern.compile("src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    @RealObject
    private WebView webView;
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Scriptable scope;

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        scope = null;
        if (url == null || !url.startsWith("file:")) {
            return;
        }
        File page = new File(Uri.parse(url).getPath());
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                ScriptableObject.putProperty(scope, entry.getKey(), Context.javaToJS(entry.getValue(), scope));
            }
            Matcher script = SCRIPT.matcher(read(page));
            while (script.find()) {
                Matcher src = SRC.matcher(script.group(1));
                File source = src.find() ? new File(page.getParentFile(), src.group(1)) : null;
                // A src file that can't be read ends the whole page here: later blocks are skipped
                // and the scope is dropped. A browser skips only that one script.
                String code = source == null ? script.group(2) : read(source);
                try {
                    cx.evaluateString(scope, code, source == null ? page.getName() : source.getName(), 1, null);
                } catch (RhinoException e) {
                    // a browser reports a failing script block to the console and runs the next
                }
            }
        } catch (IOException e) {
            scope = null;
        } finally {
            Context.exit();
        }
        // The page's scripts have already run when onPageStarted fires here, while a WebView
        // reports the start before they run.
        WebViewClient client = getWebViewClient();
        if (client != null) {
            client.onPageStarted(webView, url, null);
            client.onPageFinished(webView, url);
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String code = script.startsWith("javascript:") ? script.substring("javascript:".length()) : script;
        String result = "null";
        if (scope != null) {
            Context cx = enter();
            try {
                result = toJson(cx, cx.evaluateString(scope, code, "evaluateJavascript", 1, null));
            } catch (RhinoException e) {
                result = "null";
            } finally {
                Context.exit();
            }
        }
        if (callback != null) {
            String value = result;
            handler.post(() -> callback.onReceiveValue(value));
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        return cx;
    }

    private String toJson(Context cx, Object value) {
        if (value == null || value instanceof Undefined) {
            return "null";
        }
        if (value instanceof CharSequence) {
            return JSONObject.quote(value.toString());
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && !Double.isInfinite(number)
                    ? String.valueOf((long) number) : String.valueOf(number);
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        Object json = NativeJSON.stringify(cx, scope, value, null, null);
        return json instanceof CharSequence ? json.toString() : "null";
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
