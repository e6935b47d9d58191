package sy.org.osea.platform;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStore;
import stubs.PlatformServer;

/** The host's part, as a phone and the platform's server would play it: shared by the tests and Start. */
final class Host {
    private Host() {}

    /** PlatformServer's folder. */
    static File folder;

    static synchronized void up() throws IOException {
        if (folder != null) return;
        Security.addProvider(new AndroidKeyStore());
        folder = Files.createTempDirectory("platform").toFile();
        new File(folder, "books").mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        new PlatformServer(Uri.parse(app.getString(R.string.server_url)).getPort(), folder).start();
    }

    /** Starts the server and the keystore once, then launches the app afresh. */
    static MainActivity launch() throws IOException {
        up();
        settings();
        BookDownloadService.JOBS.clear();
        CaptureGate.setScreen("", "");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Object bridge(MainActivity a, String name) {
        return shadowOf(web(a)).getJavascriptInterface(name);
    }

    static boolean secure(android.app.Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** Runs each service that the app started, as the system would. */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        for (int n = 1; (i = shadowOf(app).getNextStartedService()) != null; n++) {
            Robolectric.buildService(BookDownloadService.class, i).create().startCommand(0, n);
        }
    }

    static void book(String item, int rev, byte[] data) throws IOException {
        Files.write(new File(folder, "books/" + item + ".r" + rev).toPath(), data);
    }

    /** Writes the server's platform.properties, one line each. */
    static void settings(String... lines) throws IOException {
        Files.write(new File(folder, "platform.properties").toPath(),
                String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** Lets posted work run until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
