/*
 * Test helper that turns flat argument lists into Fingerprint objects. It also re-keys collections
 * returned by the code under test into maps by location name or by MAC. Assertions can then look
 * results up by name and do not depend on iteration order.
 */
package dk.jalrolix.positioning.wifi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds fingerprints for tests and indexes what the code under test gives back.
 */
public final class TestFingerprints {

    private TestFingerprints() {
    }

    /**
     * A fingerprint at a symbolic location from MAC, mean, deviation triples.
     */
    public static Fingerprint fingerprint(String location, Object... macMeanDeviation) {
        Map<String, Double> averages = new HashMap<String, Double>();
        Map<String, Double> deviations = new HashMap<String, Double>();
        // Arguments are read in steps of three: a MAC string, a mean and a deviation. Integer or
        // Double both work through Number.doubleValue. A count not divisible by three throws
        // ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
        for (int i = 0; i < macMeanDeviation.length; i += 3) {
            String mac = (String) macMeanDeviation[i];
            averages.put(mac, ((Number) macMeanDeviation[i + 1]).doubleValue());
            deviations.put(mac, ((Number) macMeanDeviation[i + 2]).doubleValue());
        }
        // Every test fingerprint sits at x, y, z of 0, so only the symbolic name tells them apart.
        return new Fingerprint(new Coordinates(0, 0, 0, location), averages, deviations);
    }

    public static Map<String, Fingerprint> bySymbolic(Iterable<Fingerprint> fingerprints) {
        Map<String, Fingerprint> result = new HashMap<String, Fingerprint>();
        for (Fingerprint fingerprint : fingerprints) {
            // A later fingerprint with the same symbolic name replaces the earlier one.
            result.put(fingerprint.getCoordinates().getSymbolic(), fingerprint);
        }
        return result;
    }

    public static Map<String, List<Integer>> readingsByMac(Iterable<AccessPoint> accessPoints) {
        Map<String, List<Integer>> result = new HashMap<String, List<Integer>>();
        for (AccessPoint accessPoint : accessPoints) {
            // A later access point with the same MAC replaces the earlier one's readings.
            result.put(accessPoint.getMAC(), accessPoint.getSignalStrengths());
        }
        return result;
    }
}
