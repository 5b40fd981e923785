package dk.jalrolix.positioning.wifi;

import java.util.Collection;

/**
 * Scores calibrated fingerprints against online access-point samples and gives a distribution over
 * the fingerprints' coordinates.
 */
public interface FingerprintAlgorithm {

    /**
     * Calculate a probability distribution over a set of fingerprint.
     * 
     * @param accessPoints 
     * @param fingerprints 
     * @return Probability distribution over locations
     * 
     * @see ProbabilityDistribution
     */
    public ProbabilityDistribution calculateProbabilityDistribution(Collection<AccessPoint> accessPoints, Collection<Fingerprint> fingerprints);

    /**
     * Calculate the best estimated position for a set of fingerprints.
     * 
     * @param accessPoints
     * @param fingerprints
     * @return Best position estimate
     * 
     * @see Fingerprint
     * @see PositionEstimate
     */
    public PositionEstimate calculatePositionEstimate(Collection<AccessPoint> accessPoints, Collection<Fingerprint> fingerprints);

}
