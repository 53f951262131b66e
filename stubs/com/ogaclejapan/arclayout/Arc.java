package com.ogaclejapan.arclayout;

/**
 * Stand-in for the arc layout library's arc shapes (com.ogaclejapan.arclayout is not served by the
 * registry): where an {@link ArcLayout}'s arc starts and how far it sweeps, in degrees clockwise
 * from three o'clock. CENTER is the whole circle around the layout's centre, starting at the top.
 */
public enum Arc {
    CENTER(270, 360);

    final int startAngle;
    final int sweepAngle;

    Arc(int startAngle, int sweepAngle) {
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
    }
}
