/*
 * Holds one search request: a keyword and a book selection. The keyword is never null, because
 * every constructor and the setter turn null into "". The book selection starts empty or with the
 * given sequences. It is Serializable and compares by value on both fields.
 */
package com.melvario.yomemory.common.search;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.ui.filter.BookSelection;

import java.io.Serializable;
import java.util.Collection;

public class SearchCriteria implements Serializable {

    @NonNull
    private String keyword = "";
    @NonNull
    private final BookSelection bookFilter;

    public SearchCriteria() {
        this.bookFilter = new BookSelection();
    }

    public SearchCriteria(@Nullable String keyword, Collection<Long> bookSequences) {
        this.keyword = keyword == null ? "" : keyword;
        this.bookFilter = new BookSelection(bookSequences);
    }

    /**
     * A call that passes a single primitive long, as SearchHelper does, resolves here through
     * boxing, because a long cannot match the Collection overload.
     */
    public SearchCriteria(@Nullable String keyword, Long... bookSequences) {
        this.keyword = keyword == null ? "" : keyword;
        this.bookFilter = new BookSelection(bookSequences);
    }

    @NonNull
    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(@Nullable String keyword) {
        this.keyword = keyword == null ? "" : keyword;
    }

    @NonNull
    public BookSelection getBookFilter() {
        return bookFilter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchCriteria that = (SearchCriteria) o;

        if (!keyword.equals(that.keyword)) return false;
        return bookFilter.equals(that.bookFilter);

    }

    @Override
    public int hashCode() {
        // The hash covers the mutable keyword, so calling setKeyword on an instance already used
        // as a hash key changes where it would be found.
        int result = keyword.hashCode();
        result = 31 * result + bookFilter.hashCode();
        return result;
    }
}
