/*
 * Book-level settings read through Gson field names: home page, default page type and tag display
 * config. The tag display config is created empty on first access when it is missing, so callers
 * never receive null.
 */
package com.melvario.yomemory.common.book.style;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BookSettings implements Serializable {

    @SerializedName("book_home_page")
    @Nullable
    private String bookHomePage;

    @SerializedName("default_page_type")
    @Nullable
    private String defaultPageType;

    @SerializedName("tag_show_config")
    private TagShowConfig tagShowConfig = null;

    @Nullable
    public String getDefaultPageType() {
        return defaultPageType;
    }

    @NonNull
    public TagShowConfig getTagShowConfig() {
        // Created lazily and stored, so repeated calls return the same instance even when the JSON
        // had no tag_show_config.
        if (tagShowConfig == null) {
            tagShowConfig = new TagShowConfig();
        }
        return tagShowConfig;
    }

    @Nullable
    public String getBookHomePage() {
        return bookHomePage;
    }

    public void setBookHomePage(@Nullable String bookHomePage) {
        this.bookHomePage = bookHomePage;
    }
}
