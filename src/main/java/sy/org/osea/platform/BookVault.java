package sy.org.osea.platform;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * خزنة كتب مشفّرة على القرص.
 *
 *  • التخزين بإطارات AES-GCM مستقلة (FRAME = 128 KB): تُفك فقط الإطارات التي يشملها نطاق القراءة.
 *  • التنزيل يُكتب إلى ملفّ .part على حدود الإطار، ويُستأنف من آخر إطار مكتمل.
 * المفتاح: مخزَّن مُغلّفاً بمفتاح Android Keystore.
 * الترويسة تُكتب أصفاراً للطول حتى يُثبَّت الحجم في النهاية.
 */
final class BookVault {
    private BookVault() {}

    static final String DIR = "books";
    static final int HEADER = 32;        // MAGIC(7) + نسخة(1) + u64 طول خام + u32 حجم الإطار + احتياط
    static final int FRAME = 128 * 1024; // كتلة تشفير = وحدة فكّ عند الطلب
    static final int IV = 12, TAG = 16;  // إطار مخزّن: IV | بيانات مشفّرة | وسم GCM (TAG)
    static final int ENC_FRAME = FRAME + IV + TAG;
    private static final byte[] MAGIC = {'O', 'S', 'E', 'A', 'B', 'K', '1'};
    private static final String KEY_FILE = ".key";
    private static final String KS = "AndroidKeyStore", KS_ALIAS = "osea-book-k1";
    private static byte[] cachedKey = null;

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), DIR);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    static String safeId(String id) {
        if (id == null) return null;
        id = id.trim();
        // Ids are 1 to 64 letters, digits, '-', '_' or '.', with no ".." and no leading dot, so
        // they cannot leave dir or name hidden files such as .key.
        if (id.isEmpty() || id.length() > 64) return null;
        for (int j = 0; j < id.length(); j++) {
            char ch = id.charAt(j);
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                || ch == '-' || ch == '_' || ch == '.';
            if (!ok) return null;
            // ممنوع النقطتان المتتاليتان.
            if (ch == '.' && j + 1 < id.length() && id.charAt(j + 1) == '.') return null;
        }
        if (id.charAt(0) == '.') return null;
        return id;
    }

    // الملفّ المكتمل يحمل رقم إصداره في اسمه.
    static File file(Context c, String id, int rev) { return new File(dir(c), id + ".r" + rev + ".osb"); }

    // التنزيل الجاري يُكتب إلى ملفّ منفصل بلاحقة مختلفة.
    static File part(Context c, String id, int rev) { return new File(dir(c), id + ".r" + rev + ".part"); }

    // يستخرج المعرّف من اسم ملف "id.rN.osb" أو "id.rN.part"، أو null.
    static String idOf(String n) {
        if (n == null) return null;
        if (!n.endsWith(".osb") && !n.endsWith(".part")) return null;
        int dot = n.lastIndexOf('.');
        // Looks for ".r" before the extension dot. Example: a.b.r12.part gives id a.b. r <= 0
        // rejects names with nothing before ".r".
        int r = n.lastIndexOf(".r", dot - 1);
        if (r <= 0) return null;
        String num = n.substring(r + 2, dot);
        if (num.isEmpty()) return null;
        for (int j = 0; j < num.length(); j++) {
            if (num.charAt(j) < '0' || num.charAt(j) > '9') return null;
        }
        return n.substring(0, r);
    }

    // رقم الإصدار من اسم الملف، أو 1 إن تعذّر تحليله.
    static int revOf(String n) {
        int dot = n.lastIndexOf('.');
        int from = n.lastIndexOf(".r", dot - 1) + 2;
        // An unparsable number counts as revision 1.
        try { return Integer.parseInt(n.substring(from, dot)); } catch (Exception e) { return 1; }
    }

    static void dropOtherRevs(Context c, String id, int keepRev) {
        File[] fs = dir(c).listFiles();
        if (fs == null) return;
        for (File f : fs) {
            String n = f.getName();
            if (!id.equals(idOf(n))) continue;
            // Deletes both the .osb and the .part of every other revision.
            if (revOf(n) != keepRev) f.delete();
        }
    }

    static void remove(Context c, String id) {
        File[] fs = dir(c).listFiles();
        if (fs == null) return;
        for (File f : fs) {
            String n = f.getName();
            if (id.equals(idOf(n))) f.delete(); // يشمل *.osb و*.part
        }
    }

    static boolean has(Context c, String id, int rev) { return length(c, id, rev) > 0; }

    // أوّل استعمال يكوّن مفتاح المستودع ويخزّنه مُغلّفاً؛ الاستدعاءات اللاحقة من كاش RAM.
    static synchronized byte[] key(Context c) throws IOException {
        // synchronized stops two first callers from each generating and storing a different key.
        if (cachedKey != null) return cachedKey;
        // KeyGenParameterSpec and AndroidKeyStore AES keys need API 23. Below that no key is made
        // and nothing can be stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) throw new IOException("النظام لا يوفّر مخزن مفاتيح لحفظ الكتب");
        File kf = new File(dir(c), KEY_FILE);
        if (kf.exists()) {
            byte[] blob = readAll(kf), k = unwrap(blob);
            if (k != null) { cachedKey = k; return k; }
            // ملفّ تالف/مفتاح ضائع ⇒ المحتوى غير قابل للفك أصلاً: ابدأ من نظيف.
            kf.delete(); wipeContent(c);
        }
        // This is a fresh 256-bit key. Anything encrypted under the previous key can no longer be
        // read.
        byte[] k = new byte[32]; new SecureRandom().nextBytes(k);
        byte[] blob = wrap(k);
        // The key file is written only after wrap succeeds. If wrap throws, nothing is cached or
        // stored.
        FileOutputStream o = new FileOutputStream(kf); try { o.write(blob); } finally { o.close(); }
        return cachedKey = k;
    }

    // هل التخزين الآمن سليم (مفتاح متاح/يُنشأ)؟
    static boolean secure(Context c) { try { return key(c) != null; } catch (Exception e) { return false; } }

    // حذف المحتوى المشفّر (*.osb/*.part) مع الإبقاء على مفتاح المستودع.
    static void wipeContent(Context c) {
        File[] fs = dir(c).listFiles();
        if (fs == null) return;
        for (File f : fs) { String n = f.getName(); if (n.endsWith(".osb") || n.endsWith(".part")) f.delete(); }
    }

    // ===== تغليف المفتاح بمفتاح Keystore =====

    private static byte[] wrap(byte[] k) throws IOException {
        try {
            SecretKey ks = keystoreKey();
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            ci.init(Cipher.ENCRYPT_MODE, ks);
            byte[] iv = ci.getIV(), ct = ci.doFinal(k);
            // Blob layout is format byte 1, then the cipher's IV, then the ciphertext with its GCM
            // tag. unwrap reads a 12-byte IV.
            byte[] blob = new byte[1 + iv.length + ct.length];
            blob[0] = 1; System.arraycopy(iv, 0, blob, 1, iv.length); System.arraycopy(ct, 0, blob, 1 + iv.length, ct.length);
            return blob;
        } catch (Exception e) { throw new IOException("تعذّر تأمين مفتاح المكتبة على هذا الجهاز", e); }
    }

    private static byte[] unwrap(byte[] blob) {
        try {
            // Any failure, including a Keystore key that no longer exists, yields null, and key()
            // then discards all content.
            if (blob == null || blob.length < 1 + IV + 1 || blob[0] != 1) return null;
            byte[] iv = new byte[IV]; System.arraycopy(blob, 1, iv, 0, IV);
            byte[] ct = new byte[blob.length - 1 - IV]; System.arraycopy(blob, 1 + IV, ct, 0, ct.length);
            SecretKey ks = keystoreKey();
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            ci.init(Cipher.DECRYPT_MODE, ks, new GCMParameterSpec(128, iv));
            return ci.doFinal(ct);
        } catch (Exception e) { return null; }
    }

    private static SecretKey keystoreKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KS); ks.load(null);
        KeyStore.Entry e = ks.getEntry(KS_ALIAS, null);
        if (e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KS);
        // The wrapping key is generated inside AndroidKeyStore under a fixed alias on first need,
        // and later calls reuse it.
        kg.init(new KeyGenParameterSpec.Builder(KS_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build());
        return kg.generateKey();
    }

    // ===== الكتابة بالكتل =====
    static Writer writer(Context c, String id, int rev) throws IOException { return new Writer(c, id, rev); }

    static final class Writer {
        private final Context ctx; private final String id; private final int rev; private final byte[] key;
        private final File partFile; private RandomAccessFile raf;
        private final byte[] buf = new byte[FRAME]; private int bufLen = 0;
        private long committed = 0; // بايتات خام مكتوبة في إطارات مكتملة على القرص

        Writer(Context c, String id, int rev) throws IOException {
            this.ctx = c; this.id = id; this.rev = rev; this.key = BookVault.key(c);
            this.partFile = part(c, id, rev);
            open();
        }

        private void open() throws IOException {
            // ملفّ جزئي بترويسة كاملة يُستأنف من آخر إطار مكتمل؛ غير ذلك ⇐ جديد من الصفر.
            boolean fresh = !partFile.exists() || partFile.length() < HEADER;
            this.raf = new RandomAccessFile(partFile, "rw");
            // The header keeps length 0 until finish rewrites it with the real length.
            if (fresh) { raf.setLength(0); raf.write(headerBytes(0)); committed = 0; }
            else {
                // Only whole encrypted frames count. Example: 32 + 2 * 131100 + 500 bytes on disk
                // gives full = 2. The 500-byte tail is cut and committed becomes 262144.
                long full = (partFile.length() - HEADER) / ENC_FRAME;
                raf.setLength(HEADER + full * ENC_FRAME); // يقصّ أي ذيل جزئي
                committed = full * FRAME;
            }
            raf.seek(raf.length());
        }

        long plainLen() { return committed; } // ما وُضع على القرص فقط (وليس بايتات الذاكرة)

        /** يُسقط البايتات المعلّقة في الذاكرة ويقصّ الملف إلى آخر إطار مكتمل. */
        void dropPartial() throws IOException {
            bufLen = 0;
            // committed is always a multiple of FRAME here, since only finish flushes a short
            // frame.
            long disk = HEADER + (committed / FRAME) * ENC_FRAME;
            if (raf.length() != disk) raf.setLength(disk);
            raf.seek(disk);
        }

        void append(byte[] b, int off, int len) throws IOException {
            int end = off + len;
            while (off < end) {
                // Fills buf up to FRAME. A full buffer is encrypted at once, and a partial one
                // waits in memory.
                int chunk = Math.min(FRAME - bufLen, end - off);
                System.arraycopy(b, off, buf, bufLen, chunk); bufLen += chunk; off += chunk;
                if (bufLen == FRAME) flushFrame();
            }
        }

        /**
         * Called only when buf is full, except from finish. So every frame but the last holds
         * exactly FRAME bytes, and the read and resume arithmetic depends on that. The AAD index
         * committed / FRAME is taken before committed grows, so it is this frame's own index.
         */
        private void flushFrame() throws IOException {
            if (bufLen == 0) return;
            byte[] out;
            try {
                Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
                ci.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES")); // IV عشوائي يولّده المشفّر
                ci.updateAAD(aad(id, rev, committed / FRAME)); // يربط الإطار بمعرّفه وإصداره وموضعه
                byte[] iv = ci.getIV();
                byte[] ct = ci.doFinal(buf, 0, bufLen);
                out = new byte[iv.length + ct.length];
                System.arraycopy(iv, 0, out, 0, iv.length); System.arraycopy(ct, 0, out, iv.length, ct.length);
            } catch (Exception ex) { throw new IOException("تعذّر تشفير الإطار", ex); }
            raf.write(out);
            committed += bufLen; bufLen = 0;
        }

        File finish() throws IOException {
            flushFrame();
            // الترويسة بالطول النهائي تُكتب آخراً، ثم يُنقل الملف إلى اسمه المكتمل.
            raf.seek(0); raf.write(headerBytes(committed));
            // The file is synced before the rename.
            raf.getFD().sync(); raf.close(); raf = null;
            File out = file(ctx, id, rev);
            // renameTo may fail onto an existing file, so the old one is deleted first.
            if (out.exists()) out.delete();
            if (!partFile.renameTo(out)) throw new IOException("تعذّر تثبيت الملف");
            dropOtherRevs(ctx, id, rev); // حذف الإصدارات الأخرى
            return out;
        }

        void close() { try { if (raf != null) raf.close(); } catch (IOException e) { } raf = null; }
        /**
         * Deleting the .part makes open() write a fresh header and reset committed to 0.
         */
        void reset() throws IOException { close(); bufLen = 0; partFile.delete(); open(); }
    }

    private static byte[] aad(String id, int rev, long idx) {
        try { return (id + "\n" + rev + "\n" + idx).getBytes("UTF-8"); }
        catch (UnsupportedEncodingException e) { return (id + "\n" + rev + "\n" + idx).getBytes(); }
    }

    /** حجم القرص المتوقّع لملفّ بطول خام معيّن. يطابق تسلسل الكتابة. */
    static long diskLenFor(long plain) {
        // Each frame, including a short last one, adds IV + TAG = 28 bytes. Example: plain 300000
        // is 2 full frames plus 37856, so 3 frames and 32 + 84 + 300000 = 300116.
        long frames = (plain / FRAME) + (plain % FRAME > 0 ? 1 : 0);
        return HEADER + frames * (ENC_FRAME - FRAME) + plain;
    }

    private static byte[] headerBytes(long plain) {
        byte[] h = new byte[HEADER];
        System.arraycopy(MAGIC, 0, h, 0, MAGIC.length); h[7] = 1; // نسخة الصيغة 1
        // A big-endian u64 plain length goes in bytes 8..15 and a big-endian u32 frame size in
        // 16..19. Bytes 20..31 stay zero.
        for (int i = 0; i < 8; i++) h[8 + i] = (byte) (plain >>> (56 - 8 * i));
        for (int i = 0; i < 4; i++) h[16 + i] = (byte) (FRAME >>> (24 - 8 * i));
        return h;
    }

    // ===== القراءة =====

static long length(Context c, String id, int rev) {
    RandomAccessFile raf = null;
    try {
        File f = file(c, id, rev);
        if (!f.exists()) return 0;
        raf = new RandomAccessFile(f, "r");
        
        byte[] hbuf = new byte[HEADER];
        raf.readFully(hbuf);
        
        // التحقق من البصمة
        for (int i = 0; i < MAGIC.length; i++) {
            if (hbuf[i] != MAGIC[i]) return 0;
        }

        long plainLen = 0;
        for (int i = 0; i < 8; i++) plainLen = (plainLen << 8) | (hbuf[8 + i] & 0xff);
        
        // A zero length marks an unfinished header and also makes has() false.
        if (plainLen <= 0) return 0;
        
        // يجب أن يطابق حجم الملف الحجم المتوقّع للطول المعلن
        // A size that does not match the declared length is reported as 0, the same as a missing
        // book.
        if (diskLenFor(plainLen) != f.length()) return 0;

        return plainLen;
    } catch (Exception e) {
        return 0;
    } finally {
        if (raf != null) {
            try { raf.close(); } catch (IOException ioe) {}
        }
    }
}

    /** طول خام قابل للاستئناف من الإطارات المكتملة في .part، أو 0. */
    static long partLen(Context c, String id, int rev) {
        File p = part(c, id, rev);
        
        // يُحسب فقط ما بعد الترويسة من إطارات كاملة
        if (p.exists() && p.length() > HEADER) {
            return ((p.length() - HEADER) / ENC_FRAME) * FRAME;
        }
        return 0;
    }

    /** طول الإطارات المكتملة في أوّل ملفّ .part يُعثر عليه لهذا المعرّف بأيّ إصدار. */
    static long partLenAny(Context c, String id) {
        File[] fs = dir(c).listFiles();
        if (fs == null) return 0;
        for (File f : fs) {
            String n = f.getName();
            // listFiles order is unspecified, so with several revisions any one of them may match.
            if (n.endsWith(".part") && id.equals(idOf(n)) && f.length() > HEADER) {
                return ((f.length() - HEADER) / ENC_FRAME) * FRAME;
            }
        }
        return 0;
    }

    /** يحذف ملفّات .part التي لم تُعدَّل خلال maxAgeMs. */
    static void sweepStale(Context c, long maxAgeMs) {
        File[] fs = dir(c).listFiles();
        if (fs == null) return;
        long cutoff = System.currentTimeMillis() - maxAgeMs;
        for (File f : fs) {
            String n = f.getName();
            // Only .part files age out; finished books are kept.
            if (n.endsWith(".part") && f.lastModified() < cutoff) f.delete();
        }
    }

    /** يقرأ بايتات خام [start,start+len)، مقتطعة إلى نهاية الملف. */
    static byte[] read(Context c, String id, int rev, long start, int len) throws IOException {
        long plen = length(c, id, rev);
        // Empty or out-of-range requests and a missing or invalid book return an empty array.
        if (plen <= 0 || start < 0 || start >= plen || len <= 0) return new byte[0];
        if (start + len > plen) len = (int) (plen - start);
        byte[] key = key(c);
        RandomAccessFile raf = new RandomAccessFile(file(c, id, rev), "r");
        try {
            int written = 0; byte[] out = new byte[len];
            // These are the frames covering the request. Example: start 131000 with len 200 spans
            // frames 0 and 1.
            long idx0 = start / FRAME, idxLast = (start + len - 1) / FRAME;
            long lastIdx = (plen - 1) / FRAME;
            for (long idx = idx0; idx <= idxLast; idx++) {
                // Only the last frame may be shorter than FRAME. Example: plen 300000 gives
                // lastIdx 2, and that frame holds 37856 plain bytes.
                int plainLen = (idx == lastIdx) ? (int)(plen - idx * FRAME) : FRAME;
                int diskLen = plainLen + IV + TAG;
                raf.seek(HEADER + idx * ENC_FRAME);
                byte[] disk = new byte[diskLen]; raf.readFully(disk);
                // A wrong key, altered bytes, or a frame moved from another id, rev or position
                // fails GCM authentication and throws IOException.
                byte[] plain = decryptFrame(key, disk, plainLen, aad(id, rev, idx));
                long base = idx * FRAME;
                // Only the first frame can start mid-frame; later frames are copied from offset 0.
                int from = (int) Math.max(0, start - base);
                int take = Math.min(plain.length - from, len - written);
                if (take > 0) { System.arraycopy(plain, from, out, written, take); written += take; }
                else break;
                if (written == len) break;
            }
            // A trimmed copy is returned only if the loop stopped early.
            return written == len ? out : java.util.Arrays.copyOf(out, written);
        } finally { try { raf.close(); } catch (IOException e) { } }
    }

    private static byte[] decryptFrame(byte[] key, byte[] disk, int plainLen, byte[] aad) throws IOException {
        try {
            byte[] iv = new byte[IV]; System.arraycopy(disk, 0, iv, 0, IV);
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            ci.updateAAD(aad);
            return ci.doFinal(disk, IV, plainLen + TAG);
        } catch (Exception e) { throw new IOException("تعذّر فكّ الإطار", e); }
    }

    private static byte[] readAll(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try { byte[] b = new byte[(int) f.length()]; int o = 0; while (o < b.length) { int n = in.read(b, o, b.length - o); if (n < 0) break; o += n; } return b; }
        finally { try { in.close(); } catch (IOException e) { } }
    }

    static long usage(Context c) {
        long sum = 0; File[] fs = dir(c).listFiles(); if (fs == null) return 0;
        // The wrapped .key file is not counted.
        for (File f : fs) { String n = f.getName(); if (n.endsWith(".osb") || n.endsWith(".part")) sum += f.length(); }
        return sum;
    }
}
