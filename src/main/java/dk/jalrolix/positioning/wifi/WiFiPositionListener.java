package dk.jalrolix.positioning.wifi;

/**
 * One overload receives only the best estimate; the other receives the full distribution.
 */
public interface WiFiPositionListener {

	/**
	 * Updated whenever we have received a new position estimate.
	 * @param bestGuess Our current best guess
	 */
	public void positionUpdated(PositionEstimate bestGuess);


	/**
	 * Updated whenever we have received a new position estimate.
	 * @param probabilityDistribution Our current probability distribution
	 */
	public void positionUpdated(ProbabilityDistribution probabilityDistribution);
}
