package sy.org.osea.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Capture grants and blocking through CaptureBridge on a launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static final String ID = "0f8c2d4e-1a2b-4c3d-9e8f-001122334455";
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef";
    private MainActivity app;
    private CaptureBridge gate;

    @Before public void setUp() throws Exception {
        app = Host.launch();
        gate = (CaptureBridge) Host.bridge(app, "CaptureBridge");
        Host.settings("session." + ID + "=" + TOKEN, "grant.reader.b1=60000", "grant.pager.b1=2000");
    }

    @Test public void sessionGetsGrantAndBadSessionsDoNot() throws Exception {
        gate.screen("reader", "b1");
        gate.session(ID, TOKEN);
        Host.await(gate::allowed);
        JSONObject info = new JSONObject(gate.info());
        assertEquals("reader", info.getString("screen"));
        assertEquals("b1", info.getString("item"));
        assertTrue(info.getBoolean("allowed"));
        assertTrue(Long.parseLong(info.getString("until")) > System.currentTimeMillis());

        gate.session(ID, TOKEN.replace('0', '1'));
        Host.await(() -> !gate.allowed());

        gate.session(ID, TOKEN);
        Host.await(gate::allowed);
        gate.session("not-a-uuid", TOKEN);
        assertFalse(gate.allowed());
    }

    @Test public void screenSwitchesProtectionAndGrantsExpire() throws Exception {
        gate.session(ID, TOKEN);
        gate.screen("reader", "b1");
        Host.await(() -> !Host.secure(app));
        gate.screen("reader", "b2");
        Host.await(() -> Host.secure(app));

        gate.screen("pager", "b1");
        Host.await(gate::allowed);
        Thread.sleep(2100);
        assertFalse(gate.allowed());
    }

    @Test public void deviceIdIsKept() {
        String id = gate.deviceId();
        assertTrue(id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(id, gate.deviceId());
    }

    @Test public void blockedDeviceGetsBlockedScreen() throws Exception {
        Host.settings("session." + ID + "=" + TOKEN, "blocked." + gate.deviceId() + "=true");
        gate.session(ID, TOKEN);
        Host.await(app::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockedActivity.class.getName(), next.getComponent().getClassName());

        BlockedActivity b = Robolectric.buildActivity(BlockedActivity.class, next).setup().get();
        assertTrue(Host.secure(b));
        ViewGroup root = (ViewGroup) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(b.getString(R.string.blocked_title), ((TextView) root.getChildAt(1)).getText().toString());
        assertEquals(b.getString(R.string.blocked_body), ((TextView) root.getChildAt(3)).getText().toString());
        assertEquals(b.getString(R.string.blocked_foot), ((TextView) root.getChildAt(4)).getText().toString());
    }
}
