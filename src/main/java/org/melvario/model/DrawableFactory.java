/*
 * Turns a DrawableDescriptor into a Bitmap, a Drawable or a Uri by matching the descriptor's exact
 * class. When the descriptor yields nothing, loadBitmap and loadDrawable fall back to the caller's
 * resource id res, and then to the placeholder bitmap or null. URL descriptors are never
 * downloaded here: only the BitmapCacheHolder memory cache and the file named by
 * FileUtils.getCachedFilePath are tried, and a bitmap decoded from that file is put into the
 * memory cache. loadDrawable routes the URL case through loadBitmap and recognises its placeholder
 * result by identity. LoaderHelper wraps resource, file and asset decoding and logs failures.
 */
package org.melvario.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.app.YoApplication;
import org.melvario.net.BitmapCacheHolder;
import org.melvario.cache.FileUtils;
import org.melvario.model.DrawableDescriptor.AssetDescriptor;
import org.melvario.model.DrawableDescriptor.BitmapDescriptor2;
import org.melvario.model.DrawableDescriptor.DrawableInstanceDescriptor;
import org.melvario.model.DrawableDescriptor.FileDescriptor;
import org.melvario.model.DrawableDescriptor.ResourceDescriptor;
import org.melvario.model.DrawableDescriptor.UrlDescriptor;
import org.melvario.util.BitmapUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DrawableFactory {

	/**
	 * Each branch returns only a non-null result from its source; any failure falls through to the
	 * res fallback and then to the placeholder.
	 */
	@NonNull
	public static Bitmap loadBitmap(@NonNull Context context, @NonNull DrawableDescriptor descriptor, int res) {
		// Compares the exact class rather than using instanceof, so a subclass of any descriptor
		// type reaches the fallback.
		Class<?> type = descriptor.getClass();
		if (BitmapDescriptor2.class == type) {
			return ObjectUtils.cast(BitmapDescriptor2.class, descriptor).bitmap;
		} else if (DrawableInstanceDescriptor.class == type) {
			// drawn at its intrinsic size; its own bounds are put back afterwards
			Drawable drawable = ObjectUtils.cast(DrawableInstanceDescriptor.class, descriptor).drawable;
			// Drawables with no intrinsic size, for which these getters return -1 or 0, cannot be
			// sized and go to the fallback.
			if (0 < drawable.getIntrinsicWidth() && 0 < drawable.getIntrinsicHeight()) {
				Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				// The drawable is the caller's own instance, so its bounds are saved before
				// setBounds changes them.
				Rect bounds = drawable.copyBounds();
				drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				drawable.draw(new Canvas(bitmap));
				drawable.setBounds(bounds);
				return bitmap;
			}
		} else if (ResourceDescriptor.class == type) {
			// decodeResource returns null for id 0 or when decoding throws, which leads to the
			// fallback.
			Bitmap bitmap = LoaderHelper.decodeResource(context, ObjectUtils.cast(ResourceDescriptor.class, descriptor).resId);
			if (null != bitmap) {
				return bitmap;
			}
		} else if (FileDescriptor.class == type) {
			String path = ObjectUtils.cast(FileDescriptor.class, descriptor).path;
			Bitmap bitmap = LoaderHelper.decodeFile(context, path);
			if (null != bitmap) {
				return bitmap;
			}
		} else if (AssetDescriptor.class == type) {
			Bitmap bitmap = LoaderHelper.decodeAsset(context, ObjectUtils.cast(AssetDescriptor.class, descriptor).path);
			if (null != bitmap) {
				return bitmap;
			}
		} else if (UrlDescriptor.class == type) {
			// memory cache first, then the locally cached file
			String url = ((UrlDescriptor) descriptor).getUrl();
			Bitmap cache = BitmapCacheHolder.getInstance().getBitmap(url);
			if (null != cache) return cache;
			String filePath = FileUtils.getCachedFilePath(url, context);
			// An empty path or a file not yet on disk skips straight to the fallback; a decoded
			// file is cached under the URL so the next call is answered by the memory-cache
			// lookup.
			if (!ObjectUtils.isEmpty(filePath) && new File(filePath).exists()) {
				if (new File(filePath).exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);
					if (null != bitmap) {
						BitmapCacheHolder.getInstance().putBitmap(url, bitmap);
						return bitmap;
					}
				}
			}
		}
		if (0 != res) {
			return BitmapFactory.decodeResource(context.getResources(), res);
		}
		// loadDrawable compares against this exact instance to tell that nothing was found.
		return BitmapUtils.PLACEHOLDER_BITMAP;
	}

	/**
	 * Unlike loadBitmap this accepts a null descriptor, and it returns null only when nothing is
	 * found and res is 0.
	 */
	@Nullable
	public static Drawable loadDrawable(@NonNull Context context, DrawableDescriptor descriptor, int res) {
		Resources resources = context.getResources();
		if (null != descriptor) {
			Class<?> type = descriptor.getClass();
			if (BitmapDescriptor2.class == type) {
				return new BitmapDrawable(resources, ObjectUtils.cast(BitmapDescriptor2.class, descriptor).bitmap);
			} else if (DrawableInstanceDescriptor.class == type) {
				// Returns the caller's own instance, so bounds or state set on the result are
				// shared with the descriptor.
				return ObjectUtils.cast(DrawableInstanceDescriptor.class, descriptor).drawable;
			} else if (ResourceDescriptor.class == type) {
				return resources.getDrawable(ObjectUtils.cast(ResourceDescriptor.class, descriptor).resId);
			} else if (FileDescriptor.class == type) {
				// A failed file decode gives a BitmapDrawable without a bitmap here, not the res
				// fallback.
				return new BitmapDrawable(resources, LoaderHelper.decodeFile(context, ObjectUtils.cast(FileDescriptor.class, descriptor).path));
			} else if (AssetDescriptor.class == type) {
				return new BitmapDrawable(resources, LoaderHelper.decodeAsset(context, ObjectUtils.cast(AssetDescriptor.class, descriptor).path));
			} else if (UrlDescriptor.class == type) {
				// The same res is passed, so when res is non-zero and the URL is not cached,
				// loadBitmap already returns the decoded fallback resource and it is wrapped here.
				Bitmap bitmap = loadBitmap(context, descriptor, res);
				if (BitmapUtils.PLACEHOLDER_BITMAP != bitmap) {
					return new BitmapDrawable(resources, bitmap);
				}
			}
		}
		if (0 != res) {
			return resources.getDrawable(res);
		}
		return null;
	}

	/**
	 * Only resource, file, asset and URL descriptors have a URI; a bitmap or drawable instance is
	 * logged as unsupported and gives null.
	 */
	@Nullable
	public static Uri toUri(@NonNull Context context, @Nullable DrawableDescriptor descriptor) {
		if (null == descriptor) return null;

		Class<?> type = descriptor.getClass();
		if (ResourceDescriptor.class == type) {
			int resId = ObjectUtils.cast(ResourceDescriptor.class, descriptor).resId;
			Resources r = context.getResources();
			return new Uri.Builder()
						.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
						.authority(r.getResourcePackageName(resId))
						.appendPath(r.getResourceTypeName(resId))
						.appendPath(r.getResourceEntryName(resId))
						.build();
		} else if (FileDescriptor.class == type) {
			String path = ObjectUtils.cast(FileDescriptor.class, descriptor).path;
			return Uri.fromFile(new File(path));
		} else if (AssetDescriptor.class == type) {
			return Uri.parse("file:///android_asset/" + ObjectUtils.cast(AssetDescriptor.class, descriptor).path);
		} else if (UrlDescriptor.class == type) {
			return Uri.parse(((UrlDescriptor) descriptor).getUrl());
		} else {
			LogUtil.error("ResourceFactory", "Unsupported drawable resource: " + descriptor, new IllegalArgumentException("Unsupported drawable resource: " + descriptor));
			return null;
		}
	}

	/**
	 * Resolves the message with the application instance as its Context; a null message gives
	 * null.
	 */
	public static String resolve(@Nullable Message2 message) {
		if (null == message) return null;

		return message.resolve(YoApplication.getInstance());
	}

	private static class LoaderHelper {

		@Nullable
		private static Bitmap decodeResource(@NonNull Context context, int res) {
			if (0 == res) {
				return null;
			}
			try {
				return BitmapFactory.decodeResource(context.getResources(), res);
			} catch (Exception e) {
				LogUtil.error("ResourceFactory", "load bitmap from resource failed: " + res, e);
			}
			return null;
		}

		private static Bitmap decodeFile(@NonNull Context context, @NonNull String path) {
			// A failed decode is logged and null is returned; nothing is thrown.
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (null == bitmap) {
				LogUtil.error("ResourceFactory", "read image file failed: " + path, null);
			}
			return bitmap;
		}

		private static Bitmap decodeAsset(@NonNull Context context, @NonNull String name) {
			InputStream is = null;
			Bitmap bitmap;
			// A missing asset or a decoding error is logged and gives null; the finally block
			// closes the stream if an exception came after it was opened.
			try {
				is = context.getAssets().open(name);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				return bitmap;
			} catch (Exception e) {
				LogUtil.error("ResourceFactory", "read drawable from assets failed: " + name, e);
				e.printStackTrace();
			} finally {
				if (null != is) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			return null;
		}
	}
}
