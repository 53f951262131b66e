/*
 * Holds the data for one attribute row: an optional title plus a payload whose fields are final
 * and set once in the constructor. The nested subclasses fix the payload type for each kind of
 * row, such as plain strings, type descriptors, mutable-object holders, booleans, string lists,
 * string maps, books and locations. ModelAttr and its descendants also keep the AttributeMeta the
 * row was built from, and by default take their title from its name. The two list-holding kinds
 * pass an empty string as their title.
 */
package com.melvario.yomemory.common.book.ui.attr.holder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.FileBookItem;

import java.util.LinkedHashMap;
import java.util.List;

import org.melvario.location.Position3D;
import org.melvario.model.AttributeMeta;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.model.TypeDescriptor;

public class AttrItem<D> {

    public static class StringAttr extends AttrItem<String> {

        public StringAttr(@NonNull String title, @NonNull String data) {
            super(title, data);
        }
    }

    public static class DataAttr<D extends TypeDescriptor> extends AttrItem<D> {

        public DataAttr(@NonNull String title, @NonNull D data) {
            super(title, data);
        }
    }

    public static class KeyAttr<D extends MutableObject.MutableObjectHolder> extends AttrItem<D> {

        public KeyAttr(@NonNull String title, @NonNull D data) {
            super(title, data);
        }
    }

    /**
     * Both title and data are passed as null here, so getTitle and getData return null for this
     * kind. Because the constructor is protected, only this package or subclasses can create one.
     */
    public static class EmptyAttr extends AttrItem<Position3D> {

        protected EmptyAttr() {
            super(null, null);
        }
    }

    /**
     * Adds the AttributeMeta that produced the row to the title and data kept by AttrItem.
     */
    public static class ModelAttr<D> extends AttrItem<D> {

        @NonNull
        final AttributeMeta source;

        /**
         * The title is taken from source.getName(), so a rename in the metadata changes the
         * displayed title.
         */
        public ModelAttr(@NonNull AttributeMeta source, @NonNull D data) {
            super(source.getName(), data);
            this.source = source;
        }

        /**
         * Use this form when the title must differ from the metadata name; the title may be null,
         * and source is still kept separately.
         */
        public ModelAttr(@Nullable String title, @NonNull AttributeMeta source, @NonNull D data) {
            super(title, data);
            this.source = source;
        }

        @NonNull
        public AttributeMeta getSource() {
            return this.source;
        }
    }

    public static abstract class AbstractAttr<D> extends ModelAttr<D> {

        protected AbstractAttr(@NonNull AttributeMeta source, @NonNull D data) {
            super(source, data);
        }
    }

    /**
     * The payload is a list of AbstractAttr rows, and the title is always the empty string.
     */
    public static abstract class ItemListAttr<D extends AbstractAttr> extends AttrItem<List<D>> {

        protected ItemListAttr(@NonNull List<D> data) {
            super("", data);
        }
    }

    /**
     * Like ItemListAttr, this passes an empty string as the title, but it holds BooleanAttr rows
     * directly.
     */
    public static class EmptyListAttr extends AttrItem<List<BooleanAttr>> {

        public EmptyListAttr(@NonNull List<BooleanAttr> data) {
            super("", data);
        }
    }

    public static class BooleanAttr extends ModelAttr<Boolean> {

        public BooleanAttr(@NonNull AttributeMeta source, @NonNull Boolean data) {
            super(source, data);
        }
    }

    public static class IntAttr extends ModelAttr<String> {

        /**
         * Starts at -1 and changes only through setPosition; nothing here reads it except
         * getPosition.
         */
        private int position = -1;

        public IntAttr(@NonNull AttributeMeta source, @NonNull String data) {
            super(source, data);
        }

        public int getPosition() {
            return this.position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    public static class ListAttr extends ModelAttr<List<String>> {

        public ListAttr(@NonNull AttributeMeta source, @NonNull List<String> data) {
            super(source, data);
        }
    }

    public static class MapAttr extends ModelAttr<LinkedHashMap<String, String>> {

        public MapAttr(@NonNull AttributeMeta source, @NonNull LinkedHashMap<String, String> data) {
            super(source, data);
        }
    }

    /**
     * KeyedAttr bounds its type to MutableObjectHolder, so FileBookItem must implement that
     * interface for this class to compile.
     */
    public static class BookAttr extends KeyedAttr<FileBookItem> {

        public BookAttr(@Nullable String title, @NonNull AttributeMeta source,
                @NonNull FileBookItem data) {
            super(title, source, data);
        }
    }

    public static class LocationAttr extends KeyedAttr<DynamicObject> {

        /**
         * Fixed at construction; only a getter is offered, so a change of state needs a new
         * LocationAttr.
         */
        private final boolean enabled;

        public LocationAttr(@Nullable String title, @NonNull AttributeMeta source,
                @NonNull DynamicObject data, boolean enabled) {
            super(title, source, data);
            this.enabled = enabled;
        }

        public boolean getEnabled() {
            return this.enabled;
        }
    }

    /**
     * Unlike KeyAttr, this also keeps the AttributeMeta source, and it accepts a separate title
     * that may be null.
     */
    public static class KeyedAttr<D extends MutableObject.MutableObjectHolder> extends ModelAttr<D> {

        public KeyedAttr(@Nullable String title, @NonNull AttributeMeta source, @NonNull D data) {
            super(title, source, data);
        }
    }

    @Nullable
    final String title;
    @NonNull
    final D      data;

    /**
     * The data is stored as given and is not copied, so later changes to a mutable payload show
     * through getData.
     */
    public AttrItem(@Nullable String title, @NonNull D data) {
        this.title = title;
        this.data = data;
    }

    @Nullable
    public String getTitle() {
        return this.title;
    }

    @NonNull
    public D getData() {
        return this.data;
    }
}
