package dk.jalrolix.positioning.wifi;

/**
 * Immutable pairing of coordinates with a probability and a distance.
 */
public final class PositionEstimate {
    /**
     * Probability prints with six decimals and distance with four.
     */
    private static final String TO_STRING_FORMAT = "%s prob: %f distance: %.4f";
    private final Coordinates coordinates;
    private final double probability, distance;

    public PositionEstimate(Coordinates coordinates, double probability) {
        // Distance defaults to 0; ProbabilityDistribution builds every estimate this way.
        this(coordinates, probability, 0);
    }

    public PositionEstimate(Coordinates coordinates, double probability, double distance) {
        this.coordinates = coordinates;
        this.probability = probability;
        this.distance = distance;
    }

    /**
     * Returns the coordinates of this PositionEstimate
     * 
     * @return The coordinates of this PositionEstimate
     * 
     * @see Coordinates
     */
    public Coordinates getCoordinates() {
        return coordinates;
    }

    /**
     * Returns the probability of this PositionEstimate
     * 
     * @return The probability of this PositionEstimate
     */
    public double getProbability() {
        return probability;
    }

    /**
     * Returns the distance of this PositionEstimate.
     * 
     * @return The distance of this PositionEstimate
     */
    public double getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return String.format(TO_STRING_FORMAT, coordinates, probability, distance);
    }
}
