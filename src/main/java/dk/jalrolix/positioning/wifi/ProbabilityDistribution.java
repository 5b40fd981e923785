/*
 * Turns raw per-location scores into a normalized list of PositionEstimates and picks the most
 * probable one, or wraps an already built list and best guess as given. The map constructor
 * divides each score by the normalization sum in one pass, tracking the maximum as it goes.
 */
package dk.jalrolix.positioning.wifi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * An immutable class holding a probability distribution over Coordinates and the best guess.
 * 
 */
public final class ProbabilityDistribution {
	private final PositionEstimate bestGuess;
	private final ArrayList<PositionEstimate> finalDistribution;
	
	public ProbabilityDistribution(Collection<PositionEstimate> probabilityDistribution, PositionEstimate bestGuess) {
		this.finalDistribution = new ArrayList<PositionEstimate>(probabilityDistribution);
		this.bestGuess = bestGuess;
	}
	
	public ProbabilityDistribution(Map<Coordinates, Double> probabilityDistribution, double normalization) {       
		probabilityDistribution = probabilityDistribution != null ? probabilityDistribution : new HashMap<Coordinates, Double>();
		// The given map is overwritten in place with normalized values; replacing values of
		// existing keys during iteration is allowed.
		finalDistribution = new ArrayList<PositionEstimate>(probabilityDistribution.size());
		
        double highestProbability = Double.NaN;
        Coordinates coordinateWithHighestProbability = Coordinates.EMPTY;
        
        for (Map.Entry<Coordinates, Double> e : probabilityDistribution.entrySet()) {
            Coordinates coordinate = e.getKey();
            double normalizedProbability =  e.getValue() / normalization;
            probabilityDistribution.put(coordinate, normalizedProbability);
            
            // The NaN start makes the first entry win; strict > then keeps the earliest of tied
            // entries in map iteration order.
            if (normalizedProbability > highestProbability || Double.isNaN(highestProbability)) {
                highestProbability = normalizedProbability;
                coordinateWithHighestProbability = coordinate;
            }
            
            finalDistribution.add(new PositionEstimate(coordinate, normalizedProbability));
        }
        
        // With no locations the best guess is the labelless origin with probability 0.
        if (probabilityDistribution.size() > 0)
            this.bestGuess = new PositionEstimate(coordinateWithHighestProbability, highestProbability);
        else
        	this.bestGuess = new PositionEstimate(Coordinates.EMPTY, 0d);
	}
	
	public Collection<PositionEstimate> getDistribution() {
		return new ArrayList<PositionEstimate>(finalDistribution);
	}
	
	public PositionEstimate getBestGuess() {
		return bestGuess;
	}
}
