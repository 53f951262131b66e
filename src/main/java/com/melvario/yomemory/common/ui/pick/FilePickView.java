/*
 * Renders the file picker page: a breadcrumb bar, a parent button, show-mode and sort popup menus,
 * and a RecyclerView of the current directory's entries. On a model event, onModelEvent re-titles
 * the toolbar, rebuilds the breadcrumbs and rewires the buttons, then calls refreshList.
 * refreshList picks the layout manager and divider for the model's list style and installs a new
 * FileListAdapter. That adapter copies the model's entries, keeps every directory and every file
 * that passes the model filter, and sorts them with the model's comparator. Its holders draw an
 * icon or suffix badge and a selector, and ListItemHolder adds a child count or a size. Breadcrumb
 * taps, the parent button and directory taps all navigate through owner.openDir.
 */
package com.melvario.yomemory.common.ui.pick;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.ui.FullyGridLayoutManager;
import com.melvario.yomemory.common.ui.ListStyle;
import com.melvario.yomemory.common.ui.decoration.GridDividerDecoration;
import com.melvario.yomemory.common.ui.decoration.OrientedDividerDecoration;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.melvario.mvc.Model;
import org.melvario.ui.Selectable2;
import org.melvario.ui.UiUtil;
import org.melvario.ui.ViewBinder;
import org.melvario.util.MediaType;
import org.melvario.util.ObjectUtils;

/**
 * File pick view
 *
 */
public class FilePickView extends PickView<String, FilePickModel> {
    /**
     * Listeners are created once and shared by every adapter and popup built later.
     */
    private final PopupMenu.OnMenuItemClickListener showModeListener = new ShowModeMenuListener();
    private final PopupMenu.OnMenuItemClickListener sortListener = new SortMenuListener();
    private final FileClickListener fileClickListener = new FileClickListener();
    /**
     * Used only to inflate breadcrumb items; row layouts come through the holders.
     */
    private final LayoutInflater inflater;
    //UI
    @SuppressWarnings("NullableProblems")
    private ViewGroup pathLayout;
    @SuppressWarnings("NullableProblems")
    private View parentButton;
    @SuppressWarnings("NullableProblems")
    private View showModeButton;
    @SuppressWarnings("NullableProblems")
    private View sortButton;

    @SuppressWarnings("NullableProblems")
    private RecyclerView recyclerView;
    /**
     * Both decorations are created lazily and kept, so refreshList can remove the one that does
     * not belong to the current style.
     */
    private GridDividerDecoration smallIconDecoration;
    private OrientedDividerDecoration listDecoration;

    FilePickView(@NonNull final FilePickPage owner) {
        super(owner);
        inflater = LayoutInflater.from(getActivity());
    }

    @Override
    public ViewGroup createView(@NonNull final LayoutInflater inflater, final ViewGroup container) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.file_pick_fragment, null);
        pathLayout = (ViewGroup) findView(root, R.id.file_pick_path);
        parentButton = findView(root, R.id.file_pick_parent);
        showModeButton = findView(root,R.id.file_pick_show_mode);
        sortButton = findView(root, R.id.file_pick_SortByName);
        recyclerView = (RecyclerView) findView(root, R.id.file_pick_result);
        // Only a starting layout; refreshList replaces it to match the list style.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return root;
    }

    @Override
    public void onDestroyView() {
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        // Each guard returns quietly, so nothing is drawn until the owner, its activity and a
        // current directory all exist.
        final FilePickPage owner = (FilePickPage) getOwner();
        if (owner == null) {
            return;
        }
        final Activity activity = owner.getHostActivity();
        if (activity == null) {
            return;
        }
        final FilePickModel model = getModel();
        final File currentDir = model.getCurrentDir();
        if (currentDir == null) {
            return;
        }
        {
            parentButton.setVisibility(View.VISIBLE);
            final File newParentDir = currentDir.getParentFile();
            final Toolbar toolbar = owner.getToolbar();
            if (toolbar != null) {
                // This is a substring test on path strings. With SD_DIR "/storage/emulated/0", a
                // current directory of "/storage/emulated" or of "/storage/emulated/0" is treated
                // as root, and a filesystem root with no parent is also root.
                if (newParentDir == null || FilePickModel.SD_DIR.getAbsolutePath().contains(currentDir.getAbsolutePath())) {
                    toolbar.setTitle(R.string.ui_File_root);
                    // At root the button stays visible but only shows a toast instead of
                    // navigating.
                    parentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            UiUtil.showToast(R.string.ui_File_hint_ReachedRoot);
                        }
                    });
                } else {
                    toolbar.setTitle(currentDir.getName());
                    parentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            owner.openDir(newParentDir);
                        }
                    });
                }
                // A non-empty model title replaces the directory-based title set just above.
                if (!ObjectUtils.isEmpty(model.getTitle())) {
                    toolbar.setTitle(model.getTitle());
                }
            }
        }
        {
            // Old crumbs are cleared first so the crumbs of each event do not pile up.
            pathLayout.removeAllViews();
            buildPath(currentDir);
        }
        // The menu listeners are set again on each event so they capture the activity from this
        // event.
        showModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                UiUtil.showPopupMenu(activity, showModeButton, R.menu.file_show_mode_menu, showModeListener);
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                UiUtil.showPopupMenu(activity, sortButton, R.menu.file_sort_menu, sortListener);
            }
        });
        // Rebuilds the adapter so the new directory's entries appear.
        refreshList();
    }

    private void refreshList() {
        final FilePickPage owner = (FilePickPage) getOwner();
        if (owner == null) {
            return;
        }
        final FragmentActivity activity = owner.getHostActivity();
        if (activity == null) {
            return;
        }
        final ListStyle listStyle = getModel().getListStyle();
        // SMALL_ICON uses a five-column grid. The other style's divider is removed, and this one
        // is removed before it is added so repeated refreshes never stack the same decoration
        // twice.
        if (ListStyle.SMALL_ICON == listStyle) {
            recyclerView.setLayoutManager(new FullyGridLayoutManager(getActivity(), 5));
            if (listDecoration != null) {
                recyclerView.removeItemDecoration(listDecoration);
            }
            if (smallIconDecoration == null) {
                smallIconDecoration = new GridDividerDecoration(activity);
            }
            recyclerView.removeItemDecoration(smallIconDecoration);
            recyclerView.addItemDecoration(smallIconDecoration);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            if (smallIconDecoration != null) {
                recyclerView.removeItemDecoration(smallIconDecoration);
            }
            if (listDecoration == null) {
                listDecoration = new OrientedDividerDecoration(activity, 1);
            }
            recyclerView.removeItemDecoration(listDecoration);
            recyclerView.addItemDecoration(listDecoration);
        }
        // A new adapter copies, filters and sorts the files again and picks its holder type from
        // the current list style.
        recyclerView.setAdapter(new FileListAdapter(this));
    }

    /**
     * 创建路径及按钮
     */
    private void buildPath(final File f) {
        final FilePickPage owner = (FilePickPage) getOwner();
        if (owner == null) {
            return;
        }
        final List<View> viewList = new ArrayList<>();
        File dir = f;
        while (dir != null) {
            final View pathItem = inflater.inflate(R.layout.file_pick_pathitem, null);
            final Button btn = (Button) pathItem.findViewById(R.id.file_pick_PathItem);
            btn.setText(dir.getName());
            final File target = dir;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    owner.openDir(target);
                }
            });
            viewList.add(pathItem);
            // File.equals compares path names, so a path spelled differently from SD_DIR walks
            // past it up to the filesystem root.
            if (FilePickModel.SD_DIR.equals(dir)) {
                btn.setText("/");
                break;
            }
            dir = dir.getParentFile();
        }

        for (int i = viewList.size() - 1; i >= 0; i--) {
            final LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            pathLayout.addView(viewList.get(i), params);
        }
    }

    /**
     * Tapping a directory navigates into it; accept returns true for every item, including when
     * the owner is gone.
     */
    private class FileClickListener implements PickAdapter.ItemFilter<File> {

        @Override
        public boolean accept(final int position, @NonNull final File item) {
            final FilePickPage owner = (FilePickPage) getOwner();
            if (owner == null) {
                return true;
            }
            if (item.isDirectory()) {
                owner.openDir(item);
            }
            return true;
        }
    }

    /**
     * 显示模式切换事件监听器.
     */
    private class ShowModeMenuListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(final MenuItem menu) {
            final int id = menu.getItemId();
            ListStyle style;
            switch (id) {
                case R.id.menu_show_mode_list:
                    style = ListStyle.LIST;
                    break;
                case R.id.menu_show_mode_small_icon:
                    style = ListStyle.SMALL_ICON;
                    break;
                default:
                    return false;
            }
            // The style is stored on the model before refreshList, because refreshList and the new
            // adapter read it from there.
            getModel().setListStyle(style);
            refreshList();
            return true;
        }
    }

    private class SortMenuListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(final MenuItem menuItem) {
            final FilePickModel.SortType newSortType;
            switch (menuItem.getItemId()) {
                case R.id.menu_sort_by_name_asc:
                    newSortType = FilePickModel.SortType.NAME_ASC;
                    break;
                case R.id.menu_sort_by_name_desc:
                    newSortType = FilePickModel.SortType.NAME_DESC;
                    break;
                case R.id.menu_sort_by_size_asc:
                    newSortType = FilePickModel.SortType.SIZE_ASC;
                    break;
                case R.id.menu_sort_by_size_desc:
                    newSortType = FilePickModel.SortType.SIZE_DESC;
                    break;
                default:
                    return false;
            }
            // A sort change keeps the layout manager, so only a new adapter is needed to sort
            // again; the toast shows the chosen order's hint.
            getModel().setSortType(newSortType);
            UiUtil.showToast(newSortType.hint);
            recyclerView.setAdapter(new FileListAdapter(FilePickView.this));
            return true;
        }
    }

    /**
     * Holds its own copy of the directory entries, taken once at construction, so model changes
     * show only after a new adapter is set.
     */
    private static class FileListAdapter extends PickAdapter<String, File, FilePickModel, FilePickView, FileItemHolder> {
        final List<File> files = new ArrayList<>();
        private final ListStyle listStyle;

        @Nullable
        @Override
        protected FileItemHolder createViewHolder(final ViewGroup parent, final int viewType, @NonNull final FilePickView item, @NonNull final LayoutInflater inflater) {
            return createItemHolder(parent, viewType, item, inflater);
        }

        @Nullable
        @Override
        protected String getKey(final int position) {
            // The key is the absolute path, the form FilePickModel.acceptFile checks against the
            // selection.
            return getPath(position);
        }

        FileListAdapter(@NonNull final FilePickView pickView) {
            super(pickView, (FilePickPage) pickView.getOwner(), pickView.recyclerView);
            setFilter(pickView.fileClickListener);
            final FilePickModel model = pickView.getModel();
            // The style is captured once; createItemHolder uses it, so a style change needs the
            // new adapter that refreshList builds.
            listStyle = model.getListStyle();
            for (final File file : pickView.getModel().getFiles()) {
                // Directories are kept even when matchesFilter rejects them, for example in FILE
                // mode, so the user can still navigate; they just get no selector.
                if (file.isDirectory() || model.matchesFilter(file)) {
                    files.add(file);
                }
            }
            Collections.sort(files, model.getComparator());
        }

        @Nullable
        protected FileItemHolder createItemHolder(final ViewGroup viewGroup, final int viewType, @NonNull final FilePickView pickView, @NonNull final LayoutInflater inflater) {
            if (ListStyle.SMALL_ICON == listStyle) {
                return new SmallIconHolder(this, viewGroup, pickView.getModel().isSingle());
            }
            return new ListItemHolder(this, viewGroup, pickView.getModel().isSingle());
        }

        @Override
        public Object getItem(final int position) {
            return getFile(position);
        }

        public File getFile(final int position) {
            return files.get(position);
        }

        @Nullable
        protected String getPath(final int position) {
            return getFile(position).getAbsolutePath();
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }

    private abstract static class FileItemHolder extends PickViewHolder<String, File, FilePickModel, FilePickView, FileListAdapter> {
        /**
         * Field initializers run after the superclass constructor returns, so itemView already
         * holds the inflated layout here.
         */
        private final ImageView dirIcon = (ImageView) itemView.findViewById(R.id.file_pick_DirItem_DirIcon);
        private final SimpleDraweeView imageIcon = (SimpleDraweeView) itemView.findViewById(R.id.file_pick_DirItem_ImageIcon);
        private final TextView nameView = (TextView) itemView.findViewById(R.id.file_pick_DirItem_file_name);
        private final TextView suffixView = (TextView) itemView.findViewById(R.id.file_pick_DirItem_suffix);
        private final Selectable2 selector;

        FileItemHolder(final FileListAdapter adapter, final ViewGroup parent, @LayoutRes final int layout, final boolean single) {
            super(adapter, parent, layout, single);
            selector = ViewBinder.fromRadioOrCheckBox(itemView, single, R.id.file_pick_DirItem_radio, R.id.file_pick_DirItem_check);
        }

        @Nullable
        @Override
        public Selectable2 getSelector() {
            return selector;
        }

        private boolean isImage(@NonNull final File file) {
            // The full path is passed for the suffix lookup; an unknown type gives null and counts
            // as not an image.
            final BookFileType bft = BookFileType.findBySuffix(file.getAbsolutePath());
            return (bft != null && MediaType.IMAGE == bft.getTopType());
        }

        @Override
        protected boolean bindData(@NonNull final File file, @NonNull final LayoutInflater inflater, @NonNull final FilePickView pickView) {
            final FilePickModel model = pickView.getModel();
            final String name = file.getName();
            nameView.setText(name);
            // Exactly one of the three indicators is shown: the folder icon for directories, a
            // thumbnail for images, and a suffix badge for anything else.
            if (file.isDirectory()) {
                dirIcon.setVisibility(View.VISIBLE);
                imageIcon.setVisibility(View.GONE);
                suffixView.setVisibility(View.GONE);
            } else if (isImage(file)) {
                dirIcon.setVisibility(View.GONE);
                imageIcon.setVisibility(View.VISIBLE);
                suffixView.setVisibility(View.GONE);
                final int originalSize = ThumbnailUtil.fileIconSize;
                // The thumbnail path depends on the file path, its modification time and the icon
                // size, so an edited file gets a new path. An existing thumbnail is reused;
                // otherwise one is generated during binding, and if that fails the broken-image
                // icon is shown.
                final String thumbPath = AppPaths.getThumbnailPath(file.getAbsolutePath(), file.lastModified(), originalSize);
                final File thFile = new File(thumbPath);
                if (thFile.exists()) {
                    imageIcon.setImageURI(Uri.fromFile(thFile));
                } else if (ThumbnailUtil.makeThumbnailFile(file.getAbsolutePath(), thumbPath, originalSize)) {
                    imageIcon.setImageURI(Uri.fromFile(thFile));
                } else {
                    imageIcon.setImageResource(ThumbnailUtil.brokenImageIcon);
                }
            } else {
                dirIcon.setVisibility(View.GONE);
                imageIcon.setVisibility(View.GONE);
                suffixView.setVisibility(View.VISIBLE);
                final int lastDot = name.lastIndexOf('.');
                final String suffix;
                if (lastDot >= 0) {
                    suffix = name.substring(lastDot + 1, name.length());
                    // Suffixes longer than three characters become two characters plus "*": "jpeg"
                    // shows "JP*", "pdf" shows "PDF", and a name with no dot shows an empty badge.
                    if (suffix.length() > 3) {
                        suffixView.setText((suffix.substring(0, 2) + '*').toUpperCase(Locale.US));  // 前2个字,例如JE*
                    } else {
                        suffixView.setText(suffix.toUpperCase(Locale.US));
                    }
                } else {
                    suffixView.setText("");
                }
            }
            // Only entries that pass the filter get a selector, checked by path; INVISIBLE hides
            // it but keeps its layout space, so rows stay aligned.
            if (model.matchesFilter(file)) {
                selector.setVisibility(View.VISIBLE);
                selector.setChecked(model.acceptFile(file));
            } else {
                selector.setVisibility(View.INVISIBLE);
            }
            // Returning false lets subclasses go on binding; true would make ListItemHolder stop
            // after this part.
            return false;
        }
    }

    private static class ListItemHolder extends FileItemHolder {
        private final TextView descView = (TextView) itemView.findViewById(R.id.file_pick_DirItem_file_desc);

        ListItemHolder(final FileListAdapter adapter, final ViewGroup parent, final boolean single) {
            super(adapter, parent, R.layout.file_pick_list_mode_item, single);
        }

        @Override
        protected boolean bindData(@NonNull final File file, @NonNull final LayoutInflater inflater, @NonNull final FilePickView pickView) {
            if (super.bindData(file, inflater, pickView)) {
                return true;
            }
            // The count or size is formatted with the default locale's digit grouping, so 12345
            // shows as "12,345" in a US locale.
            final NumberFormat format = NumberFormat.getNumberInstance();
            if (file.isDirectory()) {//是文件夹,显示内部文件数
                // list() is null when the directory cannot be read
                final String[] children = file.list();
                descView.setText(itemView.getContext().getResources().getString(R.string.file_attribute_subfiles, format.format(children == null ? 0 : children.length)));
            } else {
                // File length is in bytes.
                descView.setText(itemView.getContext().getResources().getString(R.string.file_attribute_size, format.format(file.length())));
            }
            return false;
        }
    }

    /**
     * Differs from ListItemHolder only in its layout and in having no description line.
     */
    private static class SmallIconHolder extends FileItemHolder {

        SmallIconHolder(final FileListAdapter adapter, final ViewGroup parent, final boolean single) {
            super(adapter, parent, R.layout.file_pick_small_icon_mode_item, single);
        }

    }

}
