/*
 * Holds the tag and ability entries to display, each starting as an empty array. The getters
 * return fixed-size list views backed by those arrays, so a new config gives two empty lists.
 */
package com.melvario.yomemory.common.book.style;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class TagShowConfig implements Serializable {
    @NonNull
    private final TagItem[] tag;
    @NonNull
    private final TagItem[] ability;

    public TagShowConfig() {
        super();
        tag = new TagItem[0];
        ability = new TagItem[0];
    }

    @NonNull
    public List<TagItem> getTags() {
        return Arrays.<TagItem>asList(tag);
    }

    @NonNull
    public List<TagItem> getAbilities() {
        return Arrays.<TagItem>asList(ability);
    }
}
