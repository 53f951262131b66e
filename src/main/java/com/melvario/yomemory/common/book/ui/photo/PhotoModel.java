/*
 * Describes one photo of a book: an id, taken from the "photo" query parameter or given directly,
 * plus the loaded item. The Uri constructor parses the id and sets the load state. The explicit
 * constructor marks the model normal once an item is present. Each of its two nested variants can
 * copy itself into a verified editor model of the same type, and one of them also carries a flag
 * pair.
 */
package com.melvario.yomemory.common.book.ui.photo;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.ui.TaggedObjectPage;

import org.melvario.mvc.FlagPair;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;
import org.melvario.model.TimedKey;
import org.melvario.util.ObjectUtils;

public abstract class PhotoModel extends TaggedObjectPage<PhotoBookItem> {


    /**
     * Query key read by the Uri constructor. The change tags below are separate bits that can be
     * combined with bitwise OR, so DATE_CHANGED_TAG | TIME_CHANGED_TAG is 0x0006.
     */
    public static final String PARAM_PHOTO = "photo";
    /** 拍摄日期时间 */
    public static final int DATETIME_CHANGED_TAG = 0x0001;
    /** 拍摄日期 */
    public static final int DATE_CHANGED_TAG = 0x0002;
    /** 拍摄时间 */
    public static final int TIME_CHANGED_TAG = 0x0004;
    /** 拍摄位置 */
    public static final int POSITION_CHANGED_TAG = 0x0008;
    /** 拍摄高度 */
    public static final int ALTITUDE_CHANGED_TAG = 0x0010;
    /** 照片描述 */
    public static final int DESC_CHANGED_TAG = 0x0020;

    /**
     * Stays TimedKey.ZERO_ID whenever the Uri cannot supply a valid id.
     */
    private final long photoId;
    private PhotoBookItem photo;

    public long getPhotoId() {
        return photoId;
    }

    public PhotoBookItem getPhoto() {
        return photo;
    }

    public void setPhoto(PhotoBookItem photo) {
        this.photo = photo;
    }

    /**
     * Both constructors are private, so only classes nested in PhotoModel can extend it. Uri
     * parsing runs only when the base class left the state at NEED_LOAD. A null Uri, a missing or
     * empty parameter or a non-numeric value gives ZERO_ID and INVALID. For example "?photo=42"
     * gives id 42 and NEED_LOAD, while "?photo=abc" gives INVALID.
     */
    private PhotoModel(Uri uri) {
        super(uri);
        if (Model.LoadState.NEED_LOAD != getStatus()) {
            this.photoId = TimedKey.ZERO_ID;
            return;
        }

        if (uri == null) {
            this.photoId = TimedKey.ZERO_ID;
            setStatus(Model.LoadState.INVALID);
            return;
        }

        String photoIdText = uri.getQueryParameter(PARAM_PHOTO);
        if (ObjectUtils.isEmpty(photoIdText)) {
            this.photoId = TimedKey.ZERO_ID;
            setStatus(Model.LoadState.INVALID);
            return;
        }

        long photoId;
        try {
            photoId = Long.parseLong(photoIdText);
        } catch (NumberFormatException e) {
            this.photoId = TimedKey.ZERO_ID;
            setStatus(Model.LoadState.INVALID);
            return;
        }
        this.photoId = photoId;
        setStatus(Model.LoadState.NEED_LOAD);
    }

    private PhotoModel(boolean verified, long bookId, long photoId, PhotoBookItem photo,
            @NonNull TaggedData<PhotoBookItem> objectTagEntity) {
        super(verified, bookId, objectTagEntity);
        this.photoId = photoId;
        this.photo = photo;
        // Without an item the model still needs loading; with one it is ready to show.
        setStatus(photo == null ? Model.LoadState.NEED_LOAD : Model.LoadState.NORMAL);
    }

    /**
     * Each variant returns a new model of its own type.
     */
    public abstract PhotoModel toEditor();

    public static class SimplePhotoEditorModel extends PhotoModel {

        public SimplePhotoEditorModel(Uri uri) {
            super(uri);
        }

        public SimplePhotoEditorModel(boolean verified, long bookId, long photoId, PhotoBookItem photo,
                @NonNull TaggedData<PhotoBookItem> objectTagEntity) {
            super(verified, bookId, photoId, photo, objectTagEntity);
        }

        @Override
        public PhotoModel toEditor() {
            return toSimpleEditor();
        }

        public SimplePhotoEditorModel toSimpleEditor() {
            // Passes on the book id, photo id, photo and tag entity, and always marks the new
            // model verified.
            return new SimplePhotoEditorModel(true, getBookId(), getPhotoId(), getPhoto(), getObjectTagEntity());
        }
    }

    public static class PlugPhotoEditorModel extends PhotoModel implements Flagged {

        /**
         * A fresh pair is created for every instance, so flags set on this model are not carried
         * into the copy made by toPlugEditor.
         */
        private final FlagPair editorModelPlug = new FlagPair();

        public PlugPhotoEditorModel(Uri uri) {
            super(uri);
        }

        public PlugPhotoEditorModel(boolean verified, long bookId, long photoId, PhotoBookItem photo,
                @NonNull TaggedData<PhotoBookItem> objectTagEntity) {
            super(verified, bookId, photoId, photo, objectTagEntity);
        }

        @Override
        public PhotoModel toEditor() {
            return toPlugEditor();
        }

        @Override
        public FlagPair getFlags() {
            return editorModelPlug;
        }

        public PlugPhotoEditorModel toPlugEditor() {
            return new PlugPhotoEditorModel(true, getBookId(), getPhotoId(), getPhoto(), getObjectTagEntity());
        }
    }


}
