/*
 * Label text and description returned by ObjectSelection.findLabel, exposed only through getters.
 */
package com.melvario.yomemory.common.database;

import android.support.annotation.NonNull;

public class ObjectLabel {
    private String label;

    private String description;

    private ObjectLabel() {
    }

    @NonNull
    public String getLabel() {
        return this.label;
    }

    @NonNull
    public String getDescription() {
        return this.description;
    }
}
