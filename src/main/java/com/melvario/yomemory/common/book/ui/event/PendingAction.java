/*
 * Pairs a mutable-object holder with a DocumentBook. Both are held in final fields set only at
 * construction, and getAction returns the holder passed in.
 */
package com.melvario.yomemory.common.book.ui.event;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.document.DocumentBook;

import org.melvario.model.MutableObject;

public class PendingAction {

    private final MutableObject.MutableObjectHolder action;
    private final DocumentBook options;

    public PendingAction(@NonNull MutableObject.MutableObjectHolder action,
            @NonNull DocumentBook options) {
        this.action = action;
        this.options = options;
    }

    public MutableObject.MutableObjectHolder getAction() {
        return action;
    }
}
