/*
 * Tracks a set of books keyed by sequence number together with which of those ids are selected.
 * Loading books with addBookList selects every loaded book if nothing was selected yet, so callers
 * that load first get an all-selected default. The selection is kept separately from the loaded
 * books, so it can name ids that have not been loaded. The mutators raise the changed flag only
 * when the contents actually differ, and resetChanged clears it. Equality and hashing use the
 * selected ids alone.
 */
package com.melvario.yomemory.common.book.ui.filter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melvario.util.CollectionUtils;

public class BookSelection {

    /**
     * Books keyed by getSequence(); when two books share a sequence, the first one added is kept.
     */
    @NonNull
    private Map<Long, EncryptedBook> booksById = new HashMap<>();

    /**
     * A LinkedHashSet, so ids iterate in the order they were first selected; ids here need not be
     * keys of booksById.
     */
    @NonNull
    private Set<Long> selectedIds = new LinkedHashSet<>();

    /**
     * Set by addBookList and by the selection mutators when something really changes; cleared only
     * by resetChanged.
     */
    private boolean changed = false;

    public BookSelection() {
    }

    public BookSelection(Long... ids) {
        CollectionUtils.addArrayItems(selectedIds, ids);
    }

    public BookSelection(@Nullable Collection<Long> selectedIds) {
        CollectionUtils.addCollectionItems(this.selectedIds, selectedIds);
    }

    /**
     * Two selections with the same selected ids are equal even if their loaded books differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BookSelection that = (BookSelection) o;
        return this.selectedIds.equals(that.selectedIds);
    }

    @Override
    public int hashCode() {
        return selectedIds.hashCode();
    }

    /**
     * Tests the loaded books, not the selection, so a selection built from ids alone still counts
     * as empty.
     */
    public boolean isEmpty() {
        return booksById.isEmpty();
    }

    public EncryptedBook getBook(long id) {
        return booksById.get(id);
    }

    @NonNull
    public Map<Long, EncryptedBook> getBooksById() {
        return booksById;
    }

    public boolean addBooks(@NonNull EncryptedBook... bookList) {
        return addBookList(Arrays.asList(bookList));
    }

    /**
     * Returns false with no change when CollectionUtils.sameElements reports that bookList matches
     * the current books. Otherwise it adds books with unseen sequences, and if the selection is
     * empty it selects every loaded id. Example: adding sequences 3 and 5 to an empty selection
     * selects {3,5}; adding 7 afterwards leaves the selection at {3,5}.
     */
    public boolean addBookList(@NonNull List<EncryptedBook> bookList) {
        if (CollectionUtils.sameElements(booksById.values(), bookList)) {
            return false;
        }
        changed = true;
        for (EncryptedBook book : bookList) {
            if (booksById.containsKey(book.getSequence())) {
                continue;
            }
            booksById.put(book.getSequence(), book);
        }
        if (selectedIds.isEmpty()) {
            selectedIds.addAll(booksById.keySet());
        }
        return true;
    }

    public Set<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * An id with no loaded book adds null to the result set.
     */
    public Set<EncryptedBook> getSelectedBooks() {
        final Set<EncryptedBook> set = new HashSet<>();
        for (Long aLong : selectedIds) {
            set.add(booksById.get(aLong));
        }
        return set;
    }

    /**
     * Replaces the whole selection; if the new ids match the old ones, the changed flag is left as
     * it was.
     */
    public void setSelectedIds(long... ids) {
        final Set<Long> newIds = new HashSet<>();

        for (long id : ids) {
            newIds.add(id);
        }

        if (CollectionUtils.sameElements(selectedIds, newIds)) {
            return;
        }

        changed = true;
        selectedIds.clear();
        selectedIds.addAll(newIds);
    }

    public boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    /**
     * Raises changed only when the id's membership flips.
     */
    public void setSelected(long id, boolean selected) {
        if (selectedIds.contains(id) != selected) {
            changed = true;
        }
        if (selected) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }
    }

    public void selectIds(long... ids) {
        for (long id : ids) {
            if (!selectedIds.contains(id)) {
                changed = true;
            }
            selectedIds.add(id);
        }
    }

    public void resetChanged() {
        this.changed = false;
    }

}
