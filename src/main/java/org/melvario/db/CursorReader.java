/*
 * Turns the rows of a Cursor into a result of type D: fill resets the reader, resolves each table
 * column's index once, then hands every row to readRow; ListReader collects one item per row.
 */
package org.melvario.db;

import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CursorReader<D> {

    protected final TableDefinition table;

    public CursorReader(@NonNull final TableDefinition table) {
        this.table = table;
    }

    @NonNull
    public <TBL extends TableDefinition> TBL getTable() {
        return (TBL) this.table;
    }

    public CursorReader<D> fill(@NonNull final Cursor cursor) {
        reset();
        // Nothing is read from an empty cursor, so the result stays as reset left it.
        if (0 >= cursor.getCount()) {
            return this;
        }
        boolean getIndex = false;
        final Map<ColumnDef, Integer> indexed = new HashMap<>();
        // Reading starts from the cursor's current position, and fill leaves the cursor open for
        // the caller to close.
        while (cursor.moveToNext()) {
            if (!getIndex) {
                for (final ColumnDef def : this.table.getColumns()) {
                    // A column missing from the cursor maps to -1; SqlUtils.readValue then falls
                    // back to its default value for that column.
                    final int index = cursor.getColumnIndex(def.name);
                    indexed.put(def, index);
                }
                getIndex = true;
            }
            readRow(indexed, cursor);
        }
        return this;
    }

    public abstract CursorReader<D> reset();

    public abstract boolean readRow(@NonNull Map<ColumnDef, Integer> indexed, @NonNull Cursor cursor);

    @NonNull
    public abstract D getResult();

    public abstract static class ListReader<T> extends CursorReader<List<T>> {

        private final List<T> items = new ArrayList<>();

        @Override
        public CursorReader<List<T>> reset() {
            return clearItems();
        }

        @Override
        @NonNull
        public List<T> getResult() {
            return getItems();
        }

        protected ListReader(@NonNull final TableDefinition table) {
            super(table);
        }

        public CursorReader.ListReader<T> clearItems() {
            this.items.clear();
            return this;
        }

        @NonNull
        public List<T> getItems() {
            // Returns a copy, so a later fill or reset does not change lists already handed out.
            return new ArrayList<>(this.items);
        }

        @Override
        public boolean readRow(@NonNull final Map<ColumnDef, Integer> indexed, @NonNull final Cursor cursor) {
            this.items.add(readItem(indexed, cursor));
            // The return value is not checked by fill.
            return true;
        }

        protected abstract T readItem(@NonNull final Map<ColumnDef, Integer> indexed, @NonNull final Cursor cursor);
    }
}
