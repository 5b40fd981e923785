/*
 * Round-trips data through WiFiIO: one fingerprint as a JSON string, two written back to back to a
 * stream, and two as a JSON array string. A sample of two access points also goes through a
 * stream. Fingerprint collections are compared as HashSets, so the order they are read back in
 * does not matter, but the comparison depends on Fingerprint's equals and hashCode.
 */
package dk.jalrolix.positioning.wifi.io;

import static dk.jalrolix.positioning.wifi.TestFingerprints.fingerprint;
import static dk.jalrolix.positioning.wifi.TestFingerprints.readingsByMac;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import dk.jalrolix.positioning.wifi.AccessPoint;
import dk.jalrolix.positioning.wifi.Fingerprint;

public class WiFiIOTest {

    @Test
    public void fingerprintsReadBackInEveryForm() {
        // B's deviation of 0 is among the values that must survive the round trip.
        Fingerprint kitchen = fingerprint("kitchen", "A", -61, 1, "B", -70, 0);
        Fingerprint hall = fingerprint("hall", "A", -75, 3);
        List<Fingerprint> both = Arrays.asList(kitchen, hall);

        // The single fingerprint is compared field by field: id, coordinates, and both maps.
        Fingerprint one = WiFiIO.loadFingerprint(WiFiIO.convertToJSON(kitchen));
        assertEquals(kitchen.getId(), one.getId());
        assertEquals(kitchen.getCoordinates(), one.getCoordinates());
        assertEquals(kitchen.getAverageSignalStrengths(), one.getAverageSignalStrengths());
        assertEquals(kitchen.getStandardDeviations(), one.getStandardDeviations());

        ByteArrayOutputStream backToBack = new ByteArrayOutputStream();
        WiFiIO.storeFingerprints(both, backToBack);
        assertEquals(new HashSet<Fingerprint>(both),
                new HashSet<Fingerprint>(WiFiIO.loadFingerprints(new ByteArrayInputStream(backToBack.toByteArray()))));

        String array = WiFiIO.convertToJSON(new ArrayList<Fingerprint>(both));
        assertEquals(new HashSet<Fingerprint>(both), new HashSet<Fingerprint>(WiFiIO.loadFingerprints(array)));
    }

    @Test
    public void sampleReadsBack() {
        AccessPoint a = new AccessPoint("A");
        a.addSignalStrength(-60);
        a.addSignalStrength(-62);
        AccessPoint b = new AccessPoint("B");
        b.addSignalStrength(-70);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A HashSet gives no fixed write order; readingsByMac keys the result by MAC, so the order
        // is irrelevant.
        WiFiIO.storeSample(new HashSet<AccessPoint>(Arrays.asList(a, b)), out);

        Map<String, List<Integer>> readings = readingsByMac(WiFiIO.loadSample(new ByteArrayInputStream(out.toByteArray())));
        // List equality is ordered, so A's readings must come back as -60 then -62.
        assertEquals(Arrays.asList(-60, -62), readings.get("A"));
        assertEquals(Arrays.asList(-70), readings.get("B"));
        assertEquals(2, readings.size());
    }
}
