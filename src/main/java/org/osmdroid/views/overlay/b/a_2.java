package org.osmdroid.views.overlay.b;

import android.graphics.Canvas;

import org.osmdroid.views.overlay.milestones.MilestoneStep;

/**
 * Base helper class that rotates an item before drawing it into a Canvas.
 * <p>
 * The subclass is responsible for actually drawing the item onto the Canvas. Rotation is done by a fixed amount
 * and, optionally, by adding the angle of the item itself.
 * <p>
 * <i>Note that rotation is around the item's anchor point, and the Canvas is then translated to that point. If the
 * drawing does not look as expected it may be a matter of offsetting the drawing instructions in subclasses.</i>
 */
public abstract class a_2 {

    private boolean b;
    private double a;

    /**
     * @param a the fixed rotation angle, in degrees
     * @param b true to add the item's own orientation to the fixed angle
     */
    protected a_2(final double a, final boolean b) {
        this.a = a;
        this.b = b;
    }

    /**
     * Rotates the Canvas by the rotation angle and then invokes {@link #a(Canvas, Object)} to do the
     * actual drawing.
     *
     * @param canvas where to put the item drawing instructions
     * @param item   a holder instance to wrap the relevant data that needs to be rotated
     */
    public void a(final Canvas canvas, final MilestoneStep item) {
        // The fixed angle a always applies, and the item's own angle getOrientation() is added only
        // when b is set. Canvas.rotate takes degrees and pivots on item.getX(), item.getY().
        final double totalAngle = a + (b ? item.getOrientation() : 0);
        // save and restore must stay paired, or this item's rotation and translation would carry
        // over to every later drawing on the same Canvas.
        canvas.save();
        canvas.rotate((float) totalAngle, item.getX(), item.getY());
        // The translation comes after the rotation, so subclasses draw in the rotated frame with
        // the pivot at (0, 0).
        canvas.translate(item.getX(), item.getY());
        a(canvas, item.getObject());
        canvas.restore();
    }

    /**
     * Subclasses have to implement this method in a way to be actually responsible for the item drawing.
     *
     * @param canvas where to draw
     * @param item   the actual object to be drawn
     */
    protected abstract void a(final Canvas canvas, final Object item);
}
