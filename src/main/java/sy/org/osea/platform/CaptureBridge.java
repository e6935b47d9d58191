/*
 * JavaScript-callable bridge through which the page reports a device session and its current
 * screen. Each input is checked against a strict pattern before it reaches CaptureGate, and the
 * activity's secure setting is reapplied after any change.
 */
package sy.org.osea.platform;

import android.webkit.JavascriptInterface;

import java.util.regex.Pattern;

/** جسر الصفحة ⇄ الأصل: جلسة الجهاز وشاشة العرض. */
public class CaptureBridge {
    private static final Pattern UUID_RE = Pattern.compile(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    private static final Pattern TOKEN_RE = Pattern.compile("^[0-9a-f]{48}$");
    private static final Pattern SCREEN_RE = Pattern.compile("^[a-z][a-z-]{0,31}$");

    private final MainActivity activity;
    public CaptureBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public void session(String id, String token) {
        String s = id == null ? "" : id.trim(), t = token == null ? "" : token.trim();
        // Both parts must match: a hyphenated UUID, and a token of exactly 48 lowercase hex
        // characters. Uppercase hex in the token fails.
        boolean ok = !s.isEmpty() && !t.isEmpty()
            && UUID_RE.matcher(s).matches() && TOKEN_RE.matcher(t).matches();
        if (ok) {
            CaptureGate.session(activity, s, t);
            CaptureGate.refresh(activity);
            return;
        }
        // Bad or missing input clears the stored session instead of keeping the previous one.
        CaptureGate.clearSession(activity);
        activity.applySecure();
    }

    @JavascriptInterface
    public void screen(String name, String item) {
        name = name == null ? "" : name.trim();
        // A name that fails the pattern, such as "Reader", becomes empty.
        if (!SCREEN_RE.matcher(name).matches()) name = "";
        // Items are filtered through the book-id rules. An id like "..x" yields null and is stored
        // as "".
        String it = BookVault.safeId(item);
        CaptureGate.setScreen(name, it != null ? it : "");
        activity.applySecure();
        CaptureGate.refresh(activity);
    }

    @JavascriptInterface
    public boolean allowed() { return CaptureGate.allowsNow(CaptureGate.screen(), CaptureGate.item()); }

    @JavascriptInterface
    public String info() { return CaptureGate.info(); }

    @JavascriptInterface
    public String deviceId() { return CaptureGate.deviceId(activity); }
}
