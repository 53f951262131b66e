/*
 * Lets an object write its state to a Bundle and read it back.
 */
package org.melvario.ui;

import android.os.Bundle;

public interface StateHandler {
    void saveState(Bundle outState);

    void restoreState(Bundle savedState);
}
