/*
 * Serializable type descriptor that also supplies a guide string.
 */
package com.melvario.yomemory.common.rating;

import org.melvario.model.TypeDescriptor;

import java.io.Serializable;

public interface Ratable extends Serializable, TypeDescriptor {

    String getGuide();
}
