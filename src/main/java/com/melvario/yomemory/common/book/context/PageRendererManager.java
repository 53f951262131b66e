/*
 * Answers per-template questions for a book by looking up a TemplateConfig by name in an optional
 * TemplateMap, which setTemplateMap can replace at any time. Both queries return false when no map
 * is set or no template has that name, so a missing map or name reads as a plain negative rather
 * than an error.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;

public class PageRendererManager extends BookHolder<BookAccessor> {

    private TemplateMap templateMap;

    protected PageRendererManager(@NonNull final BookAccessor book, @Nullable final TemplateMap templateMap) {
        super(book);
        this.templateMap = templateMap;
    }

    public void setTemplateMap(@Nullable final TemplateMap templateMap) {
        this.templateMap = templateMap;
    }

    @Override
    @NonNull
    public String getName() {
        return "PageRendererManager";
    }

    /**
     * True only when a template named sameTo exists and its same_frame map holds Time equal to
     * same_data, as tested by TemplateConfig.hasSameData.
     */
    public boolean hasSameTime(@NonNull final String sameTo) {
        if (this.templateMap == null) return false;
        TemplateConfig templateConfig = this.templateMap.getTemplate(sameTo);
        return templateConfig != null && templateConfig.hasSameData();
    }

    /**
     * True only when a template named sameTo exists and its same_frame map holds Bound equal to
     * include.
     */
    public boolean isIncluded(@NonNull final String sameTo) {
        if (this.templateMap == null) return false;
        TemplateConfig templateConfig = this.templateMap.getTemplate(sameTo);
        return templateConfig != null && templateConfig.isIncluded();
    }

}
