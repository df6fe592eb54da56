package ee.obrerel.auraremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The start: does the phone's part under Robolectric. Pairs the speaker stand-in as "HK Aura BT",
 * grants the Nearby devices permission as the user would, launches MainActivity, presses Connect
 * and prints the screen's texts once the values are read. The tests reuse its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        new SpeakerStandIn();
        print(connected().getWindow().getDecorView());
    }

    /** Pairs the speaker, launches the app with the permission and connects until the values are read. */
    static MainActivity connected() {
        pair("HK Aura BT");
        MainActivity app = launch(true);
        press(app, "connectButton");
        awaitStatus(app, "Values refreshed");
        return app;
    }

    static void pair(String... names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice d = adapter.getRemoteDevice("00:11:22:33:44:0" + i);
            shadowOf(d).setName(names[i]);
            bonded.add(d);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    static MainActivity launch(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return Robolectric.setupActivity(MainActivity.class);
    }

    static <T> T view(MainActivity app, String field) {
        return ReflectionHelpers.getField(app, field);
    }

    static String text(MainActivity app, String field) {
        return ((TextView) view(app, field)).getText().toString();
    }

    static void press(MainActivity app, String button) {
        ((Button) view(app, button)).performClick();
    }

    static void awaitStatus(MainActivity app, String status) {
        await(app, () -> text(app, "statusView").equals(status), status);
    }

    /**
     * Runs the app, its clock 10 ms a step, until the condition holds; fails after 30 s of real
     * time.
     */
    static void await(MainActivity app, BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what + "; status: " + text(app, "statusView"), System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void print(View v) {
        if (v instanceof TextView t) System.out.println(t.getText());
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
