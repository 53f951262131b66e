/*
 * A marker interface that joins Serializable and TypedItem for a given descriptor type and adds no
 * methods.
 */
package org.melvario.model;

import java.io.Serializable;

public interface Describable<Type extends TypeDescriptor> extends Serializable, TypedItem<Type> {
}
