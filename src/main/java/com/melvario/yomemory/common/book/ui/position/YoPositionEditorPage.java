/*
 * An editor page that loads one book object, either a photo or a dynamic object with a "Position"
 * addon, and works out where it is. It uses the object's own position first, then the centre of
 * its linked objects, then the centre of tagged objects from the same day, then the model's owner,
 * and writes an inferred position back into the object. Around that position it loads nearby
 * objects and tracks, marks the model NORMAL, starts a background BuildLayersTask that creates the
 * polyline, text and marker layers, and places the camera. Every model and view factory route
 * funnels into createBookModel and createPresenter, which is why the casts to BookPositionPage
 * throughout hold.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TransactionalManager;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailLoader;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.map.MapTangramModel;
import com.melvario.yomemory.common.map.layer.EntityLayer;
import com.melvario.yomemory.common.map.layer.StyledLayerItem;
import com.melvario.yomemory.common.map.layer.TextItem;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.map.layer.marker.PositionLayerItem;
import com.melvario.yomemory.common.map.position.MapBound;
import com.melvario.yomemory.common.map.position.MapUpdate;
import com.melvario.yomemory.common.util.UrlUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.db.ObjectRelationTableManager;
import org.melvario.location.Position2D;
import org.melvario.location.Position3D;
import org.melvario.location.PositionAddon;
import org.melvario.location.ProviderLocation;
import org.melvario.model.ClassManager;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectKey;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.Message2;
import org.melvario.model.YoClass;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.StatefulModel;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class YoPositionEditorPage extends PositionEditorPage implements BookScreen, Marker2 {
    /** use to lock method section for specific thread. */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Non-null while a layer build is running, so updateMapLayers will not start a second one;
     * onBuildDone sets it back to null.
     */
    private BuildLayersTask buildTask;

    /**
     * Each layer is created once. After a field is set, later BuildLayersTask runs skip rebuilding
     * that layer even if the page data has changed.
     */
    private EntityLayer<TextItem> textLayer = null;
    private EntityLayer<MarkerLayerItem> markerLayer = null;
    private EntityLayer<StyledLayerItem> polylineLayer = null;

    /**
     * All three model factories return a new BookPositionPage, so each inherited path gets the
     * same model type.
     */
    @Override
    @NonNull
    public PositionModel createEditorModel(Uri uri) {
        return createBookModel(uri);
    }

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return createBookModel(uri);
    }

    @NonNull
    @Override
    public PositionPage createPageModel(Uri uri) {
        return createBookModel(uri);
    }

    /**
     * All three view factories return a new YoPositionEditorView on each call.
     */
    @Override
    public ModelHost createMvcView() {
        return createPresenter();
    }

    @Override
    public PositionEditorView createViewModel() {
        return createPresenter();
    }

    @Override
    public PositionViewerView createView() {
        return createPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolBar) {
        return super.onCreateToolbarMenu(toolBar);
    }

    @Override
    public long getBookId() {
        return ((BookPositionPage) getControllerModel()).getBookId();
    }

    @Override
    @NonNull
    public BookAccessor getBook() {
        return ((BookPositionPage) getControllerModel()).getYoPlug().getBook();
    }

    public YoPositionEditorView createPresenter() {
        return new YoPositionEditorView(this);
    }

    @NonNull
    public BookPositionPage createBookModel(Uri uri) {
        return new BookPositionPage(uri);
    }

    @Override
    protected void loadData() {
        setAnimationEnabled(false);

        final BookPositionPage model = (BookPositionPage) getControllerModel();
        final BookAccessor book;
        try {
            book = getBook();
        }
        catch (BookException e) {
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            notifyChange("loadData().openBook");
            return;
        }

        // object
        MutableObject.MutableObjectHolder object = model.getYoPlug().getTargetObject();
        if (object == null) {
            object = book.getBookConfig().find(model.getYoPlug());
        }
        if (object == null) {
            model.setStatus(Model.LoadState.INVALID);
            notifyChange("loadData().getObject");
            return;
        }
        model.getYoPlug().setTargetObject(object);

        Position3D position;

        // photo
        if (PhotoBookItem.class.isInstance(object)) {
            final PhotoBookItem photo = (PhotoBookItem) object;
            position = photo.getPosition();
            if (Position3D.isNull(position) && photo.getSource().getTime() > 0L) {
                position = resolveLocation(book, collectTaggedObjects(model, book, photo));
                photo.setLocation(photo.getSource().withCoordinates(position.getLatitude(),
                        position.getLongitude(), position.getAltitude()));
            }
        }

        // dynamic object
        else if (DynamicObject.class.isInstance(object)) {
            final DynamicObject obj = (DynamicObject) object;
            final PositionAddon ability = (PositionAddon) obj.getObject().getEntity()
                    .findAddon("Position");

            // ensure position ability
            if (ability == null) {
                final String path = UrlUtil.buildObjectUrl(model.getEncryptedBook(), obj);
                LogUtil.warn(getPageName(), "object hasn't position ability: " + path, null);
                model.setState(Model.LoadState.LOAD_FAILED_LOCAL, Message2.ofResId(
                        R.string.position_edit_no_ability_title), Message2.ofResIdWithArgs(
                        R.string.position_edit_no_ability_desc,
                        DrawableFactory.resolve(obj.getObject().getEntity().getNameDesc())));
                notifyChange("loadData().ensurePositionAddon");
                return;
            }

            // parse location
            position = ability.parse(obj);
            // The fallbacks are tried in order: linked objects, then same-day tagged objects, then
            // the owner. A later source is used only when the earlier one collected nothing.
            if (Position3D.isNull(position)) {
                Map<TypeDescriptor, List<? extends MutableObject.MutableObjectHolder>> collecting;
                // linked objects
                collecting = collectLinkedObjects(model, book, obj);
                if (!collecting.isEmpty()) {
                    position = resolveLocation(book, collecting);
                    ability.writeValue(obj, position);
                }
                // tagged objects
                else {
                    collecting = collectTaggedObjects(model, book, obj);
                    if (!collecting.isEmpty()) {
                        position = resolveLocation(book, collecting);
                        ability.writeValue(obj, position);
                    } else {
                        // input location
                        position = model.getOwner();
                        // The owner is written back only if it is valid; otherwise position keeps
                        // the null value that was parsed, and nearby loading is skipped.
                        if (Position3D.isValid(position)) {
                            ability.writeValue(obj, position);
                        }
                    }
                }
            }
        } else {
            // Any object that is neither a photo nor a dynamic object gets the same no-ability
            // failure state.
            model.setState(Model.LoadState.LOAD_FAILED_LOCAL, Message2.ofResId(
                    R.string.position_edit_no_ability_title), Message2.ofResIdWithArgs(
                    R.string.position_edit_no_ability_desc,
                    DrawableFactory.resolve(object.getObject().getEntity().getNameDesc())));
            notifyChange("loadData");
            return;
        }

        // nearby objects and tracks; the edit starts from the object's position
        if (!Position3D.isNull(position)) {
            model.setPoint(position);
            model.setAltitude(position.getAltitude());
            model.setAddress(position.getAddress(), position.getAddressDetail());
            loadNearbyObjects(model, book, position);
        }

        // NORMAL must be set before updateMapLayers and showObjectLocation, because both return
        // early for any other status.
        model.setStatus(Model.LoadState.NORMAL);
        // build map layer
        updateMapLayers();

        // notify UI
        showObjectLocation();

        notifyChange("loadData");
    }

    /**
     * Grows one bound over every collected position and returns its centre. An empty map returns
     * Position3D.NULL, so callers can test the result with isNull.
     */
    private Position3D resolveLocation(@NonNull final BookAccessor book,
            @NonNull final Map<TypeDescriptor, List<? extends MutableObject.MutableObjectHolder>> collecting) {
        if (collecting.isEmpty()) {
            return Position3D.NULL;
        }
        final MapBound.MapBoundBuilder boundBuilder = new MapBound.MapBoundBuilder();
        for (Map.Entry<TypeDescriptor, List<? extends MutableObject.MutableObjectHolder>> entry : collecting.entrySet()) {
            // photo
            if (ObjectType.PHOTO == entry.getKey()) {
                for (MutableObject.MutableObjectHolder object : entry.getValue()) {
                    boundBuilder.expand(((PhotoBookItem) object).getPosition());
                }
            }

            // class
            else if (YoClass.class.isInstance(entry.getKey())) {
                YoClass clazz = (YoClass) entry.getKey();
                // shouldn't be null, but just check it
                if (clazz == null) {
                    continue;
                }
                final PositionAddon ability = (PositionAddon) clazz.findAddon("Position");
                if (ability == null) {
                    continue;
                }
                for (MutableObject.MutableObjectHolder object : entry.getValue()) {
                    boundBuilder.expand(ability.parse((DynamicObject) object));
                }
            }
        }
        return boundBuilder.build().getCenter();
    }

    /** Collect related objects that have a valid position. */
    private Map<TypeDescriptor, List<? extends MutableObject.MutableObjectHolder>> collectLinkedObjects(
            @NonNull final BookPositionPage model, @NonNull final BookAccessor book,
            @NonNull final MutableObject.MutableObjectHolder object) {
        // store result
        final Map<TypeDescriptor, List<? extends MutableObject.MutableObjectHolder>> holder = new HashMap<>();

        // The class manager resolves a relation's type to a class, and the cache loads dynamic
        // objects by id.
        final ClassManager cm = book.getRootNode();
        final BookContext db = book.getBookConfig();
        final TransactionalManager cache = db.getCache();

        // loop all related objects
        final ObjectRelationTableManager rm = book.getBookConfig().getTable(
                ObjectRelationTableManager.class);
        for (ObjectKey relationObjectKey : rm.findRelatedObjectsByRef(object)) {

            // photo
            if (ObjectUtils.equalsLoosely((Object) ObjectType.PHOTO.getCode(),
                    (Object) relationObjectKey.getType())) {
                final PhotoBookItem photo = (PhotoBookItem) db.findBook(relationObjectKey.getType(),
                        relationObjectKey.getId());
                if (photo == null) {
                    continue;
                }

                // add to map only when position is valid
                Position3D p = photo.getPosition();
                if (Position3D.isNull(p)) {
                    continue;
                }

                @Nullable
                List<PhotoBookItem> list = (List<PhotoBookItem>) holder.get(ObjectType.PHOTO);
                // A list is created the first time a key is seen. Only PhotoBookItem lists are
                // stored under the PHOTO key, which keeps the unchecked cast above consistent.
                if (list == null) {
                    list = new ArrayList<>();
                    holder.put(ObjectType.PHOTO, list);
                }
                list.add(photo);

                continue;
            }

            // dynamic object
            final YoClass clazz = cm.findClass(relationObjectKey.getType());
            // A relation is skipped without error if its type has no class, the class has no
            // Position addon, the object fails to load, or its position is null.
            if (clazz == null) {
                continue;
            }
            // ensure position ability
            final PositionAddon ability = (PositionAddon) clazz.findAddon("Position");
            if (ability == null) {
                continue;
            }

            // load object
            final DynamicObject obj = cache
                    .loadObjectById(relationObjectKey.getType(), relationObjectKey.getId());
            if (obj == null) {
                continue;
            }

            // add to map only when position is valid
            final Position3D p = ability.parse(obj);
            if (Position3D.isNull(p)) {
                continue;
            }

            // Objects are grouped by their class, so resolveLocation can get the Position addon
            // back from the key.
            @Nullable
            List<DynamicObject> list = (List<DynamicObject>) holder.get(clazz);
            if (list == null) {
                list = new ArrayList<>();
                holder.put(clazz, list);
            }
            list.add(obj);
        }

        return holder;
    }

    /** Collect tagged objects of the same day. */
    private Map<TypeDescriptor, List<? extends MutableObject.MutableObjectHolder>> collectTaggedObjects(
            @NonNull final BookPositionPage page, @NonNull final BookAccessor book,
            @NonNull final MutableObject.MutableObjectHolder object) {
        // Returns the same type-keyed shape that resolveLocation takes. Each collected list is
        // also passed to page.setObjects, one list at a time in map iteration order.
        final TagDetailLoader loader = new TagDetailLoader();
        final Map<TypeDescriptor, List<? extends MutableObject.MutableObjectHolder>> collecting = loader
                .collectSameDay(book, object, TagCache.forController(this), null);

        for(final List<? extends MutableObject.MutableObjectHolder> list : collecting.values()) {
            page.setObjects(list);
        }

        return collecting;
    }

    /**
     * Collects nearby objects of every type and nearby tracks, both with a radius of 0.5 around
     * the position. The objects are flattened into one list, and showObjectLocation and
     * BuildLayersTask read both results back from the page.
     */
    private void loadNearbyObjects(@NonNull BookPositionPage page, @NonNull BookAccessor bookAccessor, @NonNull Position3D holder) {
        TagDetailLoader mhm = new TagDetailLoader();
        Map<TypeDescriptor, List<? extends MutableObject.MutableObjectHolder>> typeDescriptorListMap = mhm.collectNearby(bookAccessor, TagCache.forController(this), holder, 0.5);

        List<TrackData> trackDatas = mhm.findTracksNear(bookAccessor, holder, 0.5);

        List<MutableObject.MutableObjectHolder> mutableObjectHolders = new ArrayList<>();

        for(List<? extends MutableObject.MutableObjectHolder> list : typeDescriptorListMap.values()){
            mutableObjectHolders.addAll(list);
        }

        page.setObjects(mutableObjectHolders);
        page.setTracks(trackDatas);

    }


    /**
     * Calls the parent first, then, under the write lock, starts a build only when none is running
     * and the model is NORMAL. Before Honeycomb, execute is used; later versions run the task on
     * the shared thread pool. The "" argument is not read by buildLayers.
     */
    @SuppressLint("ObsoleteSdkInt")
    @Override
    protected void updateMapLayers() {
        super.updateMapLayers();
        lock.writeLock().lock();
        try {
            // the layers are built once, so not before the objects and tracks are loaded
            if (buildTask != null || Model.LoadState.NORMAL != getControllerModel().getStatus()) {
                return;
            }

            buildTask = new BuildLayersTask();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                buildTask.execute("");
            } else {
                buildTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Does nothing until the model is NORMAL. With no new position, the initial camera frames a
     * bound over all tracks and the positions of nearby objects; with a new position, it centres
     * there at zoom 10. Neither case animates.
     */
    @Override
    protected void showObjectLocation() {
        final BookPositionPage model = (BookPositionPage) getControllerModel();
        if (Model.LoadState.NORMAL != model.getStatus()) {
            return;
        }

        final Position3D position = model.getNewPosition();

        MapTangramModel timeModel = mapBox
                .getModel();

        if (ProviderLocation.isNull(position)) {
            final MapBound.MapBoundBuilder builder = new MapBound.MapBoundBuilder();

            // Each track adds all of its coordinates to the bound.
            for (TrackData td : model.getTracks()) {
                builder.includeCoordinates(td);
            }

            for (MutableObject.MutableObjectHolder object : model.getObjects()) {
                // photo
                if (PhotoBookItem.class.isInstance(object)) {
                    builder.expand(((PhotoBookItem) object).getPosition());
                }
                // dynamic
                else if (DynamicObject.class.isInstance(object)) {
                    final DynamicObject obj = (DynamicObject) object;
                    final PositionAddon ability = (PositionAddon) obj.getObject().getEntity()
                            .findAddon("Position");
                    if (ability == null) {
                        continue;
                    }
                    Position3D p = ability.parse(obj);
                    // A dynamic object without the Position addon or with a null parsed position
                    // does not widen the bound.
                    if (Position2D.isNull(p)) {
                        continue;
                    }

                    builder.expand(p);
                }
            }
            timeModel.setInitialStatus(
                    new MapUpdate.MapUpdateBuilder().setBound(builder.build())
                            .setAnimateDuration(0).build());
        } else {
            timeModel.setInitialStatus(
                    new MapUpdate.MapUpdateBuilder().setCenter(position).setZoom(10.0F)
                            .setAnimateDuration(0).build());
        }
    }

    @NonNull
    @Override
    public String getPageName() {
        return "YoPositionEditor";
    }

    /** Build map layer from data model. */
    private class BuildLayersTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return buildLayers(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onBuildDone(result);
        }

        protected Boolean buildLayers(String... params) {

            BookPositionPage page = (BookPositionPage) getControllerModel();

            // Polylines are built first, then markers, which need the host activity and the book.
            // The layers below read these results back from the page.
            final BookPositionPage.OverlayBuilder builder = new BookPositionPage.OverlayBuilder();
            builder.buildPolylines(page);
            if (isCancelled()) {
                return false;
            }

            builder.buildMarkers(page, getHostActivity(), getBook());
            if (isCancelled()) {
                return false;
            }


            MapTangramModel timeModel = mapBox
                    .getModel();


            // polyline
            if (polylineLayer == null) {

                List<StyledLayerItem> tmpPolyline = new ArrayList<>(page.getPolylines());
                final List<StyledLayerItem> listPolyline = new ArrayList<>();
                for (StyledLayerItem line : tmpPolyline) {
                    if (isCancelled()) {
                        return false;
                    }

                    // A polyline with fewer than two points is left out.
                    if (line.size() > 1) {
                        listPolyline.add(line);
                    }
                }
                polylineLayer = EntityLayer.createNoClusterLayer(listPolyline);

                timeModel.setLayers(polylineLayer);

            }


            // text
            if (textLayer == null) {

                // Labels show the time as HH:mm, a newline, then "H" and the altitude cut to an
                // int, so 123.7 becomes "H123". An hour label is added whenever more than an hour
                // has passed since the last hour label across all tracks. Otherwise a label is
                // added when more than five minutes have passed since the last label in the same
                // track. For points at t, t+2min, t+6min and t+61min, the labels fall on t (hour),
                // t+6min (five-minute) and t+61min (hour).
                final SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
                // One Date is reused for every point and reset before each format call.
                final Date date = new Date();
                final List<TextItem> listText = new ArrayList<>();
                long timeLasthoureAdded = 0l;

                for (TrackData track : page.getTracks()) {
                    // the 5 minute interval restarts for every track
                    long timeLastTextAdded = 0l;
                    for (int i = 0, len = track.length; i < len; i++) {
                        if (isCancelled()) {
                            return false;
                        }

                        long ms = track.getTime(i);
                        date.setTime(ms);
                        if (ms - timeLasthoureAdded > 3600000L) {
                            listText.add(new TextItem.Builder()
                                    .setText(format.format(date) + "\n" + "H" + (int) track
                                            .getAltitude(i))
                                    .setPosition(new Position3D(track.getLatitude(i), track.getLongitude(i),
                                            track.getAltitude(i)))
                                    .setTextColor(Color.WHITE)
                                    .setBackgroundColor(-R.anim.abc_fade_in).build());
                            timeLastTextAdded = ms;
                            timeLasthoureAdded = ms;
                        } else if (ms - timeLastTextAdded > 300000L) {
                            listText.add(new TextItem.Builder()
                                    .setText(format.format(date) + "\n" + "H" + (int) track
                                            .getAltitude(i))
                                    .setPosition(new Position3D(track.getLatitude(i), track.getLongitude(i),
                                            track.getAltitude(i)))
                                    .setTextColor(Color.WHITE)
                                    .setBackgroundColor(0x80000000).build());
                            timeLastTextAdded = ms;
                        }
                    }
                }
                textLayer = EntityLayer.createTextLayer(listText);
                timeModel.setLayers(textLayer);
            }

            // marker
            if (markerLayer == null) {

                final List<MarkerLayerItem> tmpMarker = new ArrayList<>(page.getMarkers());
                final List<MarkerLayerItem> listMarker = new ArrayList<>();
                for (MarkerLayerItem marker : tmpMarker) {
                    if (isCancelled()) {
                        return false;
                    }

                    // A marker without a position is dropped.
                    if (Position2D.isNull(marker.getPosition())) {
                        continue;
                    }

                    listMarker.add(marker);
                }
                markerLayer = EntityLayer.createMarkerLayer(listMarker);
                timeModel.setLayers(markerLayer);
            }

            // The position marker is rebuilt on every run: the items are cleared, and the marker
            // is added back only when the new position is valid.
            mapLayers.clearItems();
            final Position3D position = page.getNewPosition();
            if (Position3D.isValid(position)) {
                mapLayers.addItem(new PositionLayerItem.Builder().setPosition(position).build());
            }

            return true;
        }

        /**
         * Runs on the UI thread. It clears buildTask so a later updateMapLayers can start again,
         * and refreshes the map only on success and while the page is still attached to an
         * activity.
         */
        protected void onBuildDone(Boolean result) {
            buildTask = null;
            if (!result) {
                return;
            }
            if (getHostActivity() == null) {
                return;
            }

            mapBox.refreshMap();
        }
    }
}
