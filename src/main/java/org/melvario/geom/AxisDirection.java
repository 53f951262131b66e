/*
 * Value object for the orientation of three axes packed into bit flags; the only constructor sets
 * flags to 0, and equals and hashCode compare and return those flags directly.
 */
package org.melvario.geom;

public class AxisDirection {

    private final int flags;

    public AxisDirection() {
        flags = 0;
    }

    /**
     * A clear bit means the named direction, so with flags set to 0 all three predicates return
     * true.
     */
    public boolean isLeftToRight() {
        return (flags & 0x1) == 0;
    }

    public boolean isBackToFront() {
        return (flags & 0x2) == 0;
    }

    public boolean isDownToUp() {
        return (flags & 0x4) == 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AxisDirection direction = (AxisDirection) obj;
        return flags == direction.flags;
    }

    @Override
    public int hashCode() {
        return flags;
    }

    @Override
    public String toString() {
        return "AxisDirection{" +
                "leftToRight=" + isLeftToRight() +
                ", backToFront=" + isBackToFront() +
                ", downToUp=" + isDownToUp() +
                '}';
    }
}
