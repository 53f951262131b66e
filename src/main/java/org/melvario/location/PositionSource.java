/*
 * Supplies a Position3D on demand, annotated as never returning null.
 */
package org.melvario.location;

import android.support.annotation.NonNull;

/**
 * @see Position3D
 */
public interface PositionSource {
    @NonNull
    Position3D getPosition();
}
