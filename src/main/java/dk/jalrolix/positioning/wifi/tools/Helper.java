/*
 * Ties together the positioning workflow: collecting live RSSI readings into access points,
 * pooling access points into fingerprints, and handing position estimation to a supplied
 * FingerprintAlgorithm. startSample gives out a builder that callers feed with readings, and
 * stopSample drains it into a set of AccessPoints. startBuildingFingerprint and createFingerprint
 * turn such sets into a Fingerprint holding per-MAC averages and standard deviations. stopSample
 * and createFingerprint only work with builders this class created, because they cast to the
 * private implementations. calculateDistance reuses the same fingerprint building to compare a
 * sample with stored fingerprints at given coordinates, and
 * calculateProbabilityDistributionWithDistance attaches that value to each estimate.
 */
package dk.jalrolix.positioning.wifi.tools;

import dk.jalrolix.positioning.wifi.AccessPoint;
import dk.jalrolix.positioning.wifi.Coordinates;
import dk.jalrolix.positioning.wifi.Fingerprint;
import dk.jalrolix.positioning.wifi.FingerprintAlgorithm;
import dk.jalrolix.positioning.wifi.FingerprintBuilder;
import dk.jalrolix.positioning.wifi.PositionEstimate;
import dk.jalrolix.positioning.wifi.ProbabilityDistribution;
import dk.jalrolix.positioning.wifi.SampleBuilder;
import dk.jalrolix.positioning.wifi.Statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper {
    private static final Logger log = Logger.getLogger(Helper.class.getName());

    /**
     * Pools readings from several access points that share a MAC into one list of its own, so each
     * MAC gets a single average and standard deviation and the access points stay unchanged.
     */
    private static class InternalFingerprintBuilder implements FingerprintBuilder {
        /**
         * Maps each MAC to every signal strength seen for it across all added access points; each
         * list starts as a new LinkedList copied from the first access point's readings.
         */
        private final Map<String, List<Integer>> samples = new HashMap<String, List<Integer>>();

        public void addAccessPoint(AccessPoint ap) {
            log.fine("Adding access point " + ap);
            if (!samples.containsKey(ap.getMAC())) {
                samples.put(ap.getMAC(), new LinkedList<Integer>(ap.getSignalStrengths()));
            } else {
                samples.get(ap.getMAC()).addAll(ap.getSignalStrengths());
            }
        }

        /**
         * Reads the current pool without clearing it, so both maps are keyed by the same MACs, and
         * an empty builder gives empty maps.
         */
        public Fingerprint buildFingerprint(UUID id, Coordinates coordinates) {

            Map<String, Double> averageSignalStrengths = new HashMap<String, Double>();
            Map<String, Double> standardDeviations = new HashMap<String, Double>();

            for (Map.Entry<String, List<Integer>> sample : samples.entrySet()) {
                averageSignalStrengths.put(sample.getKey(),
                        Statistics.avg(sample.getValue()));
                standardDeviations.put(sample.getKey(),
                        Statistics.stdDev(sample.getValue()));
            }

            return new Fingerprint(id, coordinates, averageSignalStrengths,
                    standardDeviations);
        }
    }

    private static class InternalSampleBuilder implements SampleBuilder {

        private final Logger log = Logger.getLogger(InternalSampleBuilder.class
                .getName());
        /**
         * Matches a whole line: any prefix, then id= and a colon-separated six-byte client MAC
         * followed by ';', then zero or more MAC=value parts; group 4 is what addSample splits
         * into readings.
         */
        private final Pattern ANDROID_PATTERN = Pattern
                .compile("^.*(id=([0-9a-fA-F][0-9a-fA-F]:){5}([0-9a-fA-F][0-9a-fA-F]));"
                        + "(([0-9a-fA-F][0-9a-fA-F]:){5}([0-9a-fA-F][0-9a-fA-F])=.+;?)*$");
        /**
         * Keyed by MAC; the map itself is the lock for every access, including the lock stopSample
         * takes in the outer class.
         */
        Map<String, AccessPoint> samples = new HashMap<String, AccessPoint>();

        public void addSample(String mac, int rssi) {
            AccessPoint ap;
            // Only the get-or-create step runs under the lock; the reading is appended to the
            // AccessPoint after the lock is released.
            synchronized (samples) {
                if (!samples.containsKey(mac)) {
                    ap = new AccessPoint(mac);
                    samples.put(mac, ap);
                } else {
                    ap = samples.get(mac);
                }
            }
            ap.addSignalStrength(rssi);
        }

        /**
         * Returns a new set holding the same AccessPoint objects, so a later reset leaves the
         * returned points and their readings intact.
         */
        public Set<AccessPoint> createSample() {
            Set<AccessPoint> result = new HashSet<AccessPoint>();

            synchronized (samples) {
                result.addAll(samples.values());
            }

            return result;
        }

        public void reset() {
            synchronized (samples) {
                samples.clear();
            }
        }

        /*
         * Expected form: ...id=<client MAC>;<AP MAC>=<rssi>[,...];... where
         * only the first value after each access point MAC is used as its
         * signal strength.
         */
        public void addSample(String sample) {
            Matcher m = ANDROID_PATTERN.matcher(sample);
            if (m.matches() && m.groupCount() == 6) {
                // Group 1 has the form id=<MAC>, and the part after '=' is the client id, which is
                // only logged.
                String id = m.group(1).split("=")[1];
                String[] samples = m.group(4).split(";");
                log.fine("Processing sample for client " + id + " "
                        + Arrays.toString(samples));
                for (String currentSample : samples) {
                    // Example: 11:22:33:44:55:66=-60,-58 splits into MAC 11:22:33:44:55:66 and
                    // -60,-58, giving RSSI -60. A part with no '=' or with a non-integer first
                    // value is logged and skipped, and the other readings are still added.
                    String[] tokens = currentSample.split("=");
                    String accessPoint = tokens[0];
                    try {
                        String[] measurements = tokens[1].split(",");
                        int rssi = Integer.parseInt(measurements[0]);
                        addSample(accessPoint, rssi);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        log.warning("Sample is not parsable " + currentSample);
                    }
                }
            } else {
                log.warning("Sample is not parsable " + sample);
            }
        }
    }

    public static PositionEstimate calculatePositionEstimate(
            Collection<AccessPoint> samples,
            Collection<Fingerprint> fingerprints,
            FingerprintAlgorithm fingerprintAlgorithm) {
        return fingerprintAlgorithm.calculatePositionEstimate(samples,
                fingerprints);
    }

    public static ProbabilityDistribution calculateProbabilityDistribution(
            Collection<AccessPoint> samples,
            Collection<Fingerprint> fingerprints,
            FingerprintAlgorithm fingerprintAlgorithm) {
        return fingerprintAlgorithm.calculateProbabilityDistribution(samples,
                fingerprints);
    }

    /**
     * Runs the algorithm, then rebuilds every estimate, including the best guess, with the signal
     * distance from calculateDistance at that estimate's coordinates; coordinates and
     * probabilities stay as they were.
     */
    public static ProbabilityDistribution calculateProbabilityDistributionWithDistance(
            Collection<AccessPoint> samples,
            Collection<Fingerprint> fingerprints,
            FingerprintAlgorithm fingerprintAlgorithm) {
        ProbabilityDistribution result = fingerprintAlgorithm
                .calculateProbabilityDistribution(samples, fingerprints);

        result = addDistances(samples, fingerprints, result);

        return result;
    }

    public static SampleBuilder startSample() {
        return new InternalSampleBuilder();
    }

    /**
     * Builders not created by startSample give an empty set instead of an error.
     */
    public static Set<AccessPoint> stopSample(SampleBuilder s) {
        if (s instanceof InternalSampleBuilder) {
            InternalSampleBuilder sb = (InternalSampleBuilder) s;

            Set<AccessPoint> sample;

            // The map's lock, which addSample takes, so no reading lands between snapshot and reset.
            synchronized (sb.samples) {
                sample = sb.createSample();
                sb.reset();
            }
            return sample;
        } else {
            return new HashSet<AccessPoint>();
        }
    }

    public static FingerprintBuilder startBuildingFingerprint() {
        return new InternalFingerprintBuilder();
    }

    public static Fingerprint createFingerprint(Coordinates coordinates,
            FingerprintBuilder fb) {
        // A new random id is drawn on each call.
        return createFingerprint(UUID.randomUUID(), coordinates, fb);

    }

    public static Fingerprint createFingerprint(UUID id,
            Coordinates coordinates, FingerprintBuilder fb) {
        Fingerprint result = null;
        // Any other FingerprintBuilder implementation makes this return null.
        if (fb instanceof InternalFingerprintBuilder) {
            InternalFingerprintBuilder builder = (InternalFingerprintBuilder) fb;
            result = builder.buildFingerprint(id, coordinates);
        }
        return result;
    }

    private static ProbabilityDistribution addDistances(
            Collection<AccessPoint> samples,
            Collection<Fingerprint> fingerprints, ProbabilityDistribution result) {
        PositionEstimate newBestGuess = addDistance(samples, fingerprints,
                result.getBestGuess());
        // Keeps the order of the original distribution.
        ArrayList<PositionEstimate> newDistribution = new ArrayList<PositionEstimate>(
                result.getDistribution().size());
        for (PositionEstimate positionEstimate : result.getDistribution()) {
            newDistribution.add(addDistance(samples, fingerprints,
                    positionEstimate));
        }
        return new ProbabilityDistribution(newDistribution, newBestGuess);
    }

    private static PositionEstimate addDistance(
            Collection<AccessPoint> samples,
            Collection<Fingerprint> fingerprints,
            PositionEstimate positionEstimate) {
        return new PositionEstimate(positionEstimate.getCoordinates(),
                positionEstimate.getProbability(), calculateDistance(samples,
                        fingerprints, positionEstimate.getCoordinates()));
    }

    /**
     * Returns Double.MAX_VALUE when no stored fingerprint has exactly these coordinates or none of
     * them shares a MAC with the sample.
     */
    public static double calculateDistance(Collection<AccessPoint> samples,
            Collection<Fingerprint> fingerprints, Coordinates coordinates) {
        // The sample is pooled into a fingerprint first, so several access points with one MAC are
        // compared by their combined average.
        FingerprintBuilder fb = Helper.startBuildingFingerprint();
        for (AccessPoint ap : samples) {
            fb.addAccessPoint(ap);
        }

        Fingerprint fp = Helper.createFingerprint(coordinates, fb);
        double distance = Double.MAX_VALUE;

        Collection<Fingerprint> candidates = filter(fingerprints, coordinates);

        // For each candidate the distance is the mean absolute difference of average RSSI over
        // MACs present in both; MACs on only one side are ignored. Example: sample A=-60, B=-70
        // against stored A=-55, C=-80 matches only A and gives 5.
        for (Fingerprint fingerprint : candidates) {
            double currentDistance = 0d;
            int matchingAPs = 0;
            Map<String, Double> avgStrengths = fingerprint
                    .getAverageSignalStrengths();
            for (Map.Entry<String, Double> e : fp.getAverageSignalStrengths()
                    .entrySet()) {
                if (avgStrengths.containsKey(e.getKey())) {
                    matchingAPs++;
                    currentDistance += Math.abs(e.getValue()
                            - avgStrengths.get(e.getKey()));
                }
            }
            if (matchingAPs > 0) {
                // The closest candidate wins; a candidate with no shared MAC is skipped rather
                // than counted as zero.
                distance = Math.min(distance, currentDistance / matchingAPs);
            }
        }

        return distance;

    }

    private static Collection<Fingerprint> filter(
            Collection<Fingerprint> fingerprints, Coordinates coordinates) {
        LinkedList<Fingerprint> result = new LinkedList<Fingerprint>();
        for (Fingerprint fingerprint : fingerprints) {
            // Uses Coordinates.equals, so only fingerprints recorded at the same coordinates are
            // compared.
            if (coordinates.equals(fingerprint.getCoordinates())) {
                result.add(fingerprint);
            }
        }
        return result;
    }
}
