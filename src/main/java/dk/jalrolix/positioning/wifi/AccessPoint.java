package dk.jalrolix.positioning.wifi;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the MAC address of one access point and the signal strengths sampled from it, in the order
 * they were added.
 */
public class AccessPoint implements Serializable {
    private static final long serialVersionUID = 1546667609693283646L;
    private final String mac;
    private final LinkedList<Integer> signalStrengths = new LinkedList<Integer>();

    /**
     * Leaves the MAC null.
     */
    protected AccessPoint() {
        this(null);
    }

    public AccessPoint(String mac) {
        this.mac = mac;
    }

    /**
     * Returns the raw sampled signal strengths.
     * 
     * @return Raw sampled signal strengths.
     */
    public List<Integer> getSignalStrengths() {
        // Returns the internal list itself, so a caller's changes show up here and in any
        // algorithm that reads these samples.
        return signalStrengths;
    }

    /**
     * Returns the MAC address of this accesspoint.
     * 
     * @return The MAC address of this accesspoint.
     */
    public String getMAC() {
        return mac;
    }

    /**
     * Add a signal strength sample.
     * 
     * @param signalStrength Signal strength in dBm
     */
    public void addSignalStrength(int signalStrength) {
        signalStrengths.add(signalStrength);
    }
}
