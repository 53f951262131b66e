/*
 * Resolves a local URI string into a source that opens an InputStream: a file, an app asset, a raw
 * resource, or a drawable re-encoded as PNG. fromUri picks the subclass from the URI form; callers
 * then call openStream, which delegates to the subclass's openInputStream. Context-based sources
 * hold the Context weakly, so opening throws IOException once it is gone.
 */
package org.melvario.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public abstract class StreamSource {

	private InputStream stream;

	StreamSource() {}

	@NonNull
	public static StreamSource fromUri(@NonNull Context context, @NonNull String uri)
			throws FileNotFoundException {
		// Network URLs are refused before any other form is tried.
		if (URLUtil.isNetworkUrl(uri)) {
			throw new FileNotFoundException("do not support net file: " + uri);
		}
		if (URLUtil.isAssetUrl(uri)) {
			return fromAsset(context, uri);
		}
		if (uri.startsWith("/")) {
			return fromPath(uri);
		}
		if (uri.startsWith("file:///")) {
			return fromPath(uri.substring("file:///".length() - 1));
		}
		if (uri.startsWith("android.resource")) {
			String path = Uri.parse(uri).getPath();
			int resId = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
			if (path.startsWith("/raw")) {
				return fromRaw(context, resId);
			}
			if (path.startsWith("/drawable")) {
				return fromDrawable(context, resId);
			}
		}
		// Reached by other schemes and by resource paths that are neither raw nor drawable.
		throw new FileNotFoundException(uri);
	}

	public static FileSource fromFile(@NonNull File file) throws FileNotFoundException {
		// A missing file fails here, when the source is created, not on open.
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		return new FileSource(file);
	}

	public static FileSource fromPath(@NonNull String filename) throws FileNotFoundException {
		File file;
		// Relative paths are rejected with FileNotFoundException.
		if (filename.startsWith("/")) {
			file = new File(filename);
		} else if (filename.startsWith("file:///")) {
			file = new File(filename.substring("file:///".length() - 1));
		} else {
			throw new FileNotFoundException(filename);
		}
		return fromFile(file);
	}

	@NonNull
	public static AssetSource fromAsset(@NonNull Context context, @NonNull String assetUri) {
		return new AssetSource(context, assetUri);
	}

	@NonNull
	public static RawResourceSource fromRaw(@NonNull Context context, int resId) {
		return new RawResourceSource(context, resId);
	}

	@NonNull
	public static BitmapResourceSource fromDrawable(@NonNull Context context, int resId) {
		return new BitmapResourceSource(context, resId);
	}

	abstract InputStream openInputStream() throws IOException;

	/**
	 * Each call opens a fresh stream; the stream field is overwritten, not closed.
	 */
	@Nullable
	public final InputStream openStream() throws IOException {
		return stream = openInputStream();
	}

	public static class AssetSource extends StreamSource {

		@NonNull
		private final WeakReference<Context> contextRef;
		@NonNull
		private final String assetPath;

		public AssetSource(@NonNull Context context, @NonNull String asset) {
			// A weak reference keeps the source from holding the Context alive.
			this.contextRef = new WeakReference<Context>(context);
			if (asset.startsWith("file:///android_asset/")) {
				this.assetPath = asset.substring("file:///android_asset/".length());
			} else {
				this.assetPath = asset;
			}
		}

		@Override
		InputStream openInputStream() throws IOException {
			Context context = this.contextRef.get();
			if (context == null) {
				throw new IOException("context is invalid, cannot open asset input stream");
			}
			return context.getAssets().open(assetPath);
		}
	}

	public static class RawResourceSource extends StreamSource {

		@NonNull
		private final WeakReference<Context> contextRef;
		private final int resId;

		public RawResourceSource(@NonNull Context context, int resId) {
			this.contextRef = new WeakReference<>(context);
			this.resId = resId;
		}

		@Override
		InputStream openInputStream() throws IOException {
			Context context = this.contextRef.get();
			if (context == null) {
				throw new IOException("context is invalid, cannot open raw resource");
			}
			try {
				return context.getResources().openRawResource(resId);
			} catch (Resources.NotFoundException ignore) {
				throw new FileNotFoundException(
						"raw resource not found: " + FileUtils.ResourceUris.resourceUri(context, resId));
			}
		}
	}

	public static class BitmapResourceSource extends StreamSource {

		@NonNull
		private final WeakReference<Context> contextRef;
		private final int resId;

		public BitmapResourceSource(@NonNull Context context, int resId) {
			this.contextRef = new WeakReference<>(context);
			this.resId = resId;
		}

		@Override
		protected InputStream openInputStream() throws IOException {
			Context context = this.contextRef.get();
			if (context == null) {
				throw new IOException("context is invalid, cannot open bitmap resource");
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			if (drawable == null) {
				throw new FileNotFoundException(
						"bitmap resource not found: " + FileUtils.ResourceUris.resourceUri(context, resId));
			}
			// Drawables that are not BitmapDrawable throw ClassCastException here.
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The stream carries a PNG re-encoding held fully in memory, not the resource's stored
			// bytes.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			return new ByteArrayInputStream(bos.toByteArray());
		}
	}

	public static class FileSource extends StreamSource {

		@NonNull
		private final File file;

		@Override
		InputStream openInputStream() throws FileNotFoundException {
			return openFile();
		}

		public FileSource(@NonNull File file) {
			this.file = file;
		}

		/**
		 * Opens a new FileInputStream per call, so the source can be reopened.
		 */
		final FileInputStream openFile() throws FileNotFoundException {
			return new FileInputStream(file);
		}
	}
}
