package ee.obrerel.auraremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class HarmanSppTest {

    @Test
    public void eachReportParsesAsItsKindAndNoOther() {
        byte[] volume = HarmanSpp.frame(HarmanSpp.VOLUME, (byte) 30);
        assertEquals(30, (int) HarmanSpp.parseVolume(volume));
        assertNull(HarmanSpp.parseBass(volume));
        assertEquals(100, (int) HarmanSpp.parseBass(HarmanSpp.frame(HarmanSpp.BASS, (byte) 100)));
        assertEquals(10, (int) HarmanSpp.parseEq(HarmanSpp.frame(HarmanSpp.EQ, (byte) 10)));
        assertEquals(0, (int) HarmanSpp.parsePower(HarmanSpp.frame(HarmanSpp.POWER, (byte) 0)));
        assertEquals(7, (int) HarmanSpp.parseSource(HarmanSpp.frame(HarmanSpp.SOURCE, (byte) 7)));
        byte[] name = HarmanSpp.frame(HarmanSpp.NAME, HarmanSpp.utf8("Küche"));
        assertEquals("Küche", HarmanSpp.parseName(name));
        assertNull(HarmanSpp.parseVolume(name));
        // A request without a value is no report.
        assertNull(HarmanSpp.parseVolume(HarmanSpp.frame(HarmanSpp.VOLUME)));
    }

    @Test
    public void framesAreReadWholeWithIap1AndStrayBytes() throws IOException {
        byte[] iap1 = {0x55, 0x04, 0x00, 0x02, 0x00, 0x01, (byte) 0xF9};
        byte[] name = HarmanSpp.frame(HarmanSpp.NAME, HarmanSpp.utf8("Living room"));
        byte[] stream = new byte[1 + iap1.length + name.length];
        stream[0] = 0x13;
        System.arraycopy(iap1, 0, stream, 1, iap1.length);
        System.arraycopy(name, 0, stream, 1 + iap1.length, name.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream));
        assertArrayEquals(iap1, HarmanSpp.readFrame(in));
        assertArrayEquals(name, HarmanSpp.readFrame(in));
    }
}
