/*
 * Loads a DrawableDescriptor into a menu icon, an ImageView image or a View background. Each
 * loader tests the descriptor in the same order: file path, resource id, drawable instance, URL,
 * and otherwise DrawableFactory.loadBitmap. A URL is only looked up through
 * BitmapCacheHolder.getBitmap, and a null result is handled with the placeholder id. A null
 * descriptor, or an exception thrown inside any branch, leads to the fallback step at the end of
 * each loader. fadeInImage swaps an image between a fade-out and a fade-in.
 */
package org.melvario.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableDescriptor.DrawableInstanceDescriptor;
import org.melvario.model.DrawableDescriptor.FileDescriptor;
import org.melvario.model.DrawableDescriptor.ResourceDescriptor;
import org.melvario.model.DrawableDescriptor.UrlDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.net.BitmapCacheHolder;
import org.melvario.util.BitmapUtils;

/**
 * 具有加载 {@link org.melvario.model.DrawableDescriptor}
 * 的功能方法，
 * 包括 {@link #setMenuIcon(Context, MenuItem, DrawableDescriptor, int)}，
 * {@link #setImage(ImageView, org.melvario.model.DrawableDescriptor, int)}，
 * {@link #setBackgroundImage(View, org.melvario.model.DrawableDescriptor, int, int)}
 */
public class MediaBinder {

    /**
     * 为 menu 设置图标
     * <p/>
     * see {@link #setMenuIconWithFallback} 中， fallbackResId 默认取 0
     */
    public static void setMenuIcon(@NonNull Context context, @NonNull MenuItem target,
                                   DrawableDescriptor descriptor, int placeholder) {
        setMenuIconWithFallback(context, target, descriptor, placeholder, 0);
    }

    /**
     * 为 menu 设置图标
     */
    public static void setMenuIconWithFallback(@NonNull Context context, @NonNull MenuItem target,
                                               DrawableDescriptor descriptor, int placeholder,
                                               int fallbackResId) {
        // Any exception inside a branch is swallowed and ends in the fallback below. A branch that
        // completes returns and skips the fallback, even the URL branch when it clears the icon.
        if (descriptor != null) {
            try {
                if (FileDescriptor.class.isInstance(descriptor)) {
                    FileDescriptor fileDescriptor = (FileDescriptor) descriptor;
                    Drawable drawable = BitmapDrawable.createFromPath(fileDescriptor.getPath());
                    target.setIcon(drawable);
                } else if (ResourceDescriptor.class.isInstance(descriptor)) {
                    ResourceDescriptor resourceDescriptor = (ResourceDescriptor) descriptor;
                    target.setIcon(resourceDescriptor.getResId());
                } else if (DrawableInstanceDescriptor.class.isInstance(descriptor)) {
                    DrawableInstanceDescriptor instanceDescriptor = (DrawableInstanceDescriptor) descriptor;
                    target.setIcon(instanceDescriptor.getDrawable());
                } else if (UrlDescriptor.class.isInstance(descriptor)) {
                    UrlDescriptor urlDescriptor = (UrlDescriptor) descriptor;
                    // On a cache hit the bitmap becomes the icon. On a miss, a non-zero
                    // placeholder is shown, else the icon is cleared. Example: placeholder
                    // R.drawable.a with an uncached URL gives icon a.
                    Bitmap bitmap = BitmapCacheHolder.getInstance().getBitmap(urlDescriptor.getUrl());
                    if (bitmap != null) {
                        target.setIcon(new BitmapDrawable(bitmap));
                    } else if (placeholder != 0) {
                        target.setIcon(placeholder);
                    } else {
                        target.setIcon(null);
                    }
                } else {
                    // Any other descriptor subtype is decoded by DrawableFactory, which also
                    // receives fallbackResId.
                    Bitmap bitmap = DrawableFactory.loadBitmap(context, descriptor, fallbackResId);
                    target.setIcon(new BitmapDrawable(bitmap));
                }
                return;
            } catch (Exception ignored) {
            }
        }
        // Reached only for a null descriptor or a thrown exception. Example: setMenuIcon passes
        // fallbackResId 0, so a null descriptor ends with the shared PLACEHOLDER_BITMAP as the
        // icon.
        if (fallbackResId != 0) {
            target.setIcon(fallbackResId);
        } else {
            Bitmap bitmap = BitmapUtils.PLACEHOLDER_BITMAP;
            target.setIcon(new BitmapDrawable(bitmap));
        }
    }

    /**
     * 加载图片 imageView
     * <p/>
     * see {@link #setImageWithFallback} 中， fallbackResId 默认取 0
     */
    public static void setImage(@NonNull ImageView target, DrawableDescriptor descriptor, int placeholder) {
        setImageWithFallback(target, descriptor, placeholder, 0);
    }

    /**
     * 加载图片 imageView
     */
    public static void setImageWithFallback(@NonNull ImageView target, DrawableDescriptor descriptor, int placeholder, int fallbackResId) {
        if (descriptor != null) {
            try {
                if (FileDescriptor.class.isInstance(descriptor)) {
                    FileDescriptor fileDescriptor = (FileDescriptor) descriptor;
                    // The file is handed over as a file Uri, so decoding happens inside
                    // setImageURI, unlike the menu and background loaders, which build a Drawable
                    // from the path themselves.
                    target.setImageURI(Uri.fromFile(new File(fileDescriptor.getPath())));
                } else if (ResourceDescriptor.class.isInstance(descriptor)) {
                    ResourceDescriptor resourceDescriptor = (ResourceDescriptor) descriptor;
                    target.setImageResource(resourceDescriptor.getResId());
                } else if (DrawableInstanceDescriptor.class.isInstance(descriptor)) {
                    DrawableInstanceDescriptor instanceDescriptor = (DrawableInstanceDescriptor) descriptor;
                    target.setImageDrawable(instanceDescriptor.getDrawable());
                } else if (UrlDescriptor.class.isInstance(descriptor)) {
                    UrlDescriptor urlDescriptor = (UrlDescriptor) descriptor;
                    Bitmap bitmap = BitmapCacheHolder.getInstance().getBitmap(urlDescriptor.getUrl());
                    if (bitmap != null) {
                        target.setImageBitmap(bitmap);
                    } else if (placeholder != 0) {
                        target.setImageResource(placeholder);
                    } else {
                        target.setImageDrawable(null);
                    }
                } else {
                    // The ImageView's own context is used here, so no Context parameter is needed,
                    // unlike for menu items.
                    Bitmap bitmap = DrawableFactory.loadBitmap(target.getContext(), descriptor, fallbackResId);
                    target.setImageBitmap(bitmap);
                }
                return;
            } catch (Exception ignored) {
            }
        }
        // This is the same last resort as for menu icons: fallbackResId when non-zero, otherwise
        // the shared placeholder bitmap.
        if (fallbackResId != 0) {
            target.setImageResource(fallbackResId);
        } else {
            target.setImageBitmap(BitmapUtils.PLACEHOLDER_BITMAP);
        }
    }

    /**
     * placeholder matters only for an uncached URL, and fallbackResId only for a null descriptor
     * or an exception. Unlike the other two loaders, the last resort here is no background at all
     * rather than the placeholder bitmap.
     */
    public static void setBackgroundImage(@NonNull View target, DrawableDescriptor descriptor,
                                          int placeholder, int fallbackResId) {
        if (descriptor != null) {
            try {
                if (FileDescriptor.class.isInstance(descriptor)) {
                    FileDescriptor fileDescriptor = (FileDescriptor) descriptor;
                    Drawable drawable = Drawable.createFromPath(fileDescriptor.getPath());
                    target.setBackground(drawable);
                } else if (ResourceDescriptor.class.isInstance(descriptor)) {
                    ResourceDescriptor resourceDescriptor = (ResourceDescriptor) descriptor;
                    target.setBackgroundResource(resourceDescriptor.getResId());
                } else if (DrawableInstanceDescriptor.class.isInstance(descriptor)) {
                    DrawableInstanceDescriptor instanceDescriptor = (DrawableInstanceDescriptor) descriptor;
                    target.setBackground(instanceDescriptor.getDrawable());
                } else if (UrlDescriptor.class.isInstance(descriptor)) {
                    UrlDescriptor urlDescriptor = (UrlDescriptor) descriptor;
                    Bitmap bitmap = BitmapCacheHolder.getInstance().getBitmap(urlDescriptor.getUrl());
                    if (bitmap != null) {
                        target.setBackground(new BitmapDrawable(bitmap));
                    } else if (placeholder != 0) {
                        target.setBackgroundResource(placeholder);
                    } else {
                        target.setBackground(null);
                    }
                } else {
                    Bitmap bitmap = DrawableFactory.loadBitmap(target.getContext(), descriptor, fallbackResId);
                    target.setBackground(new BitmapDrawable(bitmap));
                }
                return;
            } catch (Exception ignored) {
            }
        }
        if (fallbackResId != 0) {
            target.setBackgroundResource(fallbackResId);
        } else {
            target.setBackground(null);
        }
    }

    /**
     * Fades the view out with the platform fade_out animation and sets the new image only once
     * that finishes, so the swap happens while the view is faded out; then it fades back in.
     * setImage is given placeholder 0, so an uncached URL descriptor leaves the view empty as it
     * fades in.
     */
    public static void fadeInImage(final ImageView view, final DrawableDescriptor descriptor) {
        Context context = view.getContext();
        // Both animations are loaded as new instances on every call, so listeners set here belong
        // to this call only.
        final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setImage(view, descriptor, 0);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                view.startAnimation(fadeIn);
            }
        });
        view.startAnimation(fadeOut);
    }
}
