/*
 * Scores each fingerprint by how well the online signal samples fit its per-MAC Gaussian, then
 * hands the summed scores to ProbabilityDistribution for normalizing. Each score starts at a
 * uniform prior and is multiplied by one discretized Gaussian probability per sample, or by the
 * small BETA floor when the fingerprint lacks the MAC or has NaN statistics. The position estimate
 * is the highest-scoring location of that distribution.
 */
package dk.jalrolix.positioning.wifi;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HaeberlenGaussianAlgorithm implements FingerprintAlgorithm {

	/**
	 * Floor probability that keeps a missing or mismatching reading from zeroing a whole product.
	 */
	private final static double BETA = Math.pow(10, -5);
	/**
	 * Signal range in dBm over which gaussianFit normalizes; negated it runs 0..102, giving 103
	 * one-unit bins.
	 */
	private static final int MIN_SIGNALSTRENGTH = -102;
    private static final int MAX_SIGNALSTRENGTH = 0;
	
	@Override
	public ProbabilityDistribution calculateProbabilityDistribution(Collection<AccessPoint> accessPoints, Collection<Fingerprint> fingerprints) {
		// Sum of all fingerprint scores, later the divisor that makes the distribution add up to
		// 1.
		double normalization = 0.0;
		// A MAC that appears twice among the access points keeps only the later sample list.
		Map<String, List<Integer>> onlineSamples = new HashMap<String, List<Integer>>();           
        for (AccessPoint accessPoint : accessPoints) {
            List<Integer> samples = accessPoint.getSignalStrengths();
            onlineSamples.put(accessPoint.getMAC(), samples);
        }
        
        Map<Coordinates, Double> probabilityDistribution = new HashMap<Coordinates, Double>();
        for (Fingerprint fingerprint : fingerprints) {
            // Coordinates are the key, so fingerprints at equal coordinates share one entry, which
            // sums their scores.
            probabilityDistribution.put(fingerprint.getCoordinates(), 0d);
        }
        for (Fingerprint fingerprint : fingerprints) {
            Coordinates coordinate = fingerprint.getCoordinates();
            Map<String, Double> fingerprintAverageSignalStrengths = fingerprint.getAverageSignalStrengths();
            Map<String, Double> fingerprintStandardDeviations = fingerprint.getStandardDeviations();
            
            double probability = 1d/fingerprints.size(); // P(l) = 1/n
            for (Map.Entry<String, List<Integer>> e : onlineSamples.entrySet()) {
                final String mac = e.getKey();
                
                if (fingerprintAverageSignalStrengths.containsKey(mac)) {
                    final List<Integer> samples = e.getValue();
                    for (Integer sample : samples) {
                        // Each sample multiplies in separately, so an AP with five samples
                        // contributes five factors; a MAC with an average must also have a
                        // standard-deviation entry, since both are unboxed here.
                        if (Double.isNaN(fingerprintAverageSignalStrengths.get(mac)) || Double.isNaN(fingerprintStandardDeviations.get(mac))) {
                            probability = probability * BETA;
                        } else {
                            // Values are negated to positive magnitudes, e.g. -70 dBm becomes 70,
                            // matching the positive bins gaussianFit sums over.
                            double conditionalProbability = gaussianFit(
                                    -1.0 * sample,
                                    -1.0 * fingerprintAverageSignalStrengths.get(mac),
                                    fingerprintStandardDeviations.get(mac));
                            probability = probability * conditionalProbability;
                        }
                    }
                } else {
                	// An unmatched AP costs one BETA factor, however many samples it has.
                	probability = probability * BETA;
                }
            }
            normalization += probability;
            probabilityDistribution.put(coordinate, probabilityDistribution.get(coordinate) + probability);
        }
                
		return new ProbabilityDistribution(probabilityDistribution, normalization);
	}

	@Override
	public PositionEstimate calculatePositionEstimate(Collection<AccessPoint> accessPoints, Collection<Fingerprint> fingerprints) {
		ProbabilityDistribution probabilityDistribution = calculateProbabilityDistribution(accessPoints, fingerprints);
		return probabilityDistribution.getBestGuess();
	}

	/**
	 * Probability mass of the one-unit bin around signalStrength, plus BETA, divided by the same
	 * quantity summed over all 103 bins. Example: sample 70, avg 65, stdDev 5 standardizes the bin
	 * edges to 0.9 and 1.1, about 0.048 before BETA and normalizing.
	 */
	private static double gaussianFit(double signalStrength, double avg, double stdDev) {
        double normalizer = 0.0;
        for (int i = MIN_SIGNALSTRENGTH; i <= MAX_SIGNALSTRENGTH; i++) {
            final double probability = approximationCumulativeDistributionFunction(-1.0 * i + 0.5, avg, stdDev)
                                     - approximationCumulativeDistributionFunction(-1.0 * i - 0.5, avg, stdDev)
                                     + BETA;

            normalizer += probability;
        }
        final double probability = approximationCumulativeDistributionFunction(signalStrength + 0.5, avg, stdDev)
                                 - approximationCumulativeDistributionFunction(signalStrength - 0.5, avg, stdDev)
                                 + BETA;

        return probability / normalizer;
    }
	
	/**
     * Polynomial approximation of the normal cumulative distribution function.
     * 
     * @param value
     * @param avg
     * @param stddev
     * @return
     */
    private static double approximationCumulativeDistributionFunction(double value, double avg, double stddev) {
        // Zero deviation collapses to a step, so only the bin containing avg gets mass 1 and every
        // other bin gets just BETA.
        if (stddev == 0) {
            if(value >= avg) return 1; else return 0;
        } else {
                double x = (value - avg) / stddev;

                double signedX = x;
                
                // Works on |x| and mirrors the result for negative x, using CDF(-x) = 1 - CDF(x).
                if (x < 0) {
                        x = -1.0 * x; 
                }

                double x_2 = x * x;
                double x_4 = x_2 * x_2;
                double x_6 = x_2 * x_4;

                double z = 2.49089
                                + 1.466003 * x_2
                                - 0.024393 * x_4
                                + 0.178257 * x_6;

                double t = (1.0d / (1.0d + 0.33267 * x));
                double t_2 = t * t;
                double t_3 = t_2 * t;

                // Calculate approximation
                double approx = 1.0d - (0.4361836*t + (-0.1201676)*t_2 + 0.937298 * t_3 ) / z;

                if (signedX < 0) {
                        return 1.0-approx;
                } else {
                        return approx;
                }
        }
    }
}
