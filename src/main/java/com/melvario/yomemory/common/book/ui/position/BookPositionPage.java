/*
 * Holds the book context of a position page, together with the objects and GPS tracks to show on
 * it, and turns them into map layer items. Book id, accessor and encrypted book all come from the
 * PositionBook delegate that each constructor creates. Callers fill the objects and tracks lists
 * through setObjects and setTracks. OverlayBuilder then reads those lists and appends to markers
 * and polylines with add, never clearing them first, so running a build method twice duplicates
 * its entries.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;
import com.melvario.yomemory.common.map.layer.TrackLayer;
import com.melvario.yomemory.common.map.layer.marker.ItemMarker;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.marker.PhotoMarkerItem;
import com.melvario.yomemory.common.marker.CachedRenderer;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

import org.melvario.location.Position2D;
import org.melvario.location.Position3D;
import org.melvario.location.PositionAddon;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.util.CollectionUtils;

public class BookPositionPage extends PositionModel implements BookOwner {

    private final ArrayList<MutableObjectHolder> objects = new ArrayList<>();
    private final ArrayList<TrackData> tracks = new ArrayList<>();
    private List<MarkerLayerItem> markers = new ArrayList<>();
    private List<StyledLayerItem> polylines = new ArrayList<>();
    /**
     * Delegate that answers every book-related call of this page; it is created in both
     * constructors and never replaced.
     */
    private final PositionBook yoPlug;

    /**
     * Nested so that it can read the page's private lists directly; it needs the lists to be
     * filled before either build method runs.
     */
    static class OverlayBuilder {
        void buildPolylines(@NonNull BookPositionPage page) {
            for (TrackData track : page.tracks) {
                // Tracks whose length is below 1, such as 0, produce no polyline.
                if (track.length < 1) {
                    continue;
                }
                page.polylines.add(new TrackLayer(track));
            }
        }

        void buildMarkers(@NonNull BookPositionPage page, @NonNull Activity activity, @NonNull BookAccessor book) {

            final EncryptedBook encryptedBook = page.getEncryptedBook();

            for (MutableObjectHolder object : page.objects) {
                // The photo test comes first, so an object that is both a PhotoBookItem and a
                // DynamicObject gets only a photo marker; objects of neither type get no marker.
                if (PhotoBookItem.class.isInstance(object)) {
                    page.markers.add(new PhotoMarkerItem(encryptedBook, ((PhotoBookItem) object), false));
                } else if (DynamicObject.class.isInstance(object)) {
                    final DynamicObject dyo = (DynamicObject) object;
                    //noinspection ConstantConditions
                    final PositionAddon positionAddon = (PositionAddon) dyo.getObject().getEntity().findAddon("Position");
                    if (positionAddon == null) {
                        continue;
                    }
                    final Position3D position = positionAddon.parse(dyo);
                    // Objects whose parsed position is null in the Position2D sense are skipped
                    // instead of being placed on the map.
                    if (Position2D.isNull(position)) {
                        continue;
                    }
                    final CachedRenderer renderer = book.getCache().findRendererFor(RendererType.MARKER, dyo.getObject().getEntity());
                    final DrawableDescriptor drawableDescriptor;
                    // With no marker renderer registered for the entity in the book cache, the
                    // navy blue place icon resource is used.
                    if (renderer == null) {
                        drawableDescriptor = DrawableDescriptor.fromResource(R.drawable.ic_place_navyblue_24dp);
                    } else {
                        drawableDescriptor = renderer.buildMarker(activity, book, dyo, null, null);
                    }

                    page.markers.add(new ItemMarker(encryptedBook, dyo, position, drawableDescriptor, false));
                }
            }
        }
    }

    /**
     * PositionBook parses the same URI, and its status replaces the one the base constructors set,
     * so an unparsable target marks this page INVALID even when the position itself parsed.
     */
    public BookPositionPage(Uri uri) {
        super(uri);
        yoPlug = new PositionBook(uri);
        setStatus(yoPlug.getStatus());
    }

    public BookPositionPage(boolean firstShow, long bookId, @NonNull MutableObjectHolder targetObject, @Nullable Position3D owner) {
        // The target URL is built from the book id and the target object, so the viewer and the
        // delegate describe the same item.
        super(firstShow, UrlUtil.buildObjectUrl(bookId, targetObject), owner);
        yoPlug = new PositionBook(firstShow, bookId, targetObject);
    }

    @Override
    public long getBookId() {
        return yoPlug.getBookId();
    }

    @Override
    public final BookAccessor getBook() {
        return yoPlug.getBook();
    }

    @NonNull
    public final EncryptedBook getEncryptedBook() {
        return yoPlug.getEncryptedBook();
    }

    public PositionBook getYoPlug() {
        return yoPlug;
    }

    public void setTracks(@NonNull List<TrackData> tracks) {
        CollectionUtils.addCollectionItems(this.tracks, tracks);
    }

    public void setObjects(@NonNull List<? extends MutableObjectHolder> objects) {
        CollectionUtils.addCollectionItems(this.objects, objects);
    }

    public ArrayList<MutableObjectHolder> getObjects() {
        return objects;
    }

    public ArrayList<TrackData> getTracks() {
        return tracks;
    }

    public List<MarkerLayerItem> getMarkers() {
        return markers;
    }

    public List<StyledLayerItem> getPolylines() {
        return polylines;
    }


}
