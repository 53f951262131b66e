/*
 * Shared base for the photo controllers. It builds a PhotoTagData model, resolves the book through
 * the owning screen, and hands out a size calculator for the photo image. Subclasses supply the
 * concrete view, which calls getBook and getSizeCalculator while binding. getBook and getBookId
 * only succeed once the controller has an owner that is a BookScreen. The default calculator
 * derives only a height from the screen width and the photo's aspect ratio, and leaves the width
 * at -1.
 */
package com.melvario.yomemory.common.book.ui.photo.tangram;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookHolder;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.exception.BookException;

import org.melvario.mvc.ViewComponent;
import org.melvario.mvc.ViewController;
import org.melvario.mvc.ViewModel;
import org.melvario.ui.ActivityProvider;

public abstract class AbstractPhotoTangram<V extends ViewComponent<PhotoTagData>>
        extends ViewController
        implements BookHolder {


    public AbstractPhotoTangram(@NonNull ActivityProvider activityProvider, int layoutId) {
        super(activityProvider, layoutId);
    }


    /**
     * Returns createViewModel, so subclasses change the model type by overriding that hook rather
     * than createModel.
     */
    @NonNull
    @Override
    protected ViewModel createModel() {
        return createViewModel();
    }

    @Override
    public long getBookId() {
        // With no owner there is no book to read, so this throws a BookException tagged with the
        // default book id; an owner that is not a BookScreen fails at the cast instead.
        if (getOwner() == null)
            throw new BookException(Book.DEFAULT_ID, "open book failed");
        return ((BookScreen) getOwner()).getBookId();
    }

    @Override
    @NonNull
    public BookAccessor getBook() {
        if (getOwner() == null)
            throw new BookException(Book.DEFAULT_ID, "open book failed");
        return ((BookScreen) getOwner()).getBook();
    }

    @NonNull
    protected PhotoTagData createViewModel() {
        return new PhotoTagData();
    }

    /**
     * Strategy mapping a photo and its view to a width and height in pixels; the views copy both
     * values straight into the image's LayoutParams.
     */
    public interface SizeCalculator {
        @NonNull
        Point calculateSize(@NonNull Activity activity, @NonNull View view,
                @NonNull PhotoBookItem photo);
    }

    static class DefaultSizeCalculator implements SizeCalculator {
        @Override
        @NonNull
        public Point calculateSize(@NonNull Activity activity, @NonNull View view,
                @NonNull PhotoBookItem photo) {
            Resources res = activity.getResources();
            // Usable width is the full display width minus the inner spacing on both sides; e.g. a
            // 1080 px screen with 24 px spacing gives 1032.
            int sizePadding = res.getDisplayMetrics().widthPixels - res.getDimensionPixelOffset(
                    R.dimen.common_inner_space) * 2;
            // x is never changed, so the width stays -1, the value of
            // ViewGroup.LayoutParams.MATCH_PARENT.
            Point size = new Point(-1, -1);
            int imageWidth = photo.getWidth();
            int imageHeight = photo.getHeight();
            // A landscape photo gets height = usable width × height / width in integer arithmetic;
            // e.g. 4000×3000 at 1032 gives 774.
            if (imageWidth > imageHeight) {
                size.y = sizePadding * imageHeight / imageWidth;
            } else {
                // Portrait and square photos get 1.5 times that ratio in double arithmetic, then
                // truncated; e.g. 3000×4000 at 1032 gives 1161, a square photo gives 1548, and a
                // 0×0 photo gives NaN, which casts to 0.
                size.y = (int) (sizePadding * 1.5 * imageWidth / imageHeight);
            }
            return size;
        }
    }

    /**
     * Assigned once per controller and no setter is shown, so getSizeCalculator always returns
     * this default instance.
     */
    @NonNull
    private SizeCalculator sizeCalculator = new DefaultSizeCalculator();

    @NonNull
    public SizeCalculator getSizeCalculator() {
        return sizeCalculator;
    }
}
