/*
 * A view controller that shows one image item of a book inside a host. It takes the book from its
 * owner, which must be a BookHolder. It builds an ImageTangramModel and an ImageTangramView, and
 * the view uses getSizer to size the image. ClickTangram and RemoveTangram are distinct event
 * types, so EventBus subscribers can tell a tap on an image from a request to remove it.
 */
package com.melvario.yomemory.common.book.ui.tangram;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookHolder;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

import org.melvario.mvc.ViewController;
import org.melvario.ui.ActivityProvider;

/**
 * Image Tangram
 */
public class ImageTangram extends ViewController implements BookHolder {

    /**
     * Read by ImageTangramView.bindImage through getSizer to size the image before it loads.
     */
    @NonNull
    private TangramSizer sizer = new DefaultSizer();

    /**
     * Constructor.
     *
     * @param activityProvider Activity Provider.
     * @param layoutCode       The layout for display.
     */
    public ImageTangram(@NonNull final ActivityProvider activityProvider, final int layoutCode) {
        super(activityProvider, layoutCode);
    }

    @Override
    public long getBookId() {
        // The host must be a BookHolder; with no host this throws BookException instead of
        // returning an id.
        if (getOwner() == null) throw new BookException(EncryptedBook.DEFAULT_ID, "open book failed");
        return ((BookHolder<?>) getOwner()).getBookId();
    }

    @NonNull
    @Override
    public BookAccessor getBook() {
        // Uses the same owner rule as getBookId.
        if (getOwner() == null) throw new BookException(EncryptedBook.DEFAULT_ID, "open book failed");
        return ((BookHolder<?>) getOwner()).getBook();
    }

    @NonNull
    @Override
    protected ImageTangramModel createModel() {
        return new ImageTangramModel();
    }

    @Override
    public ImageTangramView createMvcView() {
        return new ImageTangramView(this);
    }

    @NonNull
    public TangramSizer getSizer() {
        return sizer;
    }

    @NonNull
    @Override
    public String getName() {
        return "ImageTangram";
    }

    public interface TangramSizer {
        @NonNull
        Point measure(@NonNull final Activity activity, @NonNull final View parent, @NonNull final FileBookItem item);
    }

    /**
     * An inner class rather than a static one, because it needs the enclosing controller's getBook
     * to find the image file.
     */
    class DefaultSizer implements TangramSizer {
        @NonNull
        @Override
        public Point measure(@NonNull Activity activity, @NonNull View parent,
                             @NonNull FileBookItem item) {
            // Only the height is computed; x stays -1, which ViewGroup.LayoutParams reads as
            // MATCH_PARENT, so the image fills the width.
            final Resources resources = activity.getResources();
            int width = resources.getDisplayMetrics().widthPixels
                    - 2 * resources.getDimensionPixelOffset(R.dimen.common_inner_space);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, so the bitmap's pixels are never loaded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(
                    BookFileUtil.getItemFilePath(getBook().getBook(), item), options);
            Point point = new Point(-1, -1);
            int w = options.outWidth;
            int h = options.outHeight;
            // Landscape images keep their aspect ratio, while portrait and square images get 1.5
            // times the aspect height. For example, with a width of 1000, a 2000x1000 image gives
            // 500 and a 1000x2000 image gives (int)(1000*1.5*1000/2000) = 750.
            if (w > h)
                point.y = width * h / w;
            else
                point.y = (int) (width * 1.5 * w / h);
            return point;
        }
    }

    public static class ClickTangram extends ImageTangramBase {
        /**
         * Initialize with an object.
         *
         * @param v object to hold.
         */
        public ClickTangram(@NonNull FileBookItem v) {
            super(v);
        }
    }

    public static class RemoveTangram extends ImageTangramBase {
        /**
         * Initialize with an object.
         *
         * @param v object to hold.
         */
        public RemoveTangram(@NonNull FileBookItem v) {
            super(v);
        }
    }
}
