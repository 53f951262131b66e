package com.melvario.yomemory.common.book.ui.track;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;
import com.melvario.yomemory.common.service.TrackFileParseService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.melvario.cache.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The test book with tracks, imported from a GPX file through the app's parse service. */
public final class TrackBook {

    private TrackBook() {
    }

    /** One GPX point. */
    @NonNull
    public static String point(double lat, double lon, int ele, @NonNull String time) {
        return "<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\"><ele>" + ele + "</ele><time>2016-05-26T"
                + time + ":00Z</time></trkpt>";
    }

    /** Creates the book and imports the points as one segment (a gap of four hours splits a track). */
    @NonNull
    public static BookAccessor create(@NonNull String... points) throws IOException {
        final BookAccessor book = BookFixtures.createLocalBook();
        importPoints(points);
        return book;
    }

    /** Imports the points into the local book, as create does. */
    public static void importPoints(@NonNull String... points) throws IOException {
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
        final File dir = new File(YomApp.getInstance().getCacheDir(), "gpx");
        FileUtils.deleteRecursive(dir);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "a.gpx"))) {
            w.write("<?xml version=\"1.0\"?><gpx><trk><trkseg>" + String.join("", points) + "</trkseg></trk></gpx>");
        }
        final Intent intent = new Intent(YomApp.getInstance(), TrackFileParseService.class)
                .putExtra("book", BookFixtures.LOCAL_BOOK).putExtra("path", dir.getAbsolutePath());
        Robolectric.buildIntentService(TrackFileParseService.class, intent).create().handleIntent();
    }
}
