/*
 * Page model for the book list that reads its launch URI. An "install" parameter gives
 * comma-separated file paths, which are kept only when they name existing non-empty files, and
 * takes precedence over "read". A "read" parameter gives a book id to open, and an unparsable id
 * makes the model invalid. The final install list is assigned on every path. The model also holds
 * an edit mode, an install-consumed flag and per-book offline map statuses. It resolves a book's
 * cover to a local JPEG or PNG file, or else to the server URL of a pending download.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.map.offline.MapOfflineManager;

import org.melvario.model.ObjectKey;
import org.melvario.model.TypedItem;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookPickModel extends BookDataPage {
	public static final String INSTALL_PARAM = "install";

	public static final String READ_PARAM = "read";

	private final List<String> installRequestFiles;
	private boolean installRequestConsumed;

	private long readGid;

	private final Map<Book, MapOfflineManager.OfflineStatus> mapOffline;

	private boolean editMode;

	public BookPickModel(@Nullable Uri uri) {
		super(uri);
		this.installRequestConsumed = false;
		this.mapOffline = new HashMap<>();
		readGid = TypedItem.DEFAULT_ID;
		editMode = false;
		// The status set by the parent is kept as is, and only an empty install list is assigned.
		if (Model.LoadState.INVALID == this.getStatus()) {
			//if parent is invalid, we are also invalid
			this.installRequestFiles = new ArrayList<>();
			return;
		}
		if (null != uri) {
			final String installRequest = uri.getQueryParameter(INSTALL_PARAM);
			// For example, "install=/a.zip,/missing.zip" keeps only "/a.zip" if it is a non-empty
			// file. If every path is dropped, the list is empty but the status is still NEED_LOAD,
			// and "read" is ignored.
			if (!ObjectUtils.isEmpty(installRequest)) {
				final String[] files = installRequest.split(",");
				final List<String> installRequestFiles = new ArrayList<>(files.length);
				for (String path : files) {
					final File file = new File(path);
					if (file.exists() && file.isFile() && 0 < file.length()) {
						installRequestFiles.add(path);
					}
				}
				this.installRequestFiles = Collections.unmodifiableList(installRequestFiles);
				this.setStatus(Model.LoadState.NEED_LOAD);
				return;
			}
			final String readRequest = uri.getQueryParameter(READ_PARAM);
			if (!ObjectUtils.isEmpty(readRequest)) {
				try {
					// For example, "read=42" makes hasPendingRead true until clearReadRequest,
					// while "read=abc" marks the model INVALID.
					readGid = Long.parseLong(readRequest);
				} catch (NumberFormatException e) {
					this.installRequestFiles = new ArrayList<>();
					this.setStatus(Model.LoadState.INVALID);
					return;
				}
			}
		}
		// Reached with no URI, no parameters, or a valid read id. It yields an empty install list
		// and NEED_LOAD.
		this.installRequestFiles = new ArrayList<>();
		this.setStatus(Model.LoadState.NEED_LOAD);
	}

	public List<String> getInstallRequestFiles() {
		return installRequestFiles;
	}

	public boolean isInstallRequestConsumed() {
		return installRequestConsumed;
	}

	public void markInstallRequestConsumed() {
		this.installRequestConsumed = true;
	}

	public long getReadGid() {
		return readGid;
	}

	/**
	 * A read request is pending while a book id from the read parameter has not been cleared.
	 */
	public boolean hasPendingRead() {
		return TypedItem.DEFAULT_ID != readGid;
	}

	/**
	 * Drops the read request, so later reloads do not open the book again.
	 */
	public void clearReadRequest() {
		readGid = TypedItem.DEFAULT_ID;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// A change is recorded on every call, even when the value is unchanged.
		markChanged(1);
	}

	/**
	 * check whether the install manager holds no entries
	 *
	 * @return the install manager's empty state
	 */
	public boolean hasPendingDownload() {
		return BookInstallManager.getInstance().isEmpty();
	}

	/**
	 * get local or remote uri for the book cover
	 *
	 * @return cover uri
	 */
	public String getCoverUri(@NonNull Book book) {
		// The install state is used only by the remote fallback at the end.
		final BookItem state = BookInstallManager.getInstance().getState(book);
		final ObjectKey cover = book.getFrontCover();
		// Only covers whose type loosely equals the FILE code are resolved. Any other cover gives
		// null.
		if (null == cover || !ObjectUtils.equalsLoosely(ObjectType.FILE.getCode(), cover.getType())) {
			return null;
		}
		// The JPEG file is checked before the PNG one, so the JPEG wins when both exist.
		File coverFileJpg = new File(BookFileUtil.buildPageFilePath(book, ObjectType.FILE, cover.getId(),
				BookFileType.JPEG));
		if (coverFileJpg.exists()) {
			return Uri.fromFile(coverFileJpg).toString();
		}
		File coverFilePng = new File(BookFileUtil.buildPageFilePath(book, ObjectType.FILE, cover.getId(),
				BookFileType.PNG));
		if (coverFilePng.exists()) {
			return Uri.fromFile(coverFilePng).toString();
		}
		// isInstance is false for a null state, so a book that is not being downloaded and has no
		// local cover gives null.
		if (BookItem.DownloadItem.class.isInstance(state)) {
			final BookItem.DownloadItem download = (BookItem.DownloadItem) state;
			// Unlike the local cases, this is the server file URL.
			return download.getTaskCallback().getServerFile().getUrl();
		} else {
			return null;
		}
	}

	MapOfflineManager.OfflineStatus getOfflineMap(@NonNull Book book) {
		// Returns null when no offline status has been stored for the book.
		return this.mapOffline.get(book);
	}

	void setDownloadProgress(@NonNull Book book, @NonNull MapOfflineManager.OfflineStatus state) {
		this.mapOffline.put(book, state);
	}

	void clearOfflineMaps() {
		this.mapOffline.clear();
	}
}
