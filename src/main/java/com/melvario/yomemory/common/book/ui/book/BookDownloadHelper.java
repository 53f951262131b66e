/*
 * Starts a book download by first reconciling any earlier download of the same book with the
 * system DownloadManager, then writing new download records for the book and its front cover as
 * JSON files and starting DownloadService. An earlier book record is loaded from disk and its
 * system status is queried and registered with BookInstallManager. A failed earlier download is
 * removed from the system queue and its record file deleted. A paused, pending, running or
 * successful one keeps its existing book record. The new task items are registered with
 * BookInstallManager last, with a null status.
 */
package com.melvario.yomemory.common.book.ui.book;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookItem;
import com.melvario.yomemory.common.book.storage.DownloadHelper;
import com.melvario.yomemory.common.service.DownloadItem;
import com.melvario.yomemory.common.service.DownloadService;
import com.melvario.yomemory.common.task.factory.TaskFactory;

import org.melvario.cache.FileUtils;

import java.io.File;

public class BookDownloadHelper {
	public static boolean startDownload(@NonNull Activity context, @NonNull com.melvario.yomemory.common.book.ui.book.item.BookItem book) {
		DownloadManager systemService = (DownloadManager) YomApp.getApp()
				.getSystemService(Context.DOWNLOAD_SERVICE);
		// Without the system DownloadManager nothing is recorded or started, yet the method still
		// returns true.
		if (null == systemService) {
			return true;
		}
		Book bookProfile = book.getBook();
		{
			final DownloadItem<Book> previousBookDownload = DownloadHelper.loadBookDownload(bookProfile);
			// Set to true only when the earlier download is paused, pending, running or
			// successful. The book record write further down is then skipped, so the existing
			// record on disk stays in place.
			boolean replaceDownload = false;
			if (null != previousBookDownload) {
				DownloadItem<BookItem.BookItemKey> previousFrontcoverDownload = DownloadHelper.loadPartDownload
						(bookProfile, bookProfile.getFrontCover());
				DownloadHelper.DownloadStatus status = DownloadHelper.queryDownloadStatus(YomApp
						.getApp(), previousBookDownload.getDownloadId());
				BookInstallManager.getInstance().putDownloadState(bookProfile, previousBookDownload,
						previousFrontcoverDownload, status);
				// A missing status becomes -1, and the positive-only check below then leaves the
				// earlier record untouched. For example, with a null status nothing is removed,
				// and the book record is overwritten with the new task.
				int statusCode = null == status ? -1 : status.getStatus();
				if (statusCode > 0) {
					final String downloadPath = DownloadHelper.getDownloadPath(bookProfile);
					// A failed download is dropped from the system queue and its record file is
					// deleted, so the write below starts from a fresh record.
					if (DownloadManager.STATUS_FAILED == statusCode) {
						systemService.remove(previousBookDownload.getDownloadId());
						FileUtils.deleteSafely(new File(downloadPath));
					} else if (DownloadManager.STATUS_PAUSED == statusCode || DownloadManager.STATUS_PENDING == statusCode ||
							DownloadManager.STATUS_RUNNING == statusCode || DownloadManager.STATUS_SUCCESSFUL ==
							statusCode) {
						replaceDownload = true;
					}
				}
			}
			final TaskFactory.BookOnlyTaskFactory bookDownloadTaskFactory = new TaskFactory.BookOnlyTaskFactory(book
					.book);
			DownloadItem<Book> localBookDownload = bookDownloadTaskFactory.createTask(context,
					book.bookDownload);

			// The front cover has its own task and its own record at a part path. That record is
			// rewritten on every call, whatever the earlier book download's state.
			final TaskFactory.BookTaskFactory frontCoverDownloadTaskFactory = new TaskFactory.BookTaskFactory(book
					.book, book.book.getFrontCover());
			DownloadItem<BookItem.BookItemKey> localFrontcoverDownload = frontCoverDownloadTaskFactory.createTask
					(context,
							book.frontcoverDownload);

			if (!replaceDownload) {
				FileUtils.TextFile.writeText(DownloadHelper.getDownloadPath(book.book), new Gson().toJson
								(localBookDownload),
						FileUtils.WriteMode.OVERWRITE);
			}
			FileUtils.TextFile.writeText(DownloadHelper.getPartDownloadPath(book.book, book.book.getFrontCover()),
					new Gson().toJson(localFrontcoverDownload),
					FileUtils.WriteMode.OVERWRITE);

			final Intent intent = new Intent(YomApp.getApp(), DownloadService.class);
			// The service is told which object type to process by the book type code, passed under
			// the "path" extra.
			intent.putExtra("path", ObjectType.BOOK.getCode());
			YomApp.getApp().startService(intent);

			// This replaces the state registered above for the earlier download with the new task
			// items, which have no queried status yet.
			BookInstallManager.getInstance().putDownloadState(bookProfile, localBookDownload, localFrontcoverDownload,
					null);
		}
		return true;
	}
}
