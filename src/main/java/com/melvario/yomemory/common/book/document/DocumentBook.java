package com.melvario.yomemory.common.book.document;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookFileItem;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.addon.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;
import org.melvario.util.CollectionUtils;

/**
 * Document book object.
 *
 */
public class DocumentBook extends BookFileItem {

    /**
     * Photos linked to this document book.
     */
    @NonNull
    private final List<PhotoBookItem> photos = new ArrayList<>();

    /**
     * Images linked to this document book.
     */
    @NonNull
    private final List<FileBookItem> images = new ArrayList<>();
    /**
     * Transient keeps these flags out of serialized state. They tell "never loaded" apart from
     * "loaded but empty", since the lists start empty either way.
     */
    private transient boolean photoInitialized = false;
    private transient boolean imageInitialized = false;

    /**
     * Constructor.
     *
     * @param id           book sequence
     * @param createdTime  time of created on client
     * @param modifiedTime time of modified on client
     * @param sourceFile   absolute local source file
     */
    public DocumentBook(long id, long createdTime, long modifiedTime,
            @NonNull String sourceFile) {
        // The owner is read from the current author session when the object is built, not passed
        // in.
        super(ObjectType.BOOK_DOCUMENT, AuthorSession.getInstance().getAuthor().getSequence(), id,
              createdTime, modifiedTime);
        setSourceFile(sourceFile);
    }

    public DocumentBook(long id) {
        // Builds a book from its id alone. The times come from key constants rather than a clock,
        // and the source path is empty.
        this(id, TimedKey.ZERO_ID.longValue(), TypedItem.DEFAULT_ID.longValue(), "");
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public BookFileType getFileType() {
        return BookFileType.DOC;
    }

    @Override
    public void setSourceFile(@NonNull String sourceFile) {
        super.setSourceFile(sourceFile);
    }

    /**
     * @return true once the photos of {@link #getPhotos()} have been set or added
     */
    public boolean isPhotoInitialized() {
        return photoInitialized;
    }

    /**
     * @return photo that link to this file book
     */
    @NonNull
    public List<PhotoBookItem> getPhotos() {
        // Returns the live final list, not a copy. Edits made through it do not set
        // photoInitialized.
        return photos;
    }

    /**
     * <p>link to photo items.</p>
     *
     * @param items photo items
     */
    public void setPhotos(@NonNull Collection<PhotoBookItem> items) {
        // The flag is set even for an empty collection, so an empty result still counts as loaded.
        photoInitialized = true;
        CollectionUtils.resetWith(photos, items);
    }

    /**
     * add photo details to this file book
     *
     * @param details photo details object
     */
    public void addPhotos(@NonNull PhotoBookItem... details) {
        photoInitialized = true;
        CollectionUtils.addArrayItems(photos, details);
    }

    /**
     * add photo details to this file book
     *
     * @param details photo details object
     */
    public void addPhotos(@NonNull Collection<PhotoBookItem> details) {
        photoInitialized = true;
        CollectionUtils.addCollectionItems(photos, details);
    }

    /**
     * @return true once the images of {@link #getImages()} have been set or added
     */
    public boolean isImageInitialized() {
        return imageInitialized;
    }

    /**
     * @return images that link to this file book
     */
    @NonNull
    public List<FileBookItem> getImages() {
        // Returns the live list. Direct edits leave imageInitialized unchanged.
        return images;
    }

    /**
     * link to file items.
     *
     * @param items book file items
     */
    public void setImages(@NonNull List<FileBookItem> items) {
        imageInitialized = true;
        CollectionUtils.resetWith(images, items);
    }

    /**
     * add image items to this file book
     *
     * @param sequences image items
     */
    public void addImages(@NonNull FileBookItem... sequences) {
        imageInitialized = true;
        CollectionUtils.addArrayItems(images, sequences);
    }
}
