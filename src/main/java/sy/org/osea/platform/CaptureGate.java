package sy.org.osea.platform;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/**
 * بوّابة لقطات الشاشة: جلسة الجهاز، والشاشة المعروضة، وإذن الالتقاط الذي
 * يمنحه الأصل لشاشة وعنصر حتى وقت محدّد، ومعرّف الجهاز.
 */
final class CaptureGate {
    private CaptureGate() {}

    private static final String PREFS = "capture";
    private static final String K_SESSION = "session", K_TOKEN = "token", K_DEVICE = "device";

    // الشاشة والعنصر المعروضان الآن (في الذاكرة فقط).
    private static volatile String screen = "", item = "";
    // الإذن الممنوح: لأيّ شاشة وعنصر وحتى متى (ms).
    private static String grantScreen = "", grantItem = "";
    private static long grantUntil = 0;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void session(Context c, String id, String token) {
        prefs(c).edit().putString(K_SESSION, id).putString(K_TOKEN, token).apply();
    }

    static void clearSession(Context c) {
        prefs(c).edit().remove(K_SESSION).remove(K_TOKEN).apply();
        grant("", "", 0);
    }

    static void setScreen(String name, String it) { screen = name; item = it; }
    static String screen() { return screen; }
    static String item() { return item; }

    private static synchronized void grant(String s, String it, long until) {
        grantScreen = s; grantItem = it; grantUntil = until;
    }

    /** هل لهذه الشاشة وهذا العنصر بالذات إذن لم ينتهِ وقته؟ */
    static synchronized boolean allowsNow(String s, String it) {
        return grantUntil > System.currentTimeMillis() && grantScreen.equals(s) && grantItem.equals(it);
    }

    static synchronized String info() {
        String s = screen, it = item;
        boolean ok = allowsNow(s, it);
        JSONObject o = new JSONObject();
        try {
            o.put("screen", s);
            o.put("item", it);
            o.put("allowed", ok);
            // Sent as a string, as BookBridge sends its numbers.
            o.put("until", String.valueOf(ok ? grantUntil : 0));
        } catch (Exception ignored) {}
        return o.toString();
    }

    /** معرّف عشوائي للجهاز يُنشأ مرّة ويُحفظ. */
    static synchronized String deviceId(Context c) {
        SharedPreferences p = prefs(c);
        String id = p.getString(K_DEVICE, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString(K_DEVICE, id).apply();
        }
        return id;
    }

    /**
     * يسأل الأصل عن إذن الالتقاط للشاشة والعنصر الحاليين ثم يطبّقه على النافذة.
     * بلا جلسة يُسقط الإذن فوراً.
     */
    static void refresh(final MainActivity a) {
        SharedPreferences p = prefs(a);
        final String session = p.getString(K_SESSION, null), token = p.getString(K_TOKEN, null);
        if (session == null || token == null) {
            grant("", "", 0);
            a.applySecure();
            return;
        }
        final String s = screen, it = item;
        // Every part was checked against CaptureBridge's patterns or safeId, so none needs escaping.
        final String url = a.getString(R.string.server_url) + "capture?session=" + session
                + "&device=" + deviceId(a) + "&screen=" + s + "&item=" + it;
        new Thread(() -> {
            JSONObject ans = ask(url, token);
            if (ans != null && ans.optBoolean("blocked")) {
                a.runOnUiThread(() -> {
                    a.startActivity(new Intent(a, BlockedActivity.class));
                    a.finish();
                });
                return;
            }
            // A failed request, a 401 or allow false leaves capture blocked.
            boolean allow = ans != null && ans.optBoolean("allow");
            grant(s, it, allow ? ans.optLong("until") : 0);
            a.applySecure();
        }).start();
    }

    // جواب الأصل (200 فقط)، أو null.
    private static JSONObject ask(String url, String token) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestProperty("Authorization", "Bearer " + token);
            if (con.getResponseCode() != 200) return null;
            InputStream in = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
