package sy.org.osea.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * واجهة JavaScript لتنزيل الكتب وقراءتها من الخزنة وإدارتها. كل معرّف
 * يصل من الصفحة يُنقّى عبر BookVault.safeId قبل استعماله.
 */
public class BookBridge {

    /** أقصى حجم للشريحة المسلَّمة إلى الصفحة دفعة واحدة (512 كيلوبايت). */
    private static final int MAX_READ = 512 * 1024;

    private final Activity act;

    public BookBridge(Activity act) {
        this.act = act;
    }

    /** هل الخزنة آمنة على هذا الجهاز؟ */
    @JavascriptInterface
    public boolean available() {
        return BookVault.secure(act);
    }

    /**
     * بدء تنزيل كتاب عبر خدمة التنزيل. إن تعذّر تشغيل الخدمة يُسجَّل
     * عمل بحالة خطأ كي تراه الصفحة.
     */
    @JavascriptInterface
    public void start(final String bid, final int rev, final String title,
                      final String acct, final String size) {
        // Every id from the page goes through safeId first; a null result means the id is rejected
        // and nothing is started.
        final String safe = BookVault.safeId(bid);
        if (safe == null) return;

        // A missing or unparsable size falls back to 0, so the page may pass any string without
        // breaking the call.
        long sizeBytes = 0;
        try {
            sizeBytes = Long.parseLong(size != null ? size.trim() : "0");
        } catch (NumberFormatException ignored) {}

        Intent svc = new Intent(act, BookDownloadService.class)
                .setAction(BookDownloadService.START)
                .putExtra("item", safe)
                .putExtra("rev", rev < 1 ? 1 : rev)
                .putExtra("title", title != null ? title : "")
                .putExtra("account", acct != null ? acct : "")
                .putExtra("size", sizeBytes);
        // From API 26 a background start needs startForegroundService, and the service must then
        // call startForeground soon after or the system stops it.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                act.startForegroundService(svc);
            } else {
                act.startService(svc);
            }
        } catch (Exception e) {
            // تعذّر بدء الخدمة: يُسجَّل العمل بحالة خطأ.
            BookDownloadService.Job j = new BookDownloadService.Job();
            j.id = safe;
            j.rev = rev < 1 ? 1 : rev;
            j.state = "error";
            j.error = "تعذّر بدء التنزيل على هذا الجهاز";
            BookDownloadService.JOBS.put(safe, j);
        }
    }

    /**
     * مسح الكتب المخزّنة. كل نقل نشط يُلغى أولاً ثم تُمسح الخزنة.
     */
    @JavascriptInterface
    public void clearAll() {
        // Jobs are flagged before the cancel intent so that a running transfer sees the flag and
        // stops before wipeContent deletes its files.
        for (BookDownloadService.Job j : BookDownloadService.JOBS.values()) {
            j.userCancel = true;
            j.cancel = true;
        }
        // An empty id fails safeId, so the cancel is sent with no item, which targets no single
        // book.
        cancel("");
        BookVault.wipeContent(act);
        // JOBS is cleared last so that flagged jobs stay visible until the files are gone.
        BookDownloadService.JOBS.clear();
    }

    /** حذف كتاب مخزّن حسب المعرّف بعد إلغاء تنزيله. */
    @JavascriptInterface
    public void remove(String bid) {
        String safe = BookVault.safeId(bid);
        if (safe == null) return;
        BookDownloadService.Job j = BookDownloadService.JOBS.get(safe);
        if (j != null) {
            j.userCancel = true;
            j.cancel = true;
        }
        // The raw bid is passed because cancel sanitises it again itself.
        cancel(bid);
        BookVault.remove(act, safe);
    }

    /**
     * إلغاء تنزيل. إن لم يكن المعرّف صالحاً يُرسل الإلغاء دون تحديد كتاب.
     */
    @JavascriptInterface
    public void cancel(String bid) {
        String safe = BookVault.safeId(bid);
        Intent svc = new Intent(act, BookDownloadService.class)
                .setAction(BookDownloadService.CANCEL);
        if (safe != null) svc.putExtra("item", safe);
        try {
            act.startService(svc);
        } catch (Exception e) {
            // تعذّر إرسال الطلب إلى الخدمة: يُتجاهل.
        }
    }

    /** حالة تنزيل كتاب مع الأرقام (البايتات المستلمة والإجمالي). */
    @JavascriptInterface
    public String state(String bid) {
        // With no job in memory, a leftover partial file is reported as "paused" with its length,
        // so the page can offer a resume after a restart.
        String safe = BookVault.safeId(bid);
        JSONObject o = new JSONObject();
        try {
            BookDownloadService.Job j = (safe == null) ? null
                    : BookDownloadService.JOBS.get(safe);
            if (j == null) {
                // لا عمل في الذاكرة: يُبلَّغ عن حجم أي جزء محفوظ قابل للاستئناف.
                long pl = (safe == null) ? 0 : BookVault.partLenAny(act, safe);
                o.put("state", pl > 0 ? "paused" : "none");
                // Byte counts are sent as strings, which keeps values above 2^53 exact in
                // JavaScript; the same applies in read() and usage().
                o.put("got", String.valueOf(pl));
                o.put("total", "0");
                o.put("err", "");
            } else {
                o.put("state", j.state);
                o.put("got", String.valueOf(j.got));
                o.put("total", String.valueOf(j.total));
                o.put("err", j.error != null ? j.error : "");
            }
        } catch (Exception ignored) {}
        return o.toString();
    }

    /** هل هذه النسخة موجودة في الخزنة؟ */
    @JavascriptInterface
    public boolean has(String bid, int rev) {
        String safe = BookVault.safeId(bid);
        return safe != null && BookVault.has(act, safe, rev < 1 ? 1 : rev);
    }

    /**
     * Returns the stored length as a decimal string, or "0" for a rejected id.
     */
    @JavascriptInterface
    public String size(String bid, int rev) {
        String safe = BookVault.safeId(bid);
        if (safe == null) return "0";
        return String.valueOf(BookVault.length(act, safe, rev < 1 ? 1 : rev));
    }

    /** تسليم شريحة من الكتاب المخزّن إلى الصفحة، مرمّزة Base64. */
    @JavascriptInterface
    public String read(String bid, int rev, String offset, int len) {
        String safe = BookVault.safeId(bid);
        if (safe == null) return "";
        // An offset that does not parse returns an empty string, which is the same answer as end
        // of data or an error; the page cannot tell them apart.
        long off;
        try {
            off = Long.parseLong(offset != null ? offset.trim() : "0");
        } catch (NumberFormatException e) { return ""; }
        if (len <= 0) return "";
        // The slice is capped at 512 KiB, so a call for 2,000,000 bytes returns at most 524,288
        // bytes, or 699,052 Base64 characters.
        int want = len > MAX_READ ? MAX_READ : len;
        try {
            byte[] buf = BookVault.read(act, safe, rev < 1 ? 1 : rev, off, want);
            if (buf.length == 0) return "";
            // NO_WRAP omits line breaks so the page can decode the string directly.
            return Base64.encodeToString(buf, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    // ─── إدارة التنزيلات (القائمة/الحالة/الحجم) ───

    /** الكتب المحمّلة: [{id,rev,bytes}]. */
    @JavascriptInterface
    public String list() {
        JSONArray arr = new JSONArray();
        try {
            // listFiles returns null if the directory is unreadable, which here yields an empty
            // array.
            File[] files = BookVault.dir(act).listFiles();
            if (files != null) {
                for (File f : files) {
                    String n = f.getName();
                    if (!n.endsWith(".osb")) continue;
                    String id = BookVault.idOf(n);
                    if (id == null) continue;
                    JSONObject o = new JSONObject();
                    o.put("id", id);
                    o.put("rev", BookVault.revOf(n));
                    o.put("bytes", String.valueOf(f.length()));
                    arr.put(o);
                }
            }
        } catch (Exception ignored) {}
        return arr.toString();
    }

    /** المساحة المستخدمة + المساحة الحرّة (بايت). */
    @JavascriptInterface
    public String usage() {
        JSONObject o = new JSONObject();
        try {
            o.put("used", String.valueOf(BookVault.usage(act)));
            o.put("free", String.valueOf(act.getFilesDir().getUsableSpace()));
        } catch (Exception ignored) {}
        return o.toString();
    }

    /** حالات كل الأعمال الحالية، مفهرسة بالمعرّف. */
    @JavascriptInterface
    public String states() {
        JSONObject o = new JSONObject();
        try {
            // Iterates a snapshot rather than JOBS itself, so jobs added or removed by the service
            // during the loop do not disturb it.
            for (Map.Entry<String, BookDownloadService.Job> e
                    : BookDownloadService.snapshot().entrySet()) {
                BookDownloadService.Job j = e.getValue();
                JSONObject s = new JSONObject();
                s.put("state", j.state);
                s.put("got", String.valueOf(j.got));
                s.put("total", String.valueOf(j.total));
                s.put("err", j.error != null ? j.error : "");
                o.put(e.getKey(), s);
            }
        } catch (Exception ignored) {}
        return o.toString();
    }
}
