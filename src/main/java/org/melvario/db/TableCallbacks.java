/*
 * Groups callback types used for table work. TableRef wraps one non-null mutable object holder,
 * and Filter can test either an object holder or a type descriptor. ResultCallback is handed a
 * ProgressTracker with string keys and string values.
 */
package org.melvario.db;

import android.support.annotation.NonNull;

import org.melvario.model.MutableObject;
import org.melvario.model.TypeDescriptor;
import org.melvario.util.ProgressTracker;

public interface TableCallbacks {

    public static class TableRef {

        @NonNull
        private final MutableObject.MutableObjectHolder value;

        public TableRef(@NonNull MutableObject.MutableObjectHolder value) {
            this.value = value;
        }

        @NonNull
        public MutableObject.MutableObjectHolder getValue() {
            return value;
        }
    }

    public interface Filter {

        boolean accepts(@NonNull MutableObject.MutableObjectHolder ref);

        boolean accepts(@NonNull TypeDescriptor type);
    }

    /**
     * result callback
     */
    public interface ResultCallback {

        void onResult(@NonNull ProgressTracker<String, String> progress);
    }
}
