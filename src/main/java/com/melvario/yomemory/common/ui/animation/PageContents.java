package com.melvario.yomemory.common.ui.animation;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * contents in a page, it can be text or image
 */

public class PageContents {

    private List<PageContent> contents = new ArrayList<>();

    public PageContents(@NonNull Collection<PageContent> contents) {
        // The given collection is copied. getContents returns the internal list itself.
        this.contents.addAll(contents);
    }

    public List<PageContent> getContents() {
        return contents;
    }
}
