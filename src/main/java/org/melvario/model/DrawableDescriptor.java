/*
 * Describes where an image comes from: an in-memory bitmap, a Drawable instance, a resource id, a
 * file path, an asset path or a URL. The static factories build one subclass per source kind, and
 * create picks the factory from the runtime type of its argument. Each subclass only holds its
 * source in a package-private field, which DrawableFactory reads directly to load the image.
 * Resource id 0 and EMPTY both stand for the shared placeholder bitmap.
 */
package org.melvario.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import org.melvario.util.BitmapUtils;

import java.io.File;

public abstract class DrawableDescriptor {

	/**
	 * Shared placeholder descriptor wrapping BitmapUtils.PLACEHOLDER_BITMAP; fromResource returns
	 * it for id 0.
	 */
	public static final DrawableDescriptor EMPTY = new BitmapDescriptor2(BitmapUtils.PLACEHOLDER_BITMAP);

	/**
	 * Checks Integer, Bitmap, Drawable, String and File in that order, so a String is always
	 * treated as a URL and never as a file path.
	 */
	public static DrawableDescriptor create(Object source) {
		if (Integer.class.isInstance(source)) {
			return DrawableDescriptor.fromResource((Integer) source);
		} else if (Bitmap.class.isInstance(source)) {
			return DrawableDescriptor.fromBitmap((Bitmap) source);
		} else if (Drawable.class.isInstance(source)) {
			return DrawableDescriptor.fromDrawable((Drawable) source);
		} else if (String.class.isInstance(source)) {
			return DrawableDescriptor.fromUrl((String) source);
		} else if (File.class.isInstance(source)) {
			return DrawableDescriptor.fromFile((File) source);
		}
		// A null source matches none of the checks, so source.getClass() throws
		// NullPointerException here instead of the IllegalArgumentException.
		throw new IllegalArgumentException("unknown drawable type: " + source.getClass().getName());
	}

	@NonNull
	public static DrawableDescriptor fromResource(int res) {
		// Id 0 is not a valid Android resource id, so it maps to the placeholder instead of a
		// ResourceDescriptor.
		if (0 == res) {
			return EMPTY;
		}
		return new ResourceDescriptor(res);
	}

	public static BitmapDescriptor2 fromBitmap(@NonNull Bitmap bitmap) {
		return new BitmapDescriptor2(bitmap);
	}

	public static DrawableInstanceDescriptor fromDrawable(@NonNull Drawable drawable) {
		return new DrawableInstanceDescriptor(drawable);
	}

	public static FileDescriptor fromFile(@NonNull File file) {
		// The path is made absolute at creation, so a relative File is resolved against the
		// working directory at that moment.
		return new FileDescriptor(file.getAbsolutePath());
	}

	public static UrlDescriptor fromUrl(@NonNull String url) {
		return new UrlDescriptor(url);
	}

	public static class BitmapDescriptor2 extends DrawableDescriptor {

		/**
		 * Read directly by DrawableFactory.loadBitmap and loadDrawable.
		 */
		final Bitmap bitmap;

		/**
		 * Private, so instances come only from fromBitmap and the EMPTY constant.
		 */
		private BitmapDescriptor2(@NonNull Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@NonNull
		public Bitmap getBitmap() {
			return bitmap;
		}

		@Override
		public String toString() {
			return "BitmapDrawableDescriptor{" +
						"bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() +
						'}';
		}
	}

	public static class DrawableInstanceDescriptor extends DrawableDescriptor {

		final Drawable drawable;

		DrawableInstanceDescriptor(@NonNull Drawable drawable) {
			this.drawable = drawable;
		}

		public Drawable getDrawable() {
			return drawable;
		}

		@Override
		public String toString() {
			return "DrawableDrawableDescriptor{" +
						"drawable=" + drawable.getBounds() +
						'}';
		}
	}

	public static class ResourceDescriptor extends DrawableDescriptor {

		final int resId;

		ResourceDescriptor(int resId) {
			this.resId = resId;
		}

		public int getResId() {
			return resId;
		}

		@Override
		public String toString() {
			return "ResDrawableDescriptor{" +
						"resource=" + resId +
						'}';
		}
	}

	public static class FileDescriptor extends DrawableDescriptor {

		final String path;

		FileDescriptor(@NonNull String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}

		@Override
		public String toString() {
			return "FileDrawableDescriptor{" +
						"path='" + path + '\'' +
						'}';
		}
	}

	/**
	 * None of the factory methods here, create included, returns this kind.
	 */
	public static class AssetDescriptor extends DrawableDescriptor {

		/**
		 * Not final and without a setter; it can be assigned only from this package and is null
		 * until then.
		 */
		String path; // asset relative path

		public String getPath() {
			return path;
		}

		@Override
		public String toString() {
			return "AssetDrawableDescriptor{" +
						"path='" + path + '\'' +
						'}';
		}
	}

	public static class UrlDescriptor extends DrawableDescriptor {

		final String url;

		UrlDescriptor(@NonNull String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public String toString() {
			return "UrlDrawableDescriptor{" +
						"url='" + url + '\'' +
						'}';
		}
	}

}
