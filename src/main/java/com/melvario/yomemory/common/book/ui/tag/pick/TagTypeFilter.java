/*
 * Decides which tag classes a picker accepts for one book. A null or empty class list lets every
 * class code pass; otherwise only codes in the set pass. TagPickModel builds it from the URI's
 * types parameter, and TagPickPage hands it to TagPickUtil for history queries.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

import org.melvario.util.CollectionUtils;

public class TagTypeFilter {
    private final long bookGid;
    @Nullable
    private final Set<String> acceptTypes;

    /**
     * Duplicate codes collapse into one set entry.
     */
    public TagTypeFilter(long bookGid, String... classes) {
        this.bookGid = bookGid;
        if (CollectionUtils.isEmpty(classes)) {
            acceptTypes = null;
        } else {
            acceptTypes = new HashSet<>();
            CollectionUtils.addArrayItems(acceptTypes, classes);
        }
    }

    public long getBookGid() {
        return bookGid;
    }

    @Nullable
    public Set<String> getAcceptTypes() {
        return acceptTypes;
    }

    /**
     * With types {a, b}, a and b pass and c does not.
     */
    public boolean accepts(@NonNull String clazzCode) {
        if (null == acceptTypes) {
            return true;
        }
        return acceptTypes.contains(clazzCode);
    }
}
