/*
 * Hands out an Activity to code that holds only this interface.
 */
package org.melvario.ui;

import android.app.Activity;

public interface ActivityProvider {

    Activity provideActivity();
}
