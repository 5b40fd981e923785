/*
 * Feeds OnlineFingerprintDatabaseBuilder samples in both input forms, as a MAC plus a value and as
 * an Android log line. It commits them to an in-memory stream and reads the fingerprint back with
 * WiFiIO. A second fingerprint committed with no samples must leave the stream unchanged.
 */
package dk.jalrolix.positioning.wifi.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import dk.jalrolix.positioning.wifi.Coordinates;
import dk.jalrolix.positioning.wifi.Fingerprint;
import dk.jalrolix.positioning.wifi.io.WiFiIO;

public class OnlineFingerprintDatabaseBuilderTest {

    @Test
    public void committedFingerprintIsWrittenAndEmptyOneIsNot() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OnlineFingerprintDatabaseBuilder builder = new OnlineFingerprintDatabaseBuilder(out);
        Coordinates desk = new Coordinates(1, 2, 0, "desk");

        builder.startNewFingerprint(desk);
        builder.addSample("A", -60);
        builder.addSample("WIFI::1700000000100;pos=;id=aa:bb:cc:dd:ee:ff;00:11:22:33:44:55=-70,2412");
        // A gets -60 and -62, so its mean is -61 and its deviation is 1; the MAC from the log line
        // has one reading, so its deviation is 0.
        builder.addSample("A", -62);
        builder.commitFingerprint();
        String written = out.toString();

        builder.startNewFingerprint(new Coordinates(3, 4));
        builder.commitFingerprint();
        assertEquals(written, out.toString());

        Fingerprint fingerprint = WiFiIO.loadFingerprint(written);
        assertEquals(desk, fingerprint.getCoordinates());
        assertEquals(-61d, fingerprint.getAverageSignalStrengths().get("A"), 1e-9);
        assertEquals(1d, fingerprint.getStandardDeviations().get("A"), 1e-9);
        assertEquals(0d, fingerprint.getStandardDeviations().get("00:11:22:33:44:55"), 0d);
    }
}
