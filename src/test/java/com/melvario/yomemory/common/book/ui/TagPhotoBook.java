package com.melvario.yomemory.common.book.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;

import com.google.gson.Gson;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.StartApp;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFixtures;
import com.melvario.yomemory.common.book.ui.book.BookInstallManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.melvario.cache.ExifAccessor;
import org.melvario.dynamic.ClassTableManager;
import org.melvario.model.ClassDefine;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.MvcPagerAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The book of the tag, rating and photo screens' tests: the local test book, listed as the book
 * shelf lists it, with one tag class ("spot", as a book's tag.json brings it in), and its pages
 * opened as a page of the book opens them (FragmentFactory.startPageIntent).
 */
public final class TagPhotoBook {

    public static final String SPOT = "spot";

    private static final String SPOT_DEFINE = "{\"name\":\"景点\",\"desc\":\"去过的地方\",\"abilities\":[],"
            + "\"attribute\":{\"price\":{\"name\":\"票价\",\"valueTypeCode\":\"INT\",\"defaultValue\":\"0\",\"showOrder\":1},"
            + "\"note\":{\"name\":\"备注\",\"valueTypeCode\":\"TEXT\",\"allowNull\":true,\"showOrder\":2}}}";

    private TagPhotoBook() {
    }

    /** Creates the book with its tag class, and lets the book shelf see it. */
    @NonNull
    public static BookAccessor create() {
        return withSpots(BookFixtures.createLocalBook());
    }

    /** Gives a book the tag class, and lets the book shelf see it. */
    @NonNull
    public static BookAccessor withSpots(@NonNull BookAccessor book) {
        final ClassDefine spot = new Gson().fromJson(SPOT_DEFINE, ClassDefine.class);
        spot.accept(SPOT);
        book.getBookConfig().getTable(ClassTableManager.class).upgradeClass(book.getBook().getSequence(), spot);
        book.getBookConfig().refresh(true);
        BookInstallManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
        return book;
    }

    /** Opens a page of the book with the given name=value parameters; returns its activity. */
    @NonNull
    public static FragmentActivity open(@NonNull String page, @NonNull String... params) {
        final Bundle args = new Bundle();
        args.putLong("book", BookFixtures.LOCAL_BOOK);
        for (int i = 0; i < params.length; i += 2) {
            args.putString(params[i], params[i + 1]);
        }
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentFactory.startPageIntent(null, host, page, args, Intent.ACTION_VIEW, 0);
        return start(shadowOf(host).getNextStartedActivity());
    }

    /**
     * Starts the activity an intent names, or the one the manifest resolves it to (on a copy, so
     * that a result can still be handed back for the original), as the system does.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static FragmentActivity start(@NonNull Intent intent) {
        if (intent.getComponent() == null) {
            intent = new Intent(intent).setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment
                    .getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        try {
            final Class<? extends Activity> clazz = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            final FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(clazz, intent)
                    .setup().get();
            // the page loads its data on a thread of its own, then shows it on the main thread
            for (int i = 0; i < 150 && loading(activity); i++) {
                idle();
            }
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean loading(@NonNull FragmentActivity activity) {
        final Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.basic_content);
        final StatefulModel model = page instanceof FragmentController ? ((FragmentController) page).getModel() : null;
        return model != null && (Model.LoadState.NEED_LOAD == model.getStatus()
                || Model.LoadState.LOADING == model.getStatus());
    }

    /** Lets the main looper and the threads that post to it run for a moment. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    /** The page shown in a BasicActivity. */
    @NonNull
    @SuppressWarnings("unchecked")
    public static <F extends Fragment> F page(@NonNull FragmentActivity activity) {
        return (F) activity.getSupportFragmentManager().findFragmentById(R.id.basic_content);
    }

    /** Taps the tab of the title, as a user does, and returns the view of its page. */
    @NonNull
    public static View tab(@NonNull Activity activity, int tabBox, int pager, @NonNull String title) {
        final TabLayout tabs = (TabLayout) activity.findViewById(tabBox);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
        final ViewPager pages = (ViewPager) activity.findViewById(pager);
        return ((MvcPagerAdapter) pages.getAdapter()).getController(pages.getCurrentItem()).getView();
    }

    /** The texts the user sees on a screen, in layout order. */
    @NonNull
    public static List<String> texts(@NonNull Activity activity) {
        return StartApp.visibleTexts(activity.getWindow().getDecorView());
    }

    /** A small picture file, as a camera leaves one. */
    @NonNull
    public static File picture(@NonNull String name, int width, int height) throws IOException {
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A small picture file whose EXIF holds the GPS position, as a phone's camera leaves one. */
    @NonNull
    public static File picture(@NonNull String name, int width, int height, double lat, double lon)
            throws IOException {
        final File file = picture(name, width, height);
        final ExifAccessor exif = ExifAccessor.open(file.getAbsolutePath());
        exif.setLocation(lat, lon);
        exif.save();
        return file;
    }

    /** The markers that the screen's (Baidu) map shows. */
    public static int markers(@NonNull Activity activity) {
        return overlays(BookScreens.find(activity.getWindow().getDecorView(), MapView.class), Marker.class).size();
    }

    /** The overlays of the type on the (Baidu) map. */
    @NonNull
    public static <O extends Overlay> List<O> overlays(@NonNull MapView map, @NonNull Class<O> type) {
        final List<O> found = new ArrayList<>();
        for (Overlay overlay : map.getMap().getOverlays()) {
            if (type.isInstance(overlay)) {
                found.add(type.cast(overlay));
            }
        }
        return found;
    }
}
