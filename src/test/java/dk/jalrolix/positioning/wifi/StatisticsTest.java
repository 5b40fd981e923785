/*
 * Checks the mean and the population deviation of -60 and -62: the mean is -61, and the squared
 * differences 1 + 1 = 2, divided by 2 and rooted, give 1; a single reading gives exactly 0.
 */
package dk.jalrolix.positioning.wifi;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StatisticsTest {

    @Test
    public void meanAndDeviationAroundIt() {
        assertEquals(-61d, Statistics.avg(Arrays.asList(-60, -62)), 1e-9);
        assertEquals(1d, Statistics.stdDev(Arrays.asList(-60, -62)), 1e-9);
    }

    @Test
    public void singleReadingHasZeroDeviation() {
        assertEquals(0d, Statistics.stdDev(Collections.singletonList(-70)), 0d);
    }
}
