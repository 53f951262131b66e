/*
 * Declares a non-null type string, a long sequence, and optional owner lookup.
 */
package org.melvario.model;

import android.support.annotation.NonNull;

/**
 * 物件接口.
 *
 */
public interface Entity {

	@NonNull
	String getType();

	long getSequence();

	Long DEFAULT_ID = 0l;

	/**
	 * Entity Ownership
	 */
	interface HasOwner {

		Entity getOwner();
	}
}
