package ee.obrerel.auraremote;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The speaker's wire protocol on the SPP link. Requests, replies and pushes share one frame:
 *
 * <pre>
 *   0xAA, command, payload length (2 bytes, high byte first), payload
 * </pre>
 *
 * A request without payload asks for a value. The speaker answers it, and reports a change made
 * on the speaker itself, with a frame of the same command whose payload is the value. A request
 * with a payload sets the value and gets no answer, except for the commands noted below. Values:
 * one byte for numbers, UTF-8 for text. A byte 0x55 starts an Apple iAP1 frame instead: 0x55,
 * length L, L bytes, one checksum byte.
 */
final class HarmanSpp {

    static final int START = 0xAA, IAP1 = 0x55;
    /** Volume 0 to 30. */
    static final int VOLUME = 1;
    /** 1 muted, 0 not. Set only. */
    static final int MUTE = 2;
    /** Bass 0 to 100. */
    static final int BASS = 3;
    /** EQ code: 1 normal, 10 wide. */
    static final int EQ = 4;
    /** Power: 1 on, anything else standby. */
    static final int POWER = 5;
    /** No payload. The speaker switches between on and standby, and answers with a POWER frame. */
    static final int POWER_TOGGLE = 6;
    /** Source code: 0 Wi-Fi, 1 aux, 2 optical, 3 Bluetooth, 4 idle; others may come. */
    static final int SOURCE = 7;
    /** Name, up to 32 characters. A rename is answered with the name the speaker took. */
    static final int NAME = 8;
    static final int VERSION = 9;
    static final int WIFI_SSID = 10;
    static final int WIFI_IP = 11;
    /** No payload. Answered with one entry a network: enc, auth, wep, SSID length, SSID. */
    static final int WIFI_SCAN = 12;
    /** enc, auth, wep, SSID length, SSID, password length, password (up to 49). No answer. */
    static final int WIFI_JOIN = 13;

    private HarmanSpp() {
    }

    static byte[] frame(int command, byte... payload) {
        byte[] f = new byte[4 + payload.length];
        f[0] = (byte) START;
        f[1] = (byte) command;
        f[2] = (byte) (payload.length >> 8);
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        return f;
    }

    /**
     * Reads the next frame, passing over bytes that start none. Blocks until one is whole; the end
     * of the stream throws EOFException.
     */
    static byte[] readFrame(DataInputStream in) throws IOException {
        while (true) {
            int b = in.readUnsignedByte();
            if (b == IAP1) {
                int length = in.readUnsignedByte();
                byte[] f = new byte[length + 3];
                f[0] = (byte) IAP1;
                f[1] = (byte) length;
                in.readFully(f, 2, length + 1);
                return f;
            }
            if (b == START) {
                int command = in.readUnsignedByte();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                return frame(command, payload);
            }
        }
    }

    static int command(byte[] f) {
        return (f[0] & 0xFF) == START ? f[1] & 0xFF : -1;
    }

    /** The payload of a frame of this command that carries one, else null. */
    static byte[] payload(byte[] f, int command) {
        if (f == null || f.length <= 4 || command(f) != command) return null;
        byte[] p = new byte[f.length - 4];
        System.arraycopy(f, 4, p, 0, p.length);
        return p;
    }

    static Integer parseVolume(byte[] f) {
        return number(f, VOLUME);
    }

    static Integer parseBass(byte[] f) {
        return number(f, BASS);
    }

    static Integer parseEq(byte[] f) {
        return number(f, EQ);
    }

    static Integer parsePower(byte[] f) {
        return number(f, POWER);
    }

    static Integer parseSource(byte[] f) {
        return number(f, SOURCE);
    }

    static String parseName(byte[] f) {
        return text(f, NAME);
    }

    static Integer number(byte[] f, int command) {
        byte[] p = payload(f, command);
        return p == null ? null : p[0] & 0xFF;
    }

    static String text(byte[] f, int command) {
        byte[] p = payload(f, command);
        return p == null ? null : new String(p, StandardCharsets.UTF_8);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] join(String ssid, String password, int enc, int auth, int wep) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        writeNetwork(p, ssid, enc, auth, wep);
        byte[] k = utf8(password);
        p.write(k.length);
        p.write(k, 0, k.length);
        return frame(WIFI_JOIN, p.toByteArray());
    }

    /** One network as WIFI_SCAN and WIFI_JOIN carry it: enc, auth, wep, SSID length, SSID. */
    static void writeNetwork(ByteArrayOutputStream p, String ssid, int enc, int auth, int wep) {
        byte[] s = utf8(ssid);
        p.write(enc);
        p.write(auth);
        p.write(wep);
        p.write(s.length);
        p.write(s, 0, s.length);
    }

    /** The networks of a WIFI_SCAN answer, in its order. */
    static List<WifiNetwork> parseScan(byte[] f) {
        List<WifiNetwork> found = new ArrayList<>();
        byte[] p = payload(f, WIFI_SCAN);
        for (int i = 0; p != null && i + 4 <= p.length; i += 4 + (p[i + 3] & 0xFF)) {
            String ssid = new String(p, i + 4, p[i + 3] & 0xFF, StandardCharsets.UTF_8);
            found.add(new WifiNetwork(ssid, p[i], p[i + 1], p[i + 2]));
        }
        return found;
    }

    static final class WifiNetwork {
        final String ssid;
        final int enc, auth, wep;

        WifiNetwork(String ssid, int enc, int auth, int wep) {
            this.ssid = ssid;
            this.enc = enc;
            this.auth = auth;
            this.wep = wep;
        }

        @Override
        public String toString() {
            return ssid + (enc == 0 ? " (open)" : " (secured)");
        }
    }
}
