package ee.obrerel.auraremote;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the speaker, the device that the app talks to, under Robolectric. It serves the
 * RFCOMM socket that the app opens (Robolectric hands every connect one shared socket, so a fresh
 * one is put in place for the next connect as soon as the app links), holds the speaker's state,
 * answers each HarmanSpp request from it and changes it on each command. From the speaker's side,
 * change() moves a value (knob, remote, source switch) and pushes its report, sendIap1() sends an
 * Apple iAP1 frame, goAway() drops the link and stays out of reach until comeBack().
 */
public class SpeakerStandIn {

    /** A Wi-Fi network around the speaker: its security, its password and the IP it hands out. */
    public static final class Network {
        final String ssid, password, ip;
        final int enc, auth, wep;

        public Network(String ssid, int enc, int auth, int wep, String password, String ip) {
            this.ssid = ssid;
            this.enc = enc;
            this.auth = auth;
            this.wep = wep;
            this.password = password;
            this.ip = ip;
        }
    }

    public volatile int volume = 12, bass = 50, eq = 1, power = 1, source = 3;
    public volatile boolean muted;
    public volatile String name = "HK Aura BT", firmware = "2.4.1", ssid = "", ip = "";
    public final List<Network> around = Collections.synchronizedList(new ArrayList<>());
    /** Commands that it leaves unanswered. */
    public final Set<Integer> unanswered = Collections.synchronizedSet(new HashSet<>());
    /** Every frame that the app sent, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    /** The socket in place for the app's next connect, and the one that the app linked on. */
    private volatile BluetoothSocket next, served;

    public SpeakerStandIn() {
        comeBack();
        Thread server = new Thread(this::serve, "speaker-stand-in");
        server.setDaemon(true);
        server.start();
    }

    /** In reach again: the app's next connect links to the speaker. */
    public synchronized void comeBack() {
        next = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", next);
    }

    /** Out of reach: the link ends, and connects fail until comeBack. */
    public synchronized void goAway() throws IOException {
        pickUp();
        shadowOf(next).setConnectException(new IOException("the speaker is out of reach"));
        next.close();
        if (served != null) {
            shadowOf(served).getInputStreamFeeder().close();
            shadowOf(served).getOutputStreamSink().close();
        }
    }

    /** A change made on the speaker itself, pushed to the app as the speaker reports it. */
    public void change(int command, byte... value) throws IOException {
        set(command, value);
        send(report(command));
    }

    public void sendIap1() throws IOException {
        send(new byte[]{0x55, 0x04, 0x00, 0x02, 0x00, 0x01, (byte) 0xF9});
    }

    /** Whether the app holds an open link to it. */
    public boolean linked() {
        return served != null && served.isConnected();
    }

    /** Serves the socket that the app linked on, once it has, with a fresh one for its next connect. */
    private synchronized void pickUp() {
        if (next.isConnected()) {
            served = next;
            comeBack();
        }
    }

    private void serve() {
        try {
            while (true) {
                pickUp();
                BluetoothSocket s = served;
                if (s == null || !s.isConnected()) {
                    Thread.sleep(2);
                    continue;
                }
                PipedInputStream fromApp = shadowOf(s).getOutputStreamSink();
                DataInputStream in = new DataInputStream(fromApp);
                try {
                    // Until the app closes its socket.
                    while (s.isConnected()) {
                        if (fromApp.available() > 0) handle(HarmanSpp.readFrame(in));
                        else Thread.sleep(2);
                    }
                } catch (IOException gone) {
                    // goAway closed the link.
                }
            }
        } catch (InterruptedException ended) {
        }
    }

    private void handle(byte[] f) throws IOException {
        received.add(f);
        int command = HarmanSpp.command(f);
        byte[] value = HarmanSpp.payload(f, command);
        if (command == HarmanSpp.POWER_TOGGLE) power = power == 1 ? 0 : 1;
        else if (value != null) set(command, value);
        if (unanswered.contains(command)) return;
        if (command == HarmanSpp.POWER_TOGGLE) send(report(HarmanSpp.POWER));
        else if (value == null || command == HarmanSpp.NAME) send(report(command));
    }

    private void set(int command, byte[] value) {
        int n = value[0] & 0xFF;
        String text = new String(value, StandardCharsets.UTF_8);
        switch (command) {
            case HarmanSpp.VOLUME: volume = n; break;
            case HarmanSpp.MUTE: muted = n == 1; break;
            case HarmanSpp.BASS: bass = n; break;
            case HarmanSpp.EQ: eq = n; break;
            case HarmanSpp.POWER: power = n; break;
            case HarmanSpp.SOURCE: source = n; break;
            case HarmanSpp.NAME: name = text.length() > 32 ? text.substring(0, 32) : text; break;
            case HarmanSpp.WIFI_JOIN: join(value); break;
            default:
        }
    }

    /** Joins a network around it with the right security and password; else stays where it is. */
    private void join(byte[] v) {
        int s = v[3] & 0xFF;
        String wanted = new String(v, 4, s, StandardCharsets.UTF_8);
        String password = new String(v, 5 + s, v[4 + s] & 0xFF, StandardCharsets.UTF_8);
        for (Network n : new ArrayList<>(around)) {
            if (n.ssid.equals(wanted) && n.password.equals(password)
                    && n.enc == v[0] && n.auth == v[1] && n.wep == v[2]) {
                ssid = n.ssid;
                ip = n.ip;
            }
        }
    }

    private byte[] report(int command) {
        switch (command) {
            case HarmanSpp.VOLUME: return HarmanSpp.frame(command, (byte) volume);
            case HarmanSpp.BASS: return HarmanSpp.frame(command, (byte) bass);
            case HarmanSpp.EQ: return HarmanSpp.frame(command, (byte) eq);
            case HarmanSpp.POWER: return HarmanSpp.frame(command, (byte) power);
            case HarmanSpp.SOURCE: return HarmanSpp.frame(command, (byte) source);
            case HarmanSpp.NAME: return HarmanSpp.frame(command, HarmanSpp.utf8(name));
            case HarmanSpp.VERSION: return HarmanSpp.frame(command, HarmanSpp.utf8(firmware));
            case HarmanSpp.WIFI_SSID: return HarmanSpp.frame(command, HarmanSpp.utf8(ssid));
            case HarmanSpp.WIFI_IP: return HarmanSpp.frame(command, HarmanSpp.utf8(ip));
            case HarmanSpp.WIFI_SCAN:
                ByteArrayOutputStream p = new ByteArrayOutputStream();
                for (Network n : new ArrayList<>(around)) HarmanSpp.writeNetwork(p, n.ssid, n.enc, n.auth, n.wep);
                return HarmanSpp.frame(command, p.toByteArray());
            default: return HarmanSpp.frame(command);
        }
    }

    private synchronized void send(byte[] frame) throws IOException {
        pickUp();
        shadowOf(served).getInputStreamFeeder().write(frame);
        shadowOf(served).getInputStreamFeeder().flush();
    }
}
