/*
 * Holds the process-wide current author and object selection, starting as Author.LOCAL with a
 * selection keyed by the local gid. switchAuthor replaces both, points BookFactory at the new
 * author and stops the track, route and photo file services. AuthorDatabaseManager reads getAuthor
 * on each getInstance call, so after a switch the next database access opens the new author's
 * file.
 */
package com.melvario.yomemory.common.database;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.service.PhotoFileScanService;
import com.melvario.yomemory.common.service.RouteFileParseService;
import com.melvario.yomemory.common.service.TrackFileParseService;

public class AuthorSession {
    private static final AuthorSession INSTANCE = new AuthorSession();

    private Author author = Author.LOCAL;
    private ObjectSelection selection =
            new ObjectSelection(Author.LOCAL.getSequence());

    private AuthorSession() {
    }

    public static AuthorSession getInstance() {
        return INSTANCE;
    }

    public Author getAuthor() {
        return this.author;
    }

    public ObjectSelection getSelection() {
        // The selection is withheld only while author is null, which does not happen with the
        // LOCAL default unless a caller sets it so.
        if (null == this.author) {
            return null;
        }
        return this.selection;
    }

    public void switchAuthor(final @NonNull Author author,
            final @NonNull ObjectSelection selection) {
        // Both fields are assigned before BookFactory.updateSource and before the services are
        // stopped, so anything that reads the session during those calls sees the new author.
        // Services are only stopped here; nothing in this method restarts them.
        this.author = author;
        this.selection = selection;
        BookFactory.updateSource(author);
        final Intent trackService = new Intent(YomApp.getApp(), TrackFileParseService.class);
        YomApp.getApp().stopService(trackService);
        final Intent routeService = new Intent(YomApp.getApp(), RouteFileParseService.class);
        YomApp.getApp().stopService(routeService);
        final Intent photoService = new Intent(YomApp.getApp(), PhotoFileScanService.class);
        YomApp.getApp().stopService(photoService);
    }
}
