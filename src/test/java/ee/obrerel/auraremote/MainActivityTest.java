package ee.obrerel.auraremote;

import static ee.obrerel.auraremote.StartApp.await;
import static ee.obrerel.auraremote.StartApp.awaitStatus;
import static ee.obrerel.auraremote.StartApp.connected;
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
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] CONNECT = {Manifest.permission.BLUETOOTH_CONNECT};

    private final SpeakerStandIn speaker = new SpeakerStandIn();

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
        assertFalse(speaker.linked());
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
        assertEquals(80, ((SeekBar) view(app, "bassBar")).getProgress());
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

    /** Moves the bar as the user's finger does. */
    private static void drag(SeekBar bar, int... values) {
        for (int v : values) {
            ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                    from(int.class, v), from(boolean.class, true), from(boolean.class, false));
        }
    }

    private static void touch(SeekBar bar, String event) {
        ReflectionHelpers.callInstanceMethod(bar, event);
    }

    /** How many frames that set this command the speaker has received. */
    private int sets(int command) {
        synchronized (speaker.received) {
            return (int) speaker.received.stream()
                    .filter(f -> HarmanSpp.payload(f, command) != null).count();
        }
    }

    @Test
    public void volumeReleaseSendsTheBarsValueAtOnce() {
        MainActivity app = connected();
        SeekBar bar = view(app, "volumeBar");
        touch(bar, "onStartTrackingTouch");
        drag(bar, 4, 9, 20);
        touch(bar, "onStopTrackingTouch");
        await(app, () -> speaker.volume == 20, "volume 20");
        assertEquals("Volume 20 / 30", text(app, "volumeLabel"));
        assertEquals(1, sets(HarmanSpp.VOLUME));
    }

    @Test
    public void dragSendsOnceTheValueItRestsOn() {
        MainActivity app = connected();
        drag(view(app, "volumeBar"), 4, 9, 20);
        drag(view(app, "bassBar"), 30, 77);
        ShadowLooper.idleMainLooper(70, TimeUnit.MILLISECONDS);
        assertEquals(0, sets(HarmanSpp.VOLUME));
        await(app, () -> speaker.volume == 20 && speaker.bass == 77, "volume 20, bass 77");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1, sets(HarmanSpp.VOLUME));
        assertEquals(1, sets(HarmanSpp.BASS));
    }

    @Test
    public void bassReleaseSetsTheSpeakersBass() {
        MainActivity app = connected();
        SeekBar bar = view(app, "bassBar");
        drag(bar, 77);
        touch(bar, "onStopTrackingTouch");
        await(app, () -> speaker.bass == 77, "bass 77");
        assertEquals("Bass 77", text(app, "bassLabel"));
    }

    @Test
    public void muteSwitchMutesAndUnmutes() {
        MainActivity app = connected();
        Switch mute = view(app, "muteSwitch");
        mute.setChecked(true);
        awaitStatus(app, "Muted");
        assertTrue(speaker.muted);
        mute.setChecked(false);
        awaitStatus(app, "Unmuted");
        assertFalse(speaker.muted);
    }

    @Test
    public void eqModeSetsWideAndNormal() {
        MainActivity app = connected();
        Spinner eq = view(app, "eqSpinner");
        eq.setSelection(1);
        awaitStatus(app, "EQ: Wide");
        assertEquals(10, speaker.eq);
        eq.setSelection(0);
        awaitStatus(app, "EQ: Normal");
        assertEquals(1, speaker.eq);
    }

    @Test
    public void standbyTogglesAndShowsTheReportedState() {
        MainActivity app = connected();
        press(app, "powerButton");
        awaitStatus(app, "Speaker in standby");
        assertEquals(0, speaker.power);
        assertEquals("Power Standby", text(app, "powerState"));
        press(app, "powerButton");
        awaitStatus(app, "Speaker on");
        speaker.unanswered.add(HarmanSpp.POWER_TOGGLE);
        press(app, "powerButton");
        awaitStatus(app, "Power command sent");
        assertEquals(0, speaker.power);
    }

    @Test
    public void renameSendsTheTrimmedNameAndRefusesAnEmptyOne() {
        MainActivity app = connected();
        EditText name = view(app, "nameField");
        name.setText("   ");
        press(app, "renameButton");
        assertEquals("Type a name first", text(app, "statusView"));
        name.setText("  Kitchen  ");
        press(app, "renameButton");
        awaitStatus(app, "Renamed to Kitchen");
        assertEquals("Kitchen", speaker.name);
        assertEquals(1, sets(HarmanSpp.NAME));
    }

    @Test
    public void scanListsTheNetworksAndPickingOneFillsTheSsid() {
        MainActivity app = connected();
        press(app, "scanButton");
        awaitStatus(app, "No networks found");
        speaker.around.add(new SpeakerStandIn.Network("Home", 4, 5, 0, "secret-1", "192.168.1.40"));
        speaker.around.add(new SpeakerStandIn.Network("Cafe", 0, 0, 0, "", "10.0.0.7"));
        press(app, "scanButton");
        awaitStatus(app, "Found 2 network(s)");
        Spinner wifi = view(app, "wifiSpinner");
        assertEquals("Home (secured)", wifi.getItemAtPosition(0));
        assertEquals("Cafe (open)", wifi.getItemAtPosition(1));
        wifi.setSelection(1);
        await(app, () -> text(app, "ssidField").equals("Cafe"), "SSID Cafe");
    }

    private MainActivity scanned() {
        speaker.ssid = "Old";
        speaker.ip = "10.1.1.1";
        speaker.around.add(new SpeakerStandIn.Network("Home", 4, 5, 0, "secret-1", "192.168.1.40"));
        speaker.around.add(new SpeakerStandIn.Network("Attic", 3, 3, 0, "attic-pw", "192.168.9.9"));
        MainActivity app = connected();
        press(app, "scanButton");
        awaitStatus(app, "Found 2 network(s)");
        return app;
    }

    private void join(MainActivity app, String ssid, String password) {
        ((EditText) view(app, "ssidField")).setText(ssid);
        ((EditText) view(app, "passwordField")).setText(password);
        press(app, "joinButton");
    }

    @Test
    public void joinWithTheRightPasswordShowsTheNewWifiAfterTheRefresh() {
        MainActivity app = scanned();
        join(app, " ", "secret-1");
        assertEquals("Type or pick an SSID first", text(app, "statusView"));
        join(app, "Home", "wrong");
        awaitStatus(app, "Credentials sent — the speaker is restarting Wi-Fi");
        awaitStatus(app, "Values refreshed");
        assertEquals("Wi-Fi Old · 10.1.1.1", text(app, "wifiInfo"));
        join(app, "Home", "secret-1");
        awaitStatus(app, "Credentials sent — the speaker is restarting Wi-Fi");
        awaitStatus(app, "Values refreshed");
        assertEquals("Wi-Fi Home · 192.168.1.40", text(app, "wifiInfo"));
        assertEquals(2, sets(HarmanSpp.WIFI_JOIN));
    }

    @Test
    public void typedNetworkJoinsWithTheHiddenNetworkSecurity() {
        MainActivity app = scanned();
        join(app, "Attic", "attic-pw");
        await(app, () -> speaker.ssid.equals("Attic"), "joined Attic");
    }

    @Test
    public void speakersOwnChangesShowWithoutRefresh() throws IOException {
        MainActivity app = connected();
        speaker.change(HarmanSpp.BASS, (byte) 60);
        speaker.change(HarmanSpp.EQ, (byte) 10);
        speaker.change(HarmanSpp.POWER, (byte) 0);
        speaker.change(HarmanSpp.SOURCE, (byte) 1);
        speaker.change(HarmanSpp.NAME, HarmanSpp.utf8("Den"));
        speaker.change(HarmanSpp.VOLUME, (byte) 25);
        await(app, () -> text(app, "volumeLabel").equals("Volume 25 / 30"), "pushed volume");
        assertEquals(25, ((SeekBar) view(app, "volumeBar")).getProgress());
        assertEquals("Bass 60", text(app, "bassLabel"));
        assertEquals(1, ((Spinner) view(app, "eqSpinner")).getSelectedItemPosition());
        assertEquals("Power Standby", text(app, "powerState"));
        assertEquals("Source Aux", text(app, "sourceView"));
        assertEquals("Den", text(app, "nameField"));
        speaker.sendIap1();
        awaitStatus(app, "Apple iAP1 frame received — the BT slot is latched; toggle Bluetooth and reconnect");
        // Nothing that the speaker reported goes back to it.
        assertEquals(0, sets(HarmanSpp.EQ));
    }

    @Test
    public void pushedVolumeMovesTheLabelButNotAHeldBar() throws IOException {
        MainActivity app = connected();
        SeekBar bar = view(app, "volumeBar");
        touch(bar, "onStartTrackingTouch");
        speaker.change(HarmanSpp.VOLUME, (byte) 7);
        await(app, () -> text(app, "volumeLabel").equals("Volume 7 / 30"), "pushed volume");
        assertEquals(12, bar.getProgress());
    }

    @Test
    public void pushedNameLeavesAFocusedNameField() throws IOException {
        MainActivity app = connected();
        EditText name = view(app, "nameField");
        assertTrue(name.requestFocus());
        name.setText("Typing");
        speaker.change(HarmanSpp.NAME, HarmanSpp.utf8("Den"));
        speaker.change(HarmanSpp.VOLUME, (byte) 7);
        await(app, () -> text(app, "volumeLabel").equals("Volume 7 / 30"), "pushed volume");
        assertEquals("Typing", name.getText().toString());
    }

    @Test
    public void linkLossDisconnectsAndConnectWorksOnceTheSpeakerIsBack() throws IOException {
        MainActivity app = connected();
        speaker.goAway();
        awaitStatus(app, "Link lost: the speaker closed the link");
        assertFalse(((View) view(app, "refreshButton")).isEnabled());
        assertEquals("Connect", text(app, "connectButton"));
        await(app, () -> !speaker.linked(), "socket closed");
        speaker.comeBack();
        press(app, "connectButton");
        awaitStatus(app, "Values refreshed");
    }

    @Test
    public void failedCommandDisconnects() throws Exception {
        MainActivity app = connected();
        speaker.goAway();
        SeekBar bar = view(app, "volumeBar");
        drag(bar, 5);
        touch(bar, "onStopTrackingTouch");
        // The clock stands still, so no poll finds the loss first.
        for (int i = 0; i < 1000 && bar.isEnabled(); i++) {
            shadowOf(app.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("Volume failed: Pipe closed", text(app, "statusView"));
        assertFalse(bar.isEnabled());
        await(app, () -> !speaker.linked(), "socket closed");
    }
}
