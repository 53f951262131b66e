/*
 * Pair with final fields: a ValueType and an untyped value, neither checked for null.
 */
package org.melvario.ui.render;

import org.melvario.model.ValueType;

public class ValuePair {
	
	final ValueType first;
	final Object second;
	
	public ValuePair(ValueType first, Object second) {
		this.first = first;
		this.second = second;
	}

	public ValueType getFirst() {
		return first;
	}
	
	public Object getSecond() {
		return second;
	}
	
}
