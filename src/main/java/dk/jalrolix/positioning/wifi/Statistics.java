package dk.jalrolix.positioning.wifi;

import java.util.List;

/**
 * Mean and standard deviation of signal strength readings.
 */
public class Statistics {

    private Statistics() {
    }

    /**
     * Returns the mean of the readings.
     * 
     * @param values Signal strengths in dBm
     * @return The mean
     */
    public static double avg(List<Integer> values) {
        double sum = 0d;
        for (Integer value : values) {
            sum += value;
        }
        return sum / values.size();
    }

    /**
     * Returns the standard deviation of the readings around their mean, divided by their count, so
     * a single reading gives 0.
     * 
     * @param values Signal strengths in dBm
     * @return The standard deviation
     */
    public static double stdDev(List<Integer> values) {
        double avg = avg(values);
        double sum = 0d;
        for (Integer value : values) {
            sum += (value - avg) * (value - avg);
        }
        return Math.sqrt(sum / values.size());
    }
}
