package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.drawee.controller.AbstractDraweeController;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Fresco's image view (see com.facebook.drawee.backends.pipeline.Fresco for why): an
 * ImageView that loads the image of a file, content, resource or http(s) URI off the main thread,
 * scaled down to about the screen's size, and shows it when loaded unless another image was asked
 * for meanwhile; a failed load is logged and leaves the view empty. A null URI or controller clears
 * the view.
 */
public class SimpleDraweeView extends ImageView {

    private static final String TAG = "SimpleDraweeView";
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    @Nullable
    private AbstractDraweeController controller;
    /** Counts the images asked for, so a late load of an older one is dropped. */
    private int request;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(@Nullable AbstractDraweeController controller) {
        this.controller = controller;
        load(controller == null ? null : controller.getUri());
    }

    @Nullable
    public AbstractDraweeController getController() {
        return controller;
    }

    @Override
    public void setImageURI(@Nullable Uri uri) {
        controller = uri == null ? null : new AbstractDraweeController(uri);
        load(uri);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        request++;
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId) {
        request++;
        super.setImageResource(resId);
    }

    private void load(@Nullable final Uri uri) {
        final int current = ++request;
        super.setImageDrawable(null);
        if (uri == null) {
            return;
        }
        final Context context = getContext().getApplicationContext();
        final int maxSize = Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        LOADER.execute(() -> {
            final Bitmap bitmap = decode(context, uri, maxSize);
            MAIN.post(() -> {
                if (current == request && bitmap != null) {
                    super.setImageBitmap(bitmap);
                }
            });
        });
    }

    @Nullable
    private static Bitmap decode(Context context, Uri uri, int maxSize) {
        try {
            // read here, so that a failing stream is caught below and not inside the native decoder
            final byte[] data;
            try (InputStream in = open(context, uri)) {
                data = in.readAllBytes();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= maxSize
                    || options.outHeight / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) {
                Log.w(TAG, "cannot decode " + uri);
            }
            return bitmap;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot load " + uri, e);
            return null;
        }
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(uri.toString()).openStream();
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no content at " + uri);
        }
        return in;
    }
}
