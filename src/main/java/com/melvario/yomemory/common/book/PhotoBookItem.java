/*
 * A photo item in a book with the PHOTO object type. It always reports JPEG as its file type and
 * carries pixel width, pixel height and a location. It implements LocationSource by returning the
 * same ProviderLocation as both position and source, and toString renders the object as JSON with
 * Gson.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.location.LocationSource;
import org.melvario.location.Position3D;
import org.melvario.location.ProviderLocation;
import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;

public class PhotoBookItem extends BookFileItem implements LocationSource {

    public static final String FILE_PATH = "path";

    @NonNull
    private ProviderLocation location = ProviderLocation.NULL;

    /**
     * Width and height stay 0 until their setters are called.
     */
    private int width = 0;

    private int height = 0;

    public PhotoBookItem(long sequence, long book, long gid, long id) {
        super(ObjectType.PHOTO, sequence, book, gid, id);
    }

    public PhotoBookItem(long book) {
        // Uses the current author's sequence from AuthorSession, with a DEFAULT_ID gid and a
        // ZERO_ID id for a new photo.
        this(AuthorSession.getInstance().getAuthor().getSequence(), book, TypedItem.DEFAULT_ID,
                TimedKey.ZERO_ID
        );
    }

    @NonNull
    @Override
    public BookFileType getFileType() {
        // Always JPEG, whatever the suffix of the source file.
        return BookFileType.JPEG;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    @SuppressWarnings("SameParameterValue")
    public void setHeight(int height) {
        this.height = height;
    }

    @NonNull
    @Override
    public Position3D getPosition() {
        return location;
    }

    @NonNull
    @Override
    public ProviderLocation getSource() {
        return location;
    }

    @SuppressWarnings("SameParameterValue")
    public void setLocation(@NonNull ProviderLocation location) {
        this.location = location;
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public void setSourceFile(@NonNull String sourceFile) {
        super.setSourceFile(sourceFile);
    }

    @Override
    public String toString() {
        // Gson serializes this object's fields by reflection, including the location, width and
        // height.
        return new com.google.gson.Gson().toJson(PhotoBookItem.this);
    }
}
