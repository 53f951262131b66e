/*
 * Declares saving serializable data while reporting through a progress tracker.
 */
package org.melvario.cache;

import java.io.Serializable;

import org.melvario.util.ProgressTracker;

public interface Saver<T extends Serializable> {

	void save(T data, ProgressTracker<T, String> tracker);
}
