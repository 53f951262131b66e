/*
 * Subclass of BasicActivity that adds no members of its own.
 */
package com.melvario.yomemory.common.app;

@SuppressWarnings("unused")
public class BasicRotatableActivity extends BasicActivity {
}
