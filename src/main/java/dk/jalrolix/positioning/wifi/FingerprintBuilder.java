package dk.jalrolix.positioning.wifi;

/**
 * Receives access points one at a time, each carrying its own sampled signal strengths.
 */
public interface FingerprintBuilder {

    /**
     * Adds an access point with its sampled signal strengths.
     * 
     * @param ap
     */
    public void addAccessPoint(final AccessPoint ap);
}
