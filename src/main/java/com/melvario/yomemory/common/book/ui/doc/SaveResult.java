/*
 * Four fixed outcome constants with no extra state, compared by identity.
 */
package com.melvario.yomemory.common.book.ui.doc;

public enum SaveResult {SAME, SUCCESS, FAILED, CONFIRM}
