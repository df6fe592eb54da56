package ee.obrerel.auraremote;

import static ee.obrerel.auraremote.StartApp.awaitStatus;
import static ee.obrerel.auraremote.StartApp.launch;
import static ee.obrerel.auraremote.StartApp.pair;
import static ee.obrerel.auraremote.StartApp.press;
import static ee.obrerel.auraremote.StartApp.text;
import static ee.obrerel.auraremote.StartApp.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] CONNECT = {Manifest.permission.BLUETOOTH_CONNECT};

    private final SpeakerStandIn speaker = new SpeakerStandIn();

    private MainActivity connected() {
        pair("HK Aura BT");
        MainActivity app = launch(true);
        press(app, "connectButton");
        awaitStatus(app, "Values refreshed");
        return app;
    }

    @Test
    public void startListsPairedDevicesAndPreselectsTheLastAura() {
        pair("Headphones", "HK Aura BT", "aura kitchen", "Car");
        MainActivity app = launch(true);
        Spinner devices = view(app, "deviceSpinner");
        assertEquals(4, devices.getCount());
        assertEquals(2, devices.getSelectedItemPosition());
        assertEquals("Paired speaker ready — press Connect", text(app, "statusView"));
    }

    @Test
    public void startWithoutAdapterOrPairedDevicesSaysSo() {
        pair();
        assertEquals("No paired devices. Pair \"HK Aura BT\" in Android settings first.",
                text(launch(true), "statusView"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("This phone has no Bluetooth adapter", text(launch(true), "statusView"));
    }

    @Test
    public void permissionAskedAtStartFillsTheListWhenGranted() {
        pair("HK Aura BT");
        MainActivity app = launch(false);
        assertEquals(CONNECT[0], shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, ((Spinner) view(app, "deviceSpinner")).getCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONNECT);
        app.onRequestPermissionsResult(1, CONNECT, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, ((Spinner) view(app, "deviceSpinner")).getCount());
        assertEquals("Paired speaker ready — press Connect", text(app, "statusView"));
    }

    @Test
    public void permissionDeniedOrInterruptedSaysItIsRequiredAndConnectAsksAgain() {
        pair("HK Aura BT");
        MainActivity app = launch(false);
        app.onRequestPermissionsResult(1, CONNECT, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Bluetooth permission is required to reach the speaker", text(app, "statusView"));
        app.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("Bluetooth permission is required to reach the speaker", text(app, "statusView"));
        Object asked = shadowOf(app).getLastRequestedPermission();
        press(app, "connectButton");
        assertNotSame(asked, shadowOf(app).getLastRequestedPermission());
    }

    @Test
    public void connectDisconnectAndConnectAgain() {
        MainActivity app = connected();
        View volumeBar = view(app, "volumeBar");
        assertTrue(volumeBar.isEnabled());
        assertEquals("Disconnect", text(app, "connectButton"));
        press(app, "connectButton");
        awaitStatus(app, "Disconnected");
        assertFalse(volumeBar.isEnabled());
        press(app, "connectButton");
        awaitStatus(app, "Values refreshed");
        assertTrue(volumeBar.isEnabled());
    }

    @Test
    public void connectWithoutDeviceOrSpeakerFails() throws Exception {
        pair();
        MainActivity app = launch(true);
        press(app, "connectButton");
        assertEquals("Pair the speaker in Android settings first", text(app, "statusView"));
        speaker.goAway();
        pair("HK Aura BT");
        app = launch(true);
        press(app, "connectButton");
        awaitStatus(app, "Connect failed: the speaker is out of reach");
    }

    @Test
    public void refreshShowsTheSpeakersValuesAndKeepsUnansweredOnes() {
        speaker.volume = 21;
        speaker.bass = 80;
        speaker.eq = 10;
        speaker.power = 0;
        speaker.source = 2;
        speaker.name = "Study";
        speaker.ssid = "Home";
        speaker.ip = "192.168.1.40";
        MainActivity app = connected();
        assertEquals("Volume 21 / 30", text(app, "volumeLabel"));
        assertEquals(80, ((android.widget.SeekBar) view(app, "bassBar")).getProgress());
        assertEquals(1, ((Spinner) view(app, "eqSpinner")).getSelectedItemPosition());
        assertEquals("Power Standby", text(app, "powerState"));
        assertEquals("Source Optical", text(app, "sourceView"));
        assertEquals("Study", text(app, "nameField"));
        assertEquals("Firmware 2.4.1", text(app, "versionView"));
        assertEquals("Wi-Fi Home · 192.168.1.40", text(app, "wifiInfo"));
        speaker.unanswered.add(HarmanSpp.VOLUME);
        speaker.volume = 3;
        speaker.source = 9;
        press(app, "refreshButton");
        awaitStatus(app, "Values refreshed");
        assertEquals("Volume 21 / 30", text(app, "volumeLabel"));
        assertEquals("Source code 9", text(app, "sourceView"));
    }
}
