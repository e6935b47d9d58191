package sy.org.osea.platform;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** الشاشة الرئيسية: موقع المنصة في WebView مع جسرَي الكتب والعرض. */
public class MainActivity extends Activity {

    /** ملفّات .part الخاملة أكثر من 7 أيام تُحذف عند البدء. */
    private static final long STALE_PART_MS = 7L * 24 * 60 * 60 * 1000;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Capture stays blocked from the first frame until a grant for the shown screen arrives.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        WebView web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // A plain client keeps the site's links inside the web view.
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new BookBridge(this), "BookBridge");
        web.addJavascriptInterface(new CaptureBridge(this), "CaptureBridge");
        setContentView(web);
        web.loadUrl(getString(R.string.server_url));

        BookVault.sweepStale(this, STALE_PART_MS);
        CaptureGate.refresh(this);
    }

    /** يمنع لقطات الشاشة ما لم يكن للشاشة والعنصر الحاليين إذن سارٍ. */
    void applySecure() {
        // Bridges call this from their own threads; the window is changed on the UI thread only.
        runOnUiThread(() -> {
            if (CaptureGate.allowsNow(CaptureGate.screen(), CaptureGate.item())) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }
}
