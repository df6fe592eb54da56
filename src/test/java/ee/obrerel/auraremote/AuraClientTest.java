package ee.obrerel.auraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuraClientTest {

    private final SpeakerStandIn speaker = new SpeakerStandIn();
    private final AuraClient client = new AuraClient();

    @Before
    public void link() throws IOException {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        client.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:00"));
    }

    @Test
    public void queryWithoutAnswerGivesNullInBoundedTime() throws IOException {
        speaker.unanswered.add(HarmanSpp.VOLUME);
        long start = System.nanoTime();
        assertNull(client.queryVolume());
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
        assertEquals("HK Aura BT", client.queryName());
    }

    @Test
    public void pushBeforeTheAnswerIsKeptForPoll() throws IOException {
        speaker.change(HarmanSpp.BASS, (byte) 70);
        speaker.sendIap1();
        assertEquals(12, (int) client.queryVolume());
        List<byte[]> frames = client.poll();
        assertEquals(2, frames.size());
        assertEquals(70, (int) HarmanSpp.parseBass(frames.get(0)));
        assertEquals(0x55, frames.get(1)[0]);
        assertEquals(0x04, frames.get(1)[1]);
        assertEquals(7, frames.get(1).length);
        assertTrue(client.poll().isEmpty());
    }

    @Test
    public void deadLinkThrows() throws Exception {
        speaker.goAway();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            try {
                client.poll();
                Thread.sleep(5);
            } catch (IOException e) {
                assertThrows(IOException.class, client::queryVolume);
                return;
            }
        }
        throw new AssertionError("poll never failed");
    }
}
