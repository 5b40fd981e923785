package dk.jalrolix.positioning.wifi;

/**
 * Receives raw readings one sample per call, keyed by MAC address.
 */
public interface SampleBuilder {

    /**
     * Record a signal strength for specified MAC address
     * 
     * @param mac
     *            MAC address associated with the signal strength
     * @param signalStrength
     *            Signal strength in dBm
     */
    public void addSample(String mac, int signalStrength);

    /**
     * Record a sample for specified MAC address without a measured signal strength.
     * 
     * @param mac
     *            MAC address associated with the sample
     */
    public void addSample(String mac);
}
