package sy.org.osea.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.util.Base64;

import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads through BookBridge on a launched MainActivity, the service run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final int F = BookVault.FRAME;
    private MainActivity app;
    private BookBridge books;
    private final byte[] data = new byte[300000];

    @Before public void setUp() throws Exception {
        app = Host.launch();
        books = (BookBridge) Host.bridge(app, "BookBridge");
        new Random(3).nextBytes(data);
        Host.book("b1", 2, data);
        Host.book("b2", 1, data);
    }

    private JSONObject state(String id) throws Exception { return new JSONObject(books.state(id)); }

    private void awaitState(String id, String want) throws Exception {
        Host.await(() -> want.equals(BookDownloadService.JOBS.get(id).state));
    }

    private byte[] stored(String id, int rev) {
        return Base64.decode(books.read(id, rev, "0", data.length), Base64.DEFAULT);
    }

    @Test public void downloadsBookIntoVaultAndDropsOtherRevisions() throws Exception {
        BookVault.Writer w = BookVault.writer(app, "b1", 1);
        w.append(data, 0, 10);
        w.finish();
        books.start("b1", 2, "Book", "acct 1", "300000");
        Host.runServices();
        awaitState("b1", "done");
        assertArrayEquals(data, stored("b1", 2));
        assertFalse(books.has("b1", 1));
    }

    @Test public void reportsProgress() throws Exception {
        assertEquals("none", state("nope").getString("state"));
        BookVault.Writer w = BookVault.writer(app, "b3", 1);
        w.append(data, 0, F + 10);
        w.close();
        assertEquals("paused", state("b3").getString("state"));
        assertEquals(String.valueOf(F), state("b3").getString("got"));

        books.start("b1", 2, "Book", "", "x");
        Host.runServices();
        awaitState("b1", "done");
        JSONObject s = new JSONObject(books.states()).getJSONObject("b1");
        assertEquals("300000", s.getString("got"));
        assertEquals("300000", s.getString("total"));
        assertEquals("done", state("b1").getString("state"));
    }

    @Test public void cancelStopsOneJobOrEvery() throws Exception {
        // The vault's key lock holds the download thread until both commands have come.
        synchronized (BookVault.class) {
            books.start("b1", 2, "", "", "");
            books.start("b2", 1, "", "", "");
            books.cancel("b1");
            Host.runServices();
        }
        awaitState("b1", "canceled");
        awaitState("b2", "done");
        assertFalse(BookVault.part(app, "b1", 2).exists());

        synchronized (BookVault.class) {
            books.start("b1", 2, "", "", "");
            books.start("b2", 1, "", "", "");
            books.cancel(null);
            Host.runServices();
        }
        awaitState("b1", "canceled");
        awaitState("b2", "canceled");
    }

    @Test public void resumesPartWithRange() throws Exception {
        BookVault.Writer w = BookVault.writer(app, "b1", 2);
        w.append(new byte[F], 0, F);
        w.close();
        books.start("b1", 2, "", "", "");
        Host.runServices();
        awaitState("b1", "done");
        byte[] got = stored("b1", 2);
        assertArrayEquals(new byte[F], Arrays.copyOf(got, F));
        assertArrayEquals(Arrays.copyOfRange(data, F, data.length), Arrays.copyOfRange(got, F, got.length));
    }

    @Test public void serverRulesAndRepeatedStarts() throws Exception {
        // A server that sends the whole book to a Range: the part is dropped and the book taken anew.
        Host.settings("whole.b1=true");
        BookVault.Writer w = BookVault.writer(app, "b1", 2);
        w.append(new byte[F], 0, F);
        w.close();
        synchronized (BookVault.class) {
            books.start("b1", 2, "", "", "");
            books.start("b9", 1, "", "", "");
            Host.runServices();
            BookDownloadService.Job first = BookDownloadService.JOBS.get("b1");
            books.start("b1", 2, "", "", "");
            Host.runServices();
            assertSame(first, BookDownloadService.JOBS.get("b1"));
        }
        awaitState("b1", "done");
        assertArrayEquals(data, stored("b1", 2));
        awaitState("b9", "error");
        assertNotEquals("", state("b9").getString("err"));
    }
}
