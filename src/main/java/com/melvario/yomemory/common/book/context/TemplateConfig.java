/*
 * Holds Gson-mapped template settings read from a same_frame object. hasSameData and isIncluded
 * compare its Time and Bound entries with fixed strings through ObjectUtils.equalsLoosely, passing
 * null when the map is absent.
 */
package com.melvario.yomemory.common.book.context;

import com.google.gson.annotations.SerializedName;

import org.melvario.util.ObjectUtils;

import java.io.Serializable;
import java.util.HashMap;

public class TemplateConfig implements Serializable {

    @SerializedName("same_frame")
    HashMap<String, String> sameFrame;


    public boolean hasSameData() {
        return ObjectUtils.equalsLoosely("same_data", this.sameFrame == null ? null : this.sameFrame.get("Time"));
    }

    public boolean isIncluded() {
        return ObjectUtils.equalsLoosely("include", this.sameFrame == null ? null : this.sameFrame.get("Bound"));
    }

}
