/*
 * Stored reference reading for one location: per-MAC mean signal strength and standard deviation
 * tied to Coordinates. The constructors copy the given maps and turn null into an empty map, so
 * later changes to the caller's maps do not reach the fingerprint, though the getters hand out the
 * held maps themselves. Identity is the UUID alone: the three-argument constructor draws a random
 * one, so two fingerprints built from identical data are unequal.
 */
package dk.jalrolix.positioning.wifi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Fingerprint implements Serializable {
    private static final long serialVersionUID = 1252125855980344609L;
    private final Coordinates coordinates;
    private final Map<String, Double> averageSignalStrengths;
    private final Map<String, Double> standardDeviations;
    private final UUID id;

    protected Fingerprint() {
        this(null, null, null);
    }

    public Fingerprint(Coordinates coordinates, Map<String, Double> averageSignalStrengths, Map<String, Double> standardDeviations) {
        this(UUID.randomUUID(), coordinates, averageSignalStrengths, standardDeviations);
    }

    public Fingerprint(UUID id, Coordinates coordinates, Map<String, Double> averageSignalStrengths,
            Map<String, Double> standardDeviations) {
        this.id = id;
        this.coordinates = coordinates;
        // Keys are MAC strings; a null argument becomes an empty map rather than null, so lookups
        // on these maps need no null check.
        this.averageSignalStrengths = averageSignalStrengths == null ? new HashMap<String, Double>() : new HashMap<String, Double>(averageSignalStrengths);
        this.standardDeviations = standardDeviations == null ? new HashMap<String, Double>() : new HashMap<String, Double>(standardDeviations);
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public Map<String, Double> getAverageSignalStrengths() {
        return averageSignalStrengths;
    }

    public Map<String, Double> getStandardDeviations() {
        return standardDeviations;
    }

    public UUID getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.format("%s %s %s", coordinates, averageSignalStrengths, standardDeviations);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Fingerprint) {
            final Fingerprint b = (Fingerprint) obj;
            // Only the id is compared; coordinates and readings are ignored.
            return id.equals(b.id);
        } else {
            return false;
        }
    }
}
