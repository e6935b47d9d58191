package sy.org.osea.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start; reading, listing and removing a book written by the vault's writer; its rules. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final int F = BookVault.FRAME;
    private MainActivity app;
    private BookBridge books;
    private final byte[] data = new byte[700000];

    @Before public void setUp() throws Exception {
        app = Host.launch();
        books = (BookBridge) Host.bridge(app, "BookBridge");
        new Random(7).nextBytes(data);
    }

    private File store(String id, int rev, byte[] b) throws Exception {
        BookVault.Writer w = BookVault.writer(app, id, rev);
        w.append(b, 0, b.length);
        return w.finish();
    }

    private byte[] slice(String off, int len) { return Base64.decode(books.read("b1", 1, off, len), Base64.DEFAULT); }

    @Test public void startShowsSiteWithBridgesSecureAndSweepsStaleParts() throws Exception {
        File old = BookVault.part(app, "old", 1), fresh = BookVault.part(app, "fresh", 1);
        old.createNewFile();
        fresh.createNewFile();
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        MainActivity a = Host.launch();
        assertEquals("http://127.0.0.1:8765/", shadowOf(Host.web(a)).getLastLoadedUrl());
        assertTrue(Host.bridge(a, "BookBridge") instanceof BookBridge);
        assertTrue(Host.bridge(a, "CaptureBridge") instanceof CaptureBridge);
        assertTrue(Host.secure(a));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test public void readsStoredBookInSlices() throws Exception {
        store("b1", 1, data);
        assertTrue(books.available());
        assertTrue(books.has("b1", 1));
        assertFalse(books.has("b1", 2));
        assertEquals("700000", books.size("b1", 1));
        assertArrayEquals(Arrays.copyOfRange(data, 10, 110), slice("10", 100));
        assertArrayEquals(Arrays.copyOfRange(data, F - 100, F + 100), slice(" " + (F - 100), 200));
        assertArrayEquals(Arrays.copyOfRange(data, 699990, 700000), slice("699990", 100));
        assertEquals("", books.read("b1", 1, "700000", 10));
        assertArrayEquals(Arrays.copyOf(data, 512 * 1024), slice("0", 2000000));
        assertEquals("", books.read("b1", 1, "x", 10));
        assertEquals("", books.read("../b1", 1, "0", 10));
    }

    @Test public void listsBooksAndUsage() throws Exception {
        File f = store("b1", 2, data);
        BookVault.part(app, "b2", 1).createNewFile();
        JSONArray list = new JSONArray(books.list());
        assertEquals(1, list.length());
        assertEquals("b1", list.getJSONObject(0).getString("id"));
        assertEquals(2, list.getJSONObject(0).getInt("rev"));
        assertEquals(String.valueOf(f.length()), list.getJSONObject(0).getString("bytes"));
        assertTrue(books.usage().contains("\"used\":\"" + f.length() + "\""));
    }

    @Test public void removeAndClearAllCancelJobsAndDeleteBooks() throws Exception {
        store("b1", 1, data);
        store("b2", 1, data);
        BookDownloadService.Job j = new BookDownloadService.Job();
        BookDownloadService.JOBS.put("b1", j);
        books.remove("b1");
        assertTrue(j.cancel && j.userCancel);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(BookDownloadService.CANCEL, cancel.getAction());
        assertEquals("b1", cancel.getStringExtra("item"));
        assertFalse(books.has("b1", 1));
        assertTrue(books.has("b2", 1));

        books.clearAll();
        assertNull(shadowOf(app).getNextStartedService().getStringExtra("item"));
        assertEquals("[]", books.list());
        assertTrue(BookDownloadService.JOBS.isEmpty());
    }

    @Test public void safeIdRejectsUnsafeIds() {
        for (String bad : new String[] {null, "", "  ", "a/b", "..", "a..b", ".key", "a b", "ك",
                new String(new char[65]).replace('\0', 'a')}) {
            assertNull(bad, BookVault.safeId(bad));
        }
        assertEquals("a.b-c_1", BookVault.safeId(" a.b-c_1 "));
    }

    @Test public void idAndRevFromFileNames() {
        assertEquals("a.b", BookVault.idOf("a.b.r12.part"));
        assertEquals(12, BookVault.revOf("a.b.r12.part"));
        assertNull(BookVault.idOf(".r1.osb"));
        assertNull(BookVault.idOf("a.r.osb"));
        assertNull(BookVault.idOf("a.r1x.osb"));
        assertNull(BookVault.idOf("a.r1.key"));
        assertEquals(1, BookVault.revOf("a.rx.osb"));
    }

    @Test public void tamperedOrTruncatedBooksDoNotRead() throws Exception {
        File f = store("b1", 1, data);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.seek(BookVault.HEADER + BookVault.IV + 5);
            int b = raf.read();
            raf.seek(BookVault.HEADER + BookVault.IV + 5);
            raf.write(b ^ 1);
            assertEquals("", books.read("b1", 1, "0", 10));
            assertEquals(64, slice(String.valueOf(F), 64).length);
            raf.setLength(f.length() - 1);
        }
        assertEquals("0", books.size("b1", 1));
        assertFalse(books.has("b1", 1));
    }

    @Test public void partWithTornTailResumesFromLastWholeFrame() throws Exception {
        BookVault.Writer w = BookVault.writer(app, "b1", 1);
        w.append(data, 0, 2 * F + 500);
        w.close();
        File part = BookVault.part(app, "b1", 1);
        try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
            raf.seek(raf.length());
            raf.write(new byte[500]);
        }
        w = BookVault.writer(app, "b1", 1);
        assertEquals(2 * F, w.plainLen());
        w.append(data, 2 * F, data.length - 2 * F);
        w.finish();
        assertFalse(part.exists());
        assertArrayEquals(Arrays.copyOfRange(data, 2 * F - 10, 2 * F + 10), slice(String.valueOf(2 * F - 10), 20));
    }
}
