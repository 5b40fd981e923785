/*
 * Tests Helper's sampling and distance functions. Android log lines go into a SampleBuilder from
 * startSample, and stopSample returns the access points gathered so far. calculateDistance matches
 * a sample against only those fingerprints at the given coordinates.
 */
package dk.jalrolix.positioning.wifi.tools;

import static dk.jalrolix.positioning.wifi.TestFingerprints.fingerprint;
import static dk.jalrolix.positioning.wifi.TestFingerprints.readingsByMac;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import dk.jalrolix.positioning.wifi.AccessPoint;
import dk.jalrolix.positioning.wifi.Coordinates;
import dk.jalrolix.positioning.wifi.Fingerprint;
import dk.jalrolix.positioning.wifi.SampleBuilder;

public class HelperTest {

    @Test
    public void androidLineGivesFirstValueOfEachAccessPointAndUnparsableLineIsSkipped() {
        SampleBuilder builder = Helper.startSample();
        // Each MAC=value,frequency pair after the id field gives one reading; the frequency after
        // the comma is not taken as a reading.
        builder.addSample("WIFI::1700000000100;pos=;id=aa:bb:cc:dd:ee:ff;00:11:22:33:44:55=-60,2412;00:11:22:33:44:66=-70,2437");
        // A line with no MAC=value pairs adds nothing and does not throw.
        builder.addSample("WIFI::1700000000200;pos=;no readings here");

        Map<String, List<Integer>> readings = readingsByMac(Helper.stopSample(builder));
        assertEquals(Arrays.asList(-60), readings.get("00:11:22:33:44:55"));
        assertEquals(Arrays.asList(-70), readings.get("00:11:22:33:44:66"));
        assertEquals(2, readings.size());
        // Calling stopSample again on the same builder yields nothing, so stopping empties the
        // builder.
        assertTrue(Helper.stopSample(builder).isEmpty());
    }

    @Test
    public void distanceIsNearestFingerprintAtTheCoordinatesOverSharedMacs() {
        SampleBuilder builder = Helper.startSample();
        builder.addSample("A", -60);
        builder.addSample("B", -70);
        Set<AccessPoint> samples = Helper.stopSample(builder);
        List<Fingerprint> fingerprints = Arrays.asList(
                fingerprint("kitchen", "A", -64, 1, "B", -76, 1),
                fingerprint("kitchen", "A", -63, 1, "C", -50, 1),
                fingerprint("hall", "A", -60, 1, "B", -70, 1));

        // Only the two kitchen fingerprints count. The first differs by 4 and 6 on A and B. The
        // second differs by 3 on A alone, because C is not in the sample. The smaller result, 3,
        // is returned. Hall matches exactly but has other coordinates.
        assertEquals(3d, Helper.calculateDistance(samples, fingerprints, new Coordinates(0, 0, 0, "kitchen")), 1e-9);
        // No fingerprint at the coordinates gives Double.MAX_VALUE.
        assertEquals(Double.MAX_VALUE, Helper.calculateDistance(samples, fingerprints, new Coordinates(0, 0, 0, "attic")), 0d);
    }
}
