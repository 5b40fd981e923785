/*
 * Immutable location value that pairs x, y, z with an optional symbolic label, and serves as the
 * map key for locations. Equality compares the three doubles exactly plus the label, and the hash
 * is taken from the text form, so equal values hash alike.
 */
package dk.jalrolix.positioning.wifi;

import java.io.Serializable;

public class Coordinates implements Serializable {
    private static final long serialVersionUID = -7048262305382663881L;
    /**
     * Shared origin with no label, used as the fallback location when no estimate exists.
     */
    public static final Coordinates EMPTY = new Coordinates();
    private final double x, y, z;
    private final String symbolic;

    protected Coordinates() {
        this(0, 0, 0);
    }

    public Coordinates(double x, double y) {
    	this(x, y, 0, null);
    }
    
    public Coordinates(double x, double y, double z) {
        this(x, y, z, null);
    }

    public Coordinates(double x, double y, double z, String symbolic) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.symbolic = symbolic;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public String getSymbolic() {
    	return this.symbolic;
    }
    
    @Override
    public String toString() {
        if (symbolic != null) {
        	// A label at the origin prints as just "[label]", e.g. [kitchen]; any nonzero axis
        	// puts the numbers in front.
        	if (x == 0 && y == 0 && z == 0)
        		return "[" + symbolic + "]";
        	else
        		return String.format("(%f,%f,%f)[%s]", x, y, z, symbolic);
        } else
        	return String.format("(%f,%f,%f)", x, y, z);
    }

    @Override
    public int hashCode() {
        // %f keeps six decimals, so equal coordinates give equal strings and thus equal hashes.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Coordinates) {
            final Coordinates b = (Coordinates) obj;
            
            if (symbolic != null)
            	return x == b.x && y == b.y && z == b.z && symbolic.equals(b.symbolic);
            else
            	return x == b.x && y == b.y && z == b.z && b.symbolic == null;
        } else
            return super.equals(obj);
    }
}
