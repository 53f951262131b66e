/*
 * Reads the picker's settings from a data URI query: an accept mode, comma-separated suffixes,
 * comma-separated MIME types and a starting directory. It also holds the directory listing, the
 * sort order and the list style that the view reads. setFiles replaces the stored directory and
 * its entries. Each adapter build then keeps the entries that pass matchesFilter (plus every
 * directory) and sorts them with getComparator. acceptFile tells which rows are checked. Sort type
 * and list style are changed by the view's menus, and FilePickState carries lastDir in and out of
 * option maps under the key "LastDir".
 */
package com.melvario.yomemory.common.ui.pick;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.UiOption;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.ui.ListStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melvario.cache.FileLengthComparator;
import org.melvario.cache.FileNameComparator;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

/**
 * Model@MVC
 *
 */
public class FilePickModel extends PickModel<String> {
    /**
     * The view treats this directory as the top of navigation: the breadcrumb stops here, and the
     * parent button counts it as root.
     */
    static final File SD_DIR = Environment.getExternalStorageDirectory();
    /**
     * parameter for UI:
     * accept mode: [FILE, DIRECTORY,BOTH]
     */
    public static final String PARAM_ACCEPT_MODE = "accept_mode";
    /**
     * parameter of UI:
     * accepted mime types
     */
    public static final String PARAM_MIME = "mime";
    /**
     * parameter of UI:
     * accepted suffix
     */
    public static final String PARAM_SUFFIX = "suffix";
    /**
     * parameter of UI:
     * directory
     */
    public static final String PARAM_DIR = "dir";
    /**
     * Raw query string of the data URI, or "" when there is no URI or no query; getPageTitle
     * returns it unchanged.
     */
    @NonNull
    final String args;
    /**
     * Decides whether directories, plain files or both can pass matchesFilter; it falls back to
     * BOTH when the parameter is missing or is not an exact enum name.
     */
    private final AcceptMode acceptMode;
    /**
     * Lower-cased suffixes with no dot; null means no suffix filter, and when set it is checked
     * before mime and overrides it.
     */
    private final Set<String> suffix;
    /**
     * MIME types kept as given, not lower-cased; they are consulted only when suffix is null.
     */
    private final Set<String> mime;
    /**
     * Unfiltered, unsorted entries of currentDir; each adapter copies, filters and sorts its own
     * list from these.
     */
    private final List<File> files = new ArrayList<>(10);
    /**
     * Built once so every adapter rebuild reuses the same comparator instance chosen by
     * getComparator.
     */
    private final FileNameComparator nameAscComparator = new FileNameComparator(false);
    private final FileNameComparator nameDescComparator = new FileNameComparator(true);
    private final FileLengthComparator sizeAscComparator = new FileLengthComparator(false);
    private final FileLengthComparator sizeDescComparator = new FileLengthComparator(true);
    @NonNull
    private final FilePickState uiOption = new FilePickState();
    /**
     * Stays null until setFiles runs; the view draws nothing while it is null.
     */
    private File currentDir = null;
    @NonNull
    private FilePickModel.SortType sortType = FilePickModel.SortType.NAME_ASC;
    @NonNull
    private ListStyle listStyle = ListStyle.LIST;

    /**
     * Constructor
     *
     * @param dataUri data uri
     */
    public FilePickModel(@Nullable final Uri dataUri) {
        super(dataUri);
        // With no URI every entry kind passes and there are no suffix or MIME limits.
        if (dataUri == null) {
            acceptMode = AcceptMode.BOTH;
            suffix = null;
            mime = null;
            args = "";
        } else {
            if (dataUri.getQuery() == null) {
                args = "";
            } else {
                args = dataUri.getQuery();
            }
            // valueOf needs the exact constant name, so "file" throws and reaches the invalid
            // branch below, while "FILE" is accepted.
            String qa = dataUri.getQueryParameter(PARAM_ACCEPT_MODE);
            if (ObjectUtils.isEmpty(qa)) {
                acceptMode = AcceptMode.BOTH;
            } else {
                @Nullable AcceptMode am = null;
                try {
                    am = AcceptMode.valueOf(qa);
                } catch (IllegalArgumentException ignore) {
                    // handled below as invalid
                }
                // The fields are final, so all of them must be set before this early return; the
                // empty suffix set makes matchesFilter reject every entry, and the dir parameter
                // is never read.
                if (am == null) {
                    acceptMode = AcceptMode.BOTH;
                    suffix = new HashSet<>();
                    mime = new HashSet<>();
                    setStatus(Model.LoadState.INVALID);
                    return;
                }
                acceptMode = am;
            }
            qa = dataUri.getQueryParameter(PARAM_SUFFIX);
            if (ObjectUtils.isEmpty(qa)) {
                this.suffix = null;
            } else {
                suffix = new HashSet<>();
                // Splits on commas without trimming, so "JPG,png" gives {"jpg","png"} but "jpg,
                // png" keeps " png" with its leading space.
                final String[] sa = qa.split(",");
                for (String s : sa) {
                    suffix.add(s.toLowerCase());
                }
            }
            qa = dataUri.getQueryParameter(PARAM_MIME);
            if (ObjectUtils.isEmpty(qa)) {
                mime = null;
            } else {
                mime = new HashSet<>();
                Collections.addAll(mime, qa.split(","));
            }
            // The directory the caller asks to start in; the page lists lastDir.
            uiOption.lastDir = dataUri.getQueryParameter(PARAM_DIR);
        }

    }

    @Nullable
    @Override
    protected String parseItem(@NonNull final String data) {
        // Items are stored through toPath, which returns the string unchanged here.
        return toPath(data);
    }

    @NonNull
    @Override
    public FilePickState getUiOption() {
        return uiOption;
    }

    @Override
    public String getPageTitle() {
        return args;
    }

    /**
     * Whether a file is selected
     *
     * @param file a file
     * @return true if the file's path is selected
     */
    public boolean acceptFile(@Nullable final File file) {
        if (file == null) {
            return false;
        }
        // Selection is keyed by absolute path, the same form FileListAdapter.getKey produces, so
        // both must keep using getAbsolutePath.
        return isSelected(file.getAbsolutePath());
    }

    /**
     * Checks the entry kind first, then the suffix set, then the MIME types, and passes everything
     * when neither is set; directory names go through the same suffix test.
     */
    boolean matchesFilter(final File file) {
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            if (AcceptMode.FILE == acceptMode) {
                return false;
            }
        } else {
            if (AcceptMode.DIRECTORY == acceptMode) {
                return false;
            }
        }

        final String name = file.getName();
        // The suffix is the text after the last dot, lower-cased: "Photo.JPG" gives "jpg",
        // ".bashrc" gives "bashrc", and "README" gives "".
        final int lastDotIndex = name.lastIndexOf('.');
        final String suffix;
        if (lastDotIndex >= 0) {
            suffix = name.substring(lastDotIndex + 1, name.length()).toLowerCase();
        } else {
            suffix = "";
        }
        if (this.suffix != null) {
            return this.suffix.contains(suffix);
        }
        if (mime != null) {
            // A MIME type that maps to BookFileType.ALL accepts any name; otherwise the suffix
            // must appear in that type's suffix list, and the first match wins.
            for (final String type : mime) {
                final BookFileType bft = BookFileType.findByMimeType(type);
                if (BookFileType.ALL.equals(bft)) {
                    return true;
                }
                if (bft.getAllSuffix().contains(suffix)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    void setFiles(final File currentDir, final List<File> files) {
        this.currentDir = currentDir;
        this.files.clear();
        // The entries are copied into the owned list, so later changes to the caller's list do not
        // reach the model.
        this.files.addAll(files);
    }

    List<File> getFiles() {
        // Returns the internal list itself, not a copy.
        return files;
    }

    public File getCurrentDir() {
        return currentDir;
    }

    /**
     * set sort type
     *
     * @param sortType sort type
     */
    public void setSortType(@NonNull final FilePickModel.SortType sortType) {
        this.sortType = sortType;
    }

    /**
     * get comparator
     *
     * @return comparator
     */
    Comparator<File> getComparator() {
        switch (sortType) {
            case NAME_ASC:
                return nameAscComparator;
            case NAME_DESC:
                return nameDescComparator;
            case SIZE_ASC:
                return sizeAscComparator;
            case SIZE_DESC:
                return sizeDescComparator;
        }
        // Each constant is handled in the switch; this return only satisfies the compiler.
        return sizeAscComparator;
    }

    /**
     * get current list style
     *
     * @return list style
     */
    @NonNull
    public ListStyle getListStyle() {
        return listStyle;
    }

    /**
     * set list style
     *
     * @param listStyle new style
     */
    public void setListStyle(@NonNull final ListStyle listStyle) {
        this.listStyle = listStyle;
    }

    /**
     * convert data to path string
     *
     * @param data data
     * @return path
     */
    @Nullable
    protected String toPath(@NonNull final String data) {
        return data;
    }

    /**
     * hint is a string resource that the view shows as a toast when this order is chosen.
     */
    enum SortType {
        NAME_ASC(R.string.ui_list_sort_name_asc),
        NAME_DESC(R.string.ui_list_sort_name_desc),
        SIZE_ASC(R.string.ui_list_sort_size_asc),
        SIZE_DESC(R.string.ui_list_sort_size_desc);
        final int hint;

        SortType(final int id) {
            hint = id;
        }
    }

    /**
     * Persists the last directory under "LastDir": applyOptions overwrites lastDir with the map's
     * value (null when absent), and isSupported writes it back into the map and returns true in
     * every case.
     */
    public static class FilePickState extends UiOption {
        String lastDir;

        @Override
        public void applyOptions(@NonNull final Map<String, String> options) {
            lastDir = options.get("LastDir");
        }

        @Override
        public boolean isSupported(@NonNull final Map<String, String> m) {
            m.put("LastDir", lastDir);
            return true;
        }
    }

    public enum AcceptMode {
        FILE, DIRECTORY, BOTH
    }

}
