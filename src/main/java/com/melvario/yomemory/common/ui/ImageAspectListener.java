/*
 * Resizes an ImageView once, after its first layout pass, so its height follows the image file's
 * aspect ratio at the view's content width; only the image bounds are read from disk.
 */
package com.melvario.yomemory.common.ui;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import org.melvario.geom.BitmapLoader;

/** Modify image view to fit image aspect ratio dynamically. */
public class ImageAspectListener implements ViewTreeObserver.OnGlobalLayoutListener {
  @NonNull
  final String imagePath;
  @NonNull
  final ImageView imageView;

  public ImageAspectListener(@NonNull String imagePath, @NonNull ImageView imageView) {
    this.imagePath = imagePath;
    this.imageView = imageView;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onGlobalLayout() {
    ViewTreeObserver observer = imageView.getViewTreeObserver();
    // Removing the listener first keeps the layout change made below from calling this method
    // again.
    observer.removeGlobalOnLayoutListener(this);

    BitmapFactory.Options options = new BitmapLoader.FileBitmapLoader().readBounds(imagePath);
    int realWidth = options.outWidth;
    int realHeight = options.outHeight;

    int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    // x stays -1, the value of ViewGroup.LayoutParams.MATCH_PARENT, so the width fills the parent.
    Point point = new Point(-1, -1);
    // Example: content width 600 and a 1200x800 image give 600*800/1200 = 400 pixels of height;
    // integer division drops any fraction.
    point.y = viewWidth * realHeight / realWidth;

    final ViewGroup.LayoutParams params = imageView.getLayoutParams();
    params.width = point.x;
    params.height = point.y;
    imageView.setLayoutParams(params);
  }
}
