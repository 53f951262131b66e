/*
 * Declares four update policies, FORCE, AUTO, MANUAL and DISABLE, with no behavior attached.
 */
package com.melvario.yomemory.common.map;

public enum UpdatePolicy {
	FORCE, AUTO, MANUAL, DISABLE
}
