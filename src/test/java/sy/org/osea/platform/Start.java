package sy.org.osea.platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here: PlatformServer on server_url's port, the keystore stand-in,
 * MainActivity under Robolectric, and each started service run. Not in the test run:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        MainActivity a = Host.launch();
        Host.runServices();
        System.out.println("loaded: " + org.robolectric.Shadows.shadowOf(Host.web(a)).getLastLoadedUrl());
        System.out.println("BookBridge: " + Host.bridge(a, "BookBridge"));
        System.out.println("CaptureBridge: " + Host.bridge(a, "CaptureBridge"));
        System.out.println("secure window: " + Host.secure(a));
        System.out.println("vault available: " + ((BookBridge) Host.bridge(a, "BookBridge")).available());
    }
}
