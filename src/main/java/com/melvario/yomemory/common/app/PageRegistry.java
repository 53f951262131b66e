/*
 * Keeps a per-book-type table of navigable pages, each stored under a string code with a title
 * resource, an optional description, a fragment controller class, a host activity and a reusable
 * flag. The constructor fills the table once through addAction and registerAction, which build a
 * ModuleEntry from a PageActionBuilder and index it both by code and by the entry of its parent
 * page. findAction resolves a code to its entry, and findEditorAction maps a viewer entry to the
 * editor registered with it as parent, which is how edit-mode URLs swap a viewer for its editor. A
 * parent must be registered before any child names it, so the order of registrations matters.
 */
package com.melvario.yomemory.common.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.ui.attr.edit.AttrEditPage;
import com.melvario.yomemory.common.book.ui.book.BookDownloadPage;
import com.melvario.yomemory.common.book.ui.book.BookListPage;
import com.melvario.yomemory.common.book.ui.book.BookPickPage;
import com.melvario.yomemory.common.book.ui.book.BookshelfActivity;
import com.melvario.yomemory.common.book.ui.book.edit.BookEditPage;
import com.melvario.yomemory.common.book.ui.book.edit.BookInfoEditPage;
import com.melvario.yomemory.common.book.ui.book.info.BookFrontCoverPage;
import com.melvario.yomemory.common.book.ui.book.info.BookLocalPage;
import com.melvario.yomemory.common.book.ui.book.info.BookRemotePage;
import com.melvario.yomemory.common.book.ui.book.map.DayMapPage;
import com.melvario.yomemory.common.book.ui.book.map.TagMapInBookPage;
import com.melvario.yomemory.common.book.ui.chapter.BookChapterEditorPage;
import com.melvario.yomemory.common.book.ui.chapter.BookChapterViewerPage;
import com.melvario.yomemory.common.book.ui.chapter.BookPagesViewActivity;
import com.melvario.yomemory.common.book.ui.doc.YmdEditorPage;
import com.melvario.yomemory.common.book.ui.doc.YmdHtmlViewerPage;
import com.melvario.yomemory.common.book.ui.map.photo.MultiBookPhotoMapPage;
import com.melvario.yomemory.common.book.ui.map.photo.SingleBookPhotoMapPage;
import com.melvario.yomemory.common.book.ui.photo.PhotoPickPage;
import com.melvario.yomemory.common.book.ui.photo.album.PhotoAlbumEditorPage;
import com.melvario.yomemory.common.book.ui.photo.editor.PhotoEditorPage;
import com.melvario.yomemory.common.book.ui.photo.viewer.PhotoViewerPage;
import com.melvario.yomemory.common.book.ui.position.ElevationFixWithCurvePage;
import com.melvario.yomemory.common.book.ui.position.PositionEditorPage;
import com.melvario.yomemory.common.book.ui.position.PositionViewerPage;
import com.melvario.yomemory.common.book.ui.position.YoPositionEditorPage;
import com.melvario.yomemory.common.book.ui.position.YoPositionViewerPage;
import com.melvario.yomemory.common.book.ui.tag.detail.TagViewerPage;
import com.melvario.yomemory.common.book.ui.tag.edit.TagAttrEditPage;
import com.melvario.yomemory.common.book.ui.tag.edit.TagEditorPage;
import com.melvario.yomemory.common.book.ui.tag.pick.TagPickPage;
import com.melvario.yomemory.common.book.ui.tag.pick.TagSearchPage;
import com.melvario.yomemory.common.book.ui.track.PhotoTrackPage;
import com.melvario.yomemory.common.book.ui.track.TrackImportPage;
import com.melvario.yomemory.common.book.ui.track.TrackInfoEditPage;
import com.melvario.yomemory.common.book.ui.track.TrackListEditorPage;
import com.melvario.yomemory.common.config.AppConfigPage;
import com.melvario.yomemory.common.favorite.ObjectFavoriteListPage;
import com.melvario.yomemory.common.favorite.ObjectFavoriteRecycleBinPage;
import com.melvario.yomemory.common.map.address.AddressEditPage;
import com.melvario.yomemory.common.map.config.MapUiConfigPage;
import com.melvario.yomemory.common.map.offline.MapOfflineConfigPage;
import com.melvario.yomemory.common.map.offline.amap.AmapMoUiPage;
import com.melvario.yomemory.common.map.offline.baidu.BaiduMoUiPage;
import com.melvario.yomemory.common.nearby.NearbyInBookPage;
import com.melvario.yomemory.common.nearby.NearbySearchMapPage;
import com.melvario.yomemory.common.search.ClientSearchInputPage;
import com.melvario.yomemory.common.search.ClientSearchListPage;
import com.melvario.yomemory.common.search.ClientSearchMapPage;
import com.melvario.yomemory.common.search.ClientTagMapPage;
import com.melvario.yomemory.common.ui.animation.AnimationPage;
import com.melvario.yomemory.common.ui.html.HtmlViewerPage;
import com.melvario.yomemory.common.ui.pick.FilePickPage;
import com.melvario.yomemory.common.ui.picture.PicturePage;
import com.melvario.yomemory.common.ui.renderer.RendererEditorPage;
import com.melvario.yomemory.common.ui.version.VersionPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.app.YoActivity;
import org.melvario.model.Message2;
import org.melvario.mvc.FragmentController;
import org.melvario.util.ObjectUtils;

/**
 * Generic over the book type this table belongs to; the type goes to TypeHolder, and subclasses
 * can add or replace pages through the protected registration methods.
 */
public class PageRegistry<M extends BookType> extends BookType.TypeHolder<M> {

    /**
     * Index from page code to entry; registering the same code again replaces the earlier entry,
     * because put overwrites the key.
     */
    @NonNull
    private final Map<String, ModuleEntry> actionsByName = new HashMap<>();

    /**
     * Maps a parent entry to the entry registered with it as parent, so a lookup by a viewer
     * yields its editor, for example the "book" entry yields the "book_edit" entry; registrations
     * without a parent go under a null key.
     */
    @NonNull
    private final Map<ModuleEntry, ModuleEntry> actionsByParent = new HashMap<>();

    /**
     * Children are registered after their parents: "position_edit" names "map_point", so moving it
     * above the "map_point" registration would make registerAction throw IllegalArgumentException.
     */
    protected PageRegistry(@NonNull final M type) {
        super(type);

        // "html" is the page that ResolvedUrl sends plain http links to, passing the address in a
        // "url" parameter.
        addAction("html", R.string.ui_html, HtmlViewerPage.class);

        // general ui
        registerAction(new PageActionBuilder("config", R.string.ui_config,
                AppConfigPage.class).setNotReusable());
        // Plain addAction calls like this give a reusable page with no description, hosted by
        // BasicActivity and without a parent.
        addAction("doc", R.string.ui_doc_view, YmdHtmlViewerPage.class);
        addAction("doc_edit", R.string.ui_doc_edit, YmdEditorPage.class);

        // position
        addAction("map_point", R.string.ui_map_position,
                PositionViewerPage.class);
        addAction("map_point", R.string.ui_map_position,
                PositionViewerPage.class);
        // With edit mode on, a "map_point" request is swapped for this entry through
        // findEditorAction, since this is the entry stored under "map_point" as parent.
        registerAction(new PageActionBuilder("position_edit",
                R.string.ui_map_position_edit, PositionEditorPage.class)
                .withParent("map_point"));
        // yo-position
        addAction("yo_position", R.string.ui_map_yo_position,
                YoPositionViewerPage.class);
        // Same viewer and editor pairing as for positions; "yo_position" must already be in the
        // table when this line runs.
        registerAction(new PageActionBuilder("yo_position_edit",
                R.string.ui_map_yo_position_edit, YoPositionEditorPage.class)
                .withParent("yo_position"));
        // address
        addAction("address_edit", R.string.ui_address_edit,
                AddressEditPage.class);
        // track
        addAction("map_track", R.string.ui_map_track, PhotoTrackPage.class);
        // No registration in this constructor names "map_track" as parent, so this page is reached
        // by its own code, not by edit mode on the track viewer.
        addAction("map_track_edit", R.string.ui_map_track_edit,
                TrackInfoEditPage.class);
        // setNotReusable clears the reusable flag that build hands to ModuleEntry; builders that
        // skip it keep the default of true.
        registerAction(new PageActionBuilder("track_list_edit",
                R.string.ui_track_list_edit, TrackListEditorPage.class).setNotReusable());
        registerAction(new PageActionBuilder("track_import",
                R.string.ui_track_import, TrackImportPage.class).setNotReusable());

        // The offline map setup page and the two provider pages below are each registered as not
        // reusable.
        registerAction(
                new PageActionBuilder("map_offline_data",
                        R.string.ui_map_offline_data, MapOfflineConfigPage.class)
                        .setNotReusable());

        registerAction(new PageActionBuilder("map_offline_baidu",
                R.string.ui_map_offline_baidu, BaiduMoUiPage.class).setNotReusable());
        registerAction(new PageActionBuilder("map_offline_amap",
                R.string.ui_map_offline_amap, AmapMoUiPage.class).setNotReusable());

        // elevation
        registerAction(new PageActionBuilder("ele_fix",
                R.string.ui_ele_fix, ElevationFixWithCurvePage.class)
                .withActivity(BasicRotatableActivity.class));

        registerAction(
                new PageActionBuilder("map_ui_config", R.string.map_ui_config,
                        MapUiConfigPage.class).setNotReusable());

        // Registered with the short form, so it gets no description and the BasicActivity host.
        addAction("version_edit", R.string.ui_version_edit, VersionPage.class);

        // media-related
        registerAction(new PageActionBuilder("file_pick", R.string.ui_File,
                FilePickPage.class).setNotReusable());
        // Hosted by FullScreenActivity instead of BasicActivity and left reusable.
        registerAction(
                new PageActionBuilder("picture", R.string.ui_picture_view,
                        PicturePage.class).withActivity(FullScreenActivity.class)
        );
        // Parent of "photo_edit" below, so it must stay registered first.
        addAction("photo", R.string.ui_photo_view, PhotoViewerPage.class);
        registerAction(
                new PageActionBuilder("photo_pick", R.string.ui_photo_pick,
                        PhotoPickPage.class).setNotReusable());
        // Becomes the editor that edit mode swaps in for a "photo" request.
        registerAction(new PageActionBuilder("photo_edit", R.string.ui_photo_edit,
                PhotoEditorPage.class).withParent("photo"));
        registerAction(
                new PageActionBuilder("photo_map", R.string.ui_photo_map,
                        MultiBookPhotoMapPage.class).setNotReusable());
        // The four-argument builder adds a description resource; entries built with three
        // arguments get Message2.NULL as description.
        registerAction(new PageActionBuilder("photo_map_in_book",
                R.string.ui_photo_map_in_book,
                R.string.ui_photo_map_desc, SingleBookPhotoMapPage.class).setNotReusable());

        // book-related
        registerAction(
                new PageActionBuilder("book_list", R.string.ui_book_list,
                        BookListPage.class).withActivity(BookshelfActivity.class)
                        .setNotReusable()

        );
        // Not reusable, like most picker pages in this table.
        registerAction(
                new PageActionBuilder("book_pick", R.string.ui_book_pick,
                        BookPickPage.class).setNotReusable());
        registerAction(
                new PageActionBuilder("book_download", R.string.ui_book_download,
                        BookDownloadPage.class).setNotReusable());
        // Hosted by BookPagesViewActivity and kept reusable; it is the parent that "book_edit"
        // names.
        registerAction(
                new PageActionBuilder("book", R.string.ui_book_view,
                        BookFrontCoverPage.class).withActivity(BookPagesViewActivity.class)
        );
        // Edit mode on "book" opens this page instead of the front cover.
        registerAction(new PageActionBuilder("book_edit",
                R.string.ui_book_edit, BookEditPage.class)
                .withParent("book"));

        // Local and remote info pages are separate codes with no parent link to the front cover.
        addAction("book_local", R.string.ui_book_local_info,
                BookLocalPage.class);
        addAction("book_remote", R.string.ui_book_remote_info,
                BookRemotePage.class);

        // This code and "book_template_update" below share BookInfoEditPage; each gets its own
        // entry, so callers tell them apart only by code.
        addAction("book_info_edit", R.string.ui_book_info_edit, BookInfoEditPage.class);
        addAction("book_template_update", R.string.ui_book_template_update,
                BookInfoEditPage.class);
        // The template editor uses a renderer editor page rather than the book info editor.
        addAction("book_template_edit", R.string.ui_book_template_edit,
                RendererEditorPage.class);

        // book page
        registerAction(new PageActionBuilder("book_chapter",
                R.string.ui_book_chapter_view, R.string.ui_book_chapter_view_desc,
                BookChapterViewerPage.class).setNotReusable());
        // Editor for the chapter viewer; the viewer itself is not reusable, but this editor keeps
        // the default reusable flag.
        registerAction(
                new PageActionBuilder("book_chapter_edit",
                        R.string.ui_book_chapter_edit, BookChapterEditorPage.class)
                        .withParent("book_chapter")
        );

        // client search
        registerAction(
                new PageActionBuilder("client_search", R.string.ui_client_search,
                        ClientSearchInputPage.class).setNotReusable());
        // Result list and result map for client search are reusable, unlike the input page above
        // them.
        addAction("client_search_result", R.string.ui_client_search_result,
                ClientSearchListPage.class);
        addAction("client_search_map", R.string.ui_client_search_map,
                ClientSearchMapPage.class);

        // tag
        registerAction(
                new PageActionBuilder("tag_pick_search", R.string.ui_tag_pick,
                        TagPickPage.class).setNotReusable());
        // Unlike "tag_pick_search", this search page keeps the default reusable flag.
        addAction("tag_search", R.string.ui_tag_search, TagSearchPage.class);
        // Carries a description resource, as the other in-book map pages do.
        registerAction(new PageActionBuilder("tag_map_in_book",
                R.string.ui_tag_map_in_book, R.string.ui_tag_map_desc, TagMapInBookPage.class)
                .setNotReusable());
        // Not reusable, like "tag_map_in_book" above.
        registerAction(new PageActionBuilder("tag_map", R.string.ui_tag_map,
                ClientTagMapPage.class).setNotReusable());
        addAction("tag_view", R.string.ui_tag_view, TagViewerPage.class);
        // Edit mode on "tag_view" yields this editor.
        registerAction(
                new PageActionBuilder("tag_edit", R.string.ui_tag_edit,
                        TagEditorPage.class).withParent("tag_view"));
        // Standalone editor with no parent, so edit mode on "tag_view" never reaches it.
        addAction("tag_attr_edit", R.string.ui_tag_attr_edit,
                TagAttrEditPage.class);

        // data
        addAction("attr_edit", R.string.ui_attr_edit, AttrEditPage.class);
        // Not reusable, with the default BasicActivity host.
        registerAction(
                new PageActionBuilder("photo_album_edit",
                        R.string.ui_photo_album_edit,
                        PhotoAlbumEditorPage.class).setNotReusable());

        // animation
        addAction("page_animation", R.string.ui_page_animation, AnimationPage.class);
        // Day map with a description resource, not reusable.
        registerAction(
                new PageActionBuilder("day_map", R.string.ui_day_map,
                        R.string.ui_day_map_desc,
                        DayMapPage.class).setNotReusable()
        );

        // Favourite list and its recycle bin are separate codes; only the list carries a
        // description.
        registerAction(
                new PageActionBuilder("obj_fav_list", R.string.ui_obj_fav_list,
                        R.string.ui_obj_fav_list_desc,
                        ObjectFavoriteListPage.class).setNotReusable()
        );
        registerAction(
                new PageActionBuilder("obj_fav_recycle_bin",
                        R.string.ui_obj_fav_recycle_bin,
                        ObjectFavoriteRecycleBinPage.class).setNotReusable()
        );
        // The general nearby search and the in-book variant below are separate codes, and only the
        // in-book one has a description.
        registerAction(
                new PageActionBuilder("nearby", R.string.ui_nearby_search,
                        NearbySearchMapPage.class).setNotReusable()
        );
        // Last registration; nothing names it as parent.
        registerAction(
                new PageActionBuilder("nearby_in_book", R.string.ui_nearby_map,
                        R.string.ui_nearby_desc, NearbyInBookPage.class).setNotReusable()
        );
    }

    /**
     * Short form that builds with no description, the BasicActivity host, the reusable flag set
     * and no parent, and returns the registered entry.
     */
    @NonNull
    protected ModuleEntry addAction(@NonNull String name, @StringRes int titleRes,
                                    @NonNull Class<? extends FragmentController> pageClass) {
        return registerAction(new PageActionBuilder(name, titleRes, pageClass));
    }

    /**
     * Resolves the parent by code among entries already registered, throwing
     * IllegalArgumentException if it is missing, then builds the entry and stores it in both
     * indexes. A null or empty parent name, as judged by ObjectUtils.isEmpty, means no parent.
     */
    protected ModuleEntry registerAction(@NonNull PageActionBuilder es) {
        final ModuleEntry parent;
        if (!ObjectUtils.isEmpty(es.parentName)) {
            // Only earlier registrations are visible here, which is why parents must come first.
            parent = findAction(es.parentName);
            if (parent == null)
                throw new IllegalArgumentException("view action not found: " + es.parentName);
        } else {
            parent = null;
        }
        // build does not carry the parent name; the link to the parent exists only in
        // actionsByParent.
        ModuleEntry action = es.build();
        // Keyed by the built entry's code, so findAction and listActions see it from now on.
        actionsByName.put(action.getCode(), action);
        // The parent is the key and the new entry the value, so each parent yields the entry
        // registered with it.
        actionsByParent.put(parent, action);
        return action;
    }

    /**
     * Returns null for an unknown code; ResolvedUrl turns that into an ErrorUrl.
     */
    @Nullable
    public ModuleEntry findAction(@NonNull String name) {
        return actionsByName.get(name);
    }

    /**
     * Returns the entry registered with this one as parent, or null when there is none;
     * ResolvedUrl then shows a toast and keeps the viewer.
     */
    @Nullable
    public ModuleEntry findEditorAction(@NonNull ModuleEntry entry) {
        return actionsByParent.get(entry);
    }

    /**
     * Returns a fresh list each call, so changing it leaves the registry as it is; the order
     * follows the HashMap and is not registration order.
     */
    public List<ModuleEntry> listActions() {
        return new ArrayList<>(actionsByName.values());
    }

    /**
     * Returns the same fixed string whatever the book type parameter is.
     */
    @NonNull
    @Override
    public String getName() {
        return "YomRealizerFactory";
    }

    /**
     * Collects the settings for one page; the registry reads parentName directly, and build turns
     * the rest into a ModuleEntry.
     */
    public static class PageActionBuilder {
        /**
         * Pages are reusable unless setNotReusable is called.
         */
        private boolean reusable = true;

        @NonNull
        private String name;

        @NonNull
        private Message2 titleRes;

        @NonNull
        private Message2 descRes;

        @NonNull
        private Class<? extends FragmentController> pageClass;

        @Nullable
        private Class<? extends YoActivity> activityClass;

        @Nullable
        private String parentName;

        /**
         * A descRes of 0 stands for no description and becomes Message2.NULL; any other value is
         * wrapped as a resource message, and the host defaults to BasicActivity.
         */
        public PageActionBuilder(@NonNull String name, @StringRes int titleRes, @StringRes
                int descRes,
                                 @NonNull Class<? extends FragmentController> pageClass) {
            this.name = name;
            this.titleRes = Message2.ofResId(titleRes);
            this.descRes = descRes == 0 ? Message2.NULL : Message2.ofResId(descRes);
            this.pageClass = pageClass;
            this.activityClass = BasicActivity.class;
            this.reusable = true;
            this.parentName = null;
        }

        /**
         * Delegates with descRes 0, so the entry has no description.
         */
        public PageActionBuilder(@NonNull String name, @StringRes int titleRes,
                                 @NonNull Class<? extends FragmentController> pageClass) {
            this(name, titleRes, 0, pageClass);
        }

        /**
         * Chainable; a second call replaces the earlier host.
         */
        public PageActionBuilder withActivity(Class<? extends YoActivity> activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        /**
         * Chainable and one-way: there is no setter that turns reuse back on.
         */
        public PageActionBuilder setNotReusable() {
            this.reusable = false;
            return this;
        }

        /**
         * Chainable; the name is looked up only when registerAction runs, not here.
         */
        public PageActionBuilder withParent(@NonNull String parentName) {
            this.parentName = parentName;
            return this;
        }

        /**
         * Each call creates a new ModuleEntry from the current settings, leaving out parentName.
         */
        public ModuleEntry build() {
            return new ModuleEntry(this.name, this.titleRes, this.descRes, this.reusable,
                    this.pageClass, this.activityClass);

        }

    }
}
