/*
 * Supplies location lists: a fixed hard-coded track with consecutive timestamps, and the starting
 * locations of recorded tracks gathered from a set of books. It also holds shared defaults, the
 * local author and an object selection built from that author's sequence. Both methods build a new
 * ArrayList per call and keep no state between calls.
 */
package com.melvario.yomemory.common.app;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.database.ObjectSelection;

import org.melvario.location.ProviderLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SampleTrackData {

    /**
     * Default book name, protected so subclasses and the package can share it.
     */
    protected static final String defaultBookName = "我的新书";
    protected static final String blankText = "";

    /**
     * storage reads storageType in its initializer, so storageType must be declared first; Java
     * rejects the forward reference otherwise.
     */
    public static final Author storageType = Author.LOCAL;
    public static final ObjectSelection storage = new ObjectSelection(storageType.getSequence());

    /**
     * Builds a fixed sample track; each point gets the next millisecond as its time.
     */
    public static List<ProviderLocation> createSampleTrack() {
        List<ProviderLocation> locations = new ArrayList<>();

        // The time is pre-incremented before each use: with a clock value T, the template gets T+1
        // and the first listed point T+2.
        long time = System.currentTimeMillis();
        // The template itself is never added to the list; every entry is derived from it through
        // withTime and withCoordinates.
        ProviderLocation startLocation = new ProviderLocation(++time, 30.0, 120, 0);

        // Each entry takes two coordinates and a third value; across the list the second
        // coordinate falls overall from 121.469549 to 85.964347, and the third value is 0 on many
        // points and reaches 4979 at most.
        locations.add(startLocation.withTime(++time).withCoordinates(31.231848, 121.469549, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(31.115255, 121.048900, 4));
        locations.add(startLocation.withTime(++time).withCoordinates(30.865932, 120.097435, 31));
        locations.add(startLocation.withTime(++time).withCoordinates(30.900003, 119.407380, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.951880, 118.757560, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.637670, 117.859300, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.508886, 117.051050, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.819265, 116.349350, 430));
        locations.add(startLocation.withTime(++time).withCoordinates(30.827707, 116.021194, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.771883, 115.37705, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.548180, 114.25705, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.561180, 114.30299, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.365767, 113.43882, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.319122, 112.23610, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.518997, 111.40251, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.625347, 110.92737, 818));
        locations.add(startLocation.withTime(++time).withCoordinates(30.611702, 110.82579, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.642904, 110.32348, 1133));
        locations.add(startLocation.withTime(++time).withCoordinates(30.550770, 109.900635, 1133));
        locations.add(startLocation.withTime(++time).withCoordinates(30.324207, 109.49254, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.300802, 108.95438, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.814058, 108.36429, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.663706, 107.776436, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.738281, 107.212425, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.787470, 106.691124, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.775917, 105.708300, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.279053, 105.027930, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.645863, 104.044250, 500));
        // This point differs from the one before only in the later decimal places, so the list
        // holds two nearly identical consecutive entries.
        locations.add(startLocation.withTime(++time).withCoordinates(30.645891, 104.044260, 500));

        // Blank lines only group the points in the source; the list stays one continuous sequence
        // with no gap in time.
        locations.add(startLocation.withTime(++time).withCoordinates(30.006989, 102.991290, 618));
        locations.add(startLocation.withTime(++time).withCoordinates(29.942790, 102.386590, 1490));
        locations.add(startLocation.withTime(++time).withCoordinates(29.895277, 102.222600, 1315));
        locations.add(startLocation.withTime(++time).withCoordinates(29.914388, 102.230842, 2000));
        locations.add(startLocation.withTime(++time).withCoordinates(30.062050, 102.001690, 2500));
        locations.add(startLocation.withTime(++time).withCoordinates(30.024654, 101.526360, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(29.986775, 100.903900, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(29.992168, 100.277310, 3940));
        locations.add(startLocation.withTime(++time).withCoordinates(30.222198, 99.856170, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.285001, 99.546562, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.011040, 99.111916, 2586));
        locations.add(startLocation.withTime(++time).withCoordinates(29.710869, 98.625055, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(29.686214, 98.594930, 3869));
        locations.add(startLocation.withTime(++time).withCoordinates(29.552616, 98.315849, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(29.666910, 97.847370, 3813));

        locations.add(startLocation.withTime(++time).withCoordinates(29.893648, 97.633336, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.211376, 97.293210, 4122));
        locations.add(startLocation.withTime(++time).withCoordinates(30.129963, 97.286750, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.058172, 96.923350, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(29.669704, 96.718185, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(29.501760, 96.731880, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(29.858158, 95.770920, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(30.019863, 95.002320, 2244));

        locations.add(startLocation.withTime(++time).withCoordinates(29.707605, 94.729550, 3444));
        locations.add(startLocation.withTime(++time).withCoordinates(29.610496, 94.651969, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(29.656492, 94.362724, 2996));

        locations.add(startLocation.withTime(++time).withCoordinates(29.887098, 93.248184, 3414));
        locations.add(startLocation.withTime(++time).withCoordinates(29.895182, 92.483150, 4402));
        locations.add(startLocation.withTime(++time).withCoordinates(29.827101, 92.343734, 0));
        locations.add(startLocation.withTime(++time).withCoordinates(29.666195, 91.132130, 3654));

        locations.add(startLocation.withTime(++time).withCoordinates(29.352268, 90.738265, 3588));
        locations.add(startLocation.withTime(++time).withCoordinates(29.125719, 90.438875, 4452));
        // Another nearly identical pair: only the last decimal places differ from the previous
        // point.
        locations.add(startLocation.withTime(++time).withCoordinates(29.125712, 90.438874, 4452));

        locations.add(startLocation.withTime(++time).withCoordinates(28.966686, 90.397119, 4472));
        locations.add(startLocation.withTime(++time).withCoordinates(28.909670, 89.601581, 4023));
        locations.add(startLocation.withTime(++time).withCoordinates(29.269678, 88.875022, 3859));
        locations.add(startLocation.withTime(++time).withCoordinates(29.088596, 87.637316, 4018));
        locations.add(startLocation.withTime(++time).withCoordinates(28.635309, 87.175795, 4312));
        locations.add(startLocation.withTime(++time).withCoordinates(28.422541, 87.021567, 4152));
        locations.add(startLocation.withTime(++time).withCoordinates(28.196335, 86.825345, 4979));
        locations.add(startLocation.withTime(++time).withCoordinates(28.584854, 86.612724, 4333));
        locations.add(startLocation.withTime(++time).withCoordinates(28.749844, 86.160517, 4496));
        locations.add(startLocation.withTime(++time).withCoordinates(28.160086, 85.980612, 3741));
        // This is the 73rd listed point, so with a clock value T its time is T+74.
        locations.add(startLocation.withTime(++time).withCoordinates(27.972716, 85.964347, 3741));

        // Times are anchored to the clock at each call, so two calls give lists with the same
        // coordinates but different times.
        return locations;
    }

    /**
     * Only the begin location of each recorded track item is taken, so each usable item adds
     * exactly one point; an empty set gives an empty list.
     */
    public static List<ProviderLocation> collectLocations(Set<EncryptedBook> dbBooks) {
        List<ProviderLocation> locations = new ArrayList<>();
        for (EncryptedBook book : dbBooks) {
            // Each book is resolved to its context and its track table fetched by class; the
            // result follows the set's iteration order, then the order of listAll.
            TrackObjTableManager t = BookFactory.getBookContext(book).getBookConfig()
                    .getTable(TrackObjTableManager.class);
            for (GpsItem gpsItem : t.listAll()) {
                ProviderLocation location = gpsItem.getBeginLocation();
                // Items whose begin location ProviderLocation.isUnusable rejects are skipped
                // rather than added.
                if (ProviderLocation.isUnusable(location)) {
                    continue;
                }
                locations.add(location);
            }
        }

        return locations;
    }
}
