/*
 * Holds a book page's photos in four lists: photos without a usable time, photos with a time but
 * no location, the remaining normal photos, and a separately supplied unused list. classifyPhotos
 * rebuilds the first three from one input list, while the unused list changes only through its
 * setter. The getters hand out the list objects themselves, so a caller holding one sees each
 * later reclassification.
 */
package com.melvario.yomemory.common.book.ui.photo.album;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;

import java.util.ArrayList;
import java.util.List;

import org.melvario.location.ProviderLocation;
import org.melvario.mvc.Model;

public abstract class PhotoAlbumBase extends BookDependentPageModel {
    @NonNull
    private List<PhotoBookItem> normalPhotos = new ArrayList<>();
    @NonNull
    private List<PhotoBookItem> timeMissPhotos = new ArrayList<>();
    @NonNull
    private List<PhotoBookItem> locMissPhotos = new ArrayList<>();
    @NonNull
    private List<PhotoBookItem> unusedPhotos = new ArrayList<>();

    protected PhotoAlbumBase(@Nullable final Uri param) {
        super(param);
        if (Model.LoadState.NEED_LOAD != getStatus()) {
            return;
        }
        setStatus(Model.LoadState.NEED_LOAD);
    }

    /**
     * Splits photos into those without time, those without location and the rest.
     */
    public void classifyPhotos(@NonNull final List<PhotoBookItem> list) {
        // Flags the model as changed before the lists are rebuilt; the unused list is left
        // untouched here.
        markChanged(-1);
        timeMissPhotos.clear();
        locMissPhotos.clear();
        normalPhotos.clear();
        // Time is checked before location, so a photo with time 0 and no location lands only in
        // the time-miss list; any time of zero or below counts as missing.
        for (final PhotoBookItem item : list) {
            if (0 >= item.getSource().getTime()) {
                timeMissPhotos.add(item);
                continue;
            }
            if (ProviderLocation.isEmpty(item.getSource())) {
                locMissPhotos.add(item);
                continue;
            }
            normalPhotos.add(item);
        }
    }

    @NonNull
    public List<PhotoBookItem> getNormalPhotos() {
        // Returns the field itself, which classifyPhotos clears and refills in place.
        return normalPhotos;
    }

    @NonNull
    public List<PhotoBookItem> getTimeMissPhotos() {
        return timeMissPhotos;
    }

    @NonNull
    public List<PhotoBookItem> getLocMissPhotos() {
        return locMissPhotos;
    }

    @NonNull
    public List<PhotoBookItem> getUnusedPhotos() {
        return unusedPhotos;
    }

    public void setUnusedPhotos(@NonNull final List<PhotoBookItem> unusedPhotos) {
        // Replaces the list reference rather than refilling the old list, so callers holding the
        // previous list keep the old contents.
        this.unusedPhotos = unusedPhotos;
    }
}
