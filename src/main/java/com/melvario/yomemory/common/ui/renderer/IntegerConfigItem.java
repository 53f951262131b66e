/*
 * A Model.ChangeEvent whose old and new values are Integers, tagged with a name and an index; the
 * constructor only passes them on.
 */
package com.melvario.yomemory.common.ui.renderer;

import org.melvario.mvc.Model;

/**
 * Renderer config item
 *
 */
public class IntegerConfigItem extends Model.ChangeEvent<Integer> {

    public IntegerConfigItem(String name, int index, Integer oldValue, Integer newValue) {
        super(name, index, oldValue, newValue);
    }
}
