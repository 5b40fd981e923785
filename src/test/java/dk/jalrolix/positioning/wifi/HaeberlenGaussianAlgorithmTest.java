/*
 * Tests the Gaussian fingerprint matcher by giving it access points that each hold one reading,
 * together with small fingerprint lists built by TestFingerprints. It then checks which location
 * comes out best and that the returned probabilities add up to 1. The first test covers a
 * fingerprint whose deviation is zero and one that lacks a MAC the readings have. The second puts
 * two fingerprints at one symbolic location.
 */
package dk.jalrolix.positioning.wifi;

import static dk.jalrolix.positioning.wifi.TestFingerprints.fingerprint;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HaeberlenGaussianAlgorithmTest {

    /**
     * Builds an access point that holds a single signal strength, the form a live sample takes
     * here.
     */
    private static AccessPoint reading(String mac, int rssi) {
        AccessPoint ap = new AccessPoint(mac);
        ap.addSignalStrength(rssi);
        return ap;
    }

    /**
     * Adds up the probability of every estimate, so a test can check that the distribution is
     * normalised to 1 within 1e-9.
     */
    private static double sum(ProbabilityDistribution distribution) {
        double sum = 0d;
        for (PositionEstimate estimate : distribution.getDistribution()) {
            sum += estimate.getProbability();
        }
        return sum;
    }

    @Test
    public void choosesFingerprintNearestTheReadings() {
        // kitchen's deviation of zero (one reading) and hall's missing MAC B take their own branches.
        List<Fingerprint> fingerprints = Arrays.asList(
                fingerprint("kitchen", "A", -60, 0, "B", -70, 3),
                fingerprint("hall", "A", -75, 3));
        List<AccessPoint> readings = Arrays.asList(reading("A", -60), reading("B", -70));

        HaeberlenGaussianAlgorithm algorithm = new HaeberlenGaussianAlgorithm();
        ProbabilityDistribution distribution = algorithm.calculateProbabilityDistribution(readings, fingerprints);

        assertEquals("kitchen", distribution.getBestGuess().getCoordinates().getSymbolic());
        assertEquals(2, distribution.getDistribution().size());
        assertEquals(1d, sum(distribution), 1e-9);
        // The single-estimate call must agree with the best guess of the distribution.
        assertEquals("kitchen", algorithm.calculatePositionEstimate(readings, fingerprints).getCoordinates().getSymbolic());
    }

    @Test
    public void fingerprintsAtOneLocationAddUp() {
        List<Fingerprint> fingerprints = Arrays.asList(
                fingerprint("kitchen", "A", -60, 3),
                fingerprint("kitchen", "A", -62, 3),
                fingerprint("hall", "A", -75, 3));

        // The reading of -67 is 7 and 5 dBm from the two kitchen means and 8 dBm from the hall
        // mean.
        ProbabilityDistribution distribution = new HaeberlenGaussianAlgorithm()
                .calculateProbabilityDistribution(Arrays.asList(reading("A", -67)), fingerprints);

        assertEquals("kitchen", distribution.getBestGuess().getCoordinates().getSymbolic());
        assertEquals(1d, sum(distribution), 1e-9);
    }
}
