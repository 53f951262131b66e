/*
 * Decodes bitmaps from assets, content resources, files or streams in two passes: bounds first,
 * then pixels subsampled according to a length limit. load drives both passes through decodeBounds
 * and decode, which each subclass implements for its source type, and loadAny picks a subclass
 * from the URL's prefix. StreamLoader opens the source once in load and hands the stream to
 * InputStreamLoader, whose mark and reset let both passes read the same stream.
 */
package org.melvario.geom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.melvario.util.BitmapUtils;
import org.melvario.util.LogUtil;

import static android.graphics.BitmapFactory.decodeFile;
import static android.graphics.BitmapFactory.decodeStream;

public abstract class BitmapLoader<V> {

    @Nullable
    public static Bitmap loadAny(Context context, @NonNull String imageUrl,
                                 int lengthLimit, boolean atLeast) {
        Bitmap bitmap = null;
        // Network URLs and unrecognized prefixes leave the result null.
        if (URLUtil.isNetworkUrl(imageUrl)) {
            // network images are not loaded here
        } else if (URLUtil.isAssetUrl(imageUrl)) {
            AssetBitmapLoader loader = new AssetBitmapLoader();
            bitmap = loader.load(context, imageUrl.substring("file:///android_asset/".length()),
                    lengthLimit, atLeast);
        } else if (imageUrl.startsWith("android.resource://")) {
            ResourceBitmapLoader loader = new ResourceBitmapLoader();
            bitmap = loader.load(context, imageUrl, lengthLimit, atLeast);
        } else if (imageUrl.startsWith("/")) {
            FileBitmapLoader loader = new FileBitmapLoader();
            bitmap = loader.load(context, imageUrl, lengthLimit, atLeast);
        } else if (imageUrl.startsWith("file:///")) {
            FileBitmapLoader loader = new FileBitmapLoader();
            // keep the leading slash of the absolute path
            bitmap = loader.load(context, imageUrl.substring("file:///".length() - 1),
                    lengthLimit, atLeast);
        }
        return bitmap;
    }

    @Nullable
    public Bitmap load(@NonNull Context context, @NonNull V src, int lengthLimit, boolean atLeast) {
        // The first pass reads only the dimensions; null means the source could not be opened or
        // rewound.
        Options options = decodeBounds(context, src);
        if (options == null) {
            return null;
        }
        // A width or height of 0 or less means the header could not be decoded (BitmapFactory
        // reports -1 on a decode error), so nothing is returned.
        if (options.outWidth > 0 && options.outHeight > 0) {
            // The sample size is derived from lengthLimit for both dimensions; clearing
            // inJustDecodeBounds on the same options makes the second pass return pixels.
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, lengthLimit, lengthLimit);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(context, src, options);
            if (bitmap == null) {
                return null;
            }
            if (!atLeast) {
                return bitmap;
            }
            // With atLeast set, the decoded bitmap is passed to BitmapUtils.scaleToAtLeast with
            // lengthLimit; otherwise the subsampled bitmap is returned as decoded.
            return BitmapUtils.scaleToAtLeast(bitmap, (float) lengthLimit);
        }
        return null;
    }

    @Nullable
    public abstract Options decodeBounds(@NonNull Context context, @NonNull V src);

    @Nullable
    public abstract Bitmap decode(@NonNull Context context, @NonNull V src, @NonNull Options opt);

    public static class InputStreamLoader extends BitmapLoader<InputStream> {

        @Override
        public Options decodeBounds(@NonNull Context context, @NonNull InputStream src) {
            Options options = new Options();
            options.inJustDecodeBounds = true;
            // Needs a stream with mark support; the large read limit keeps the mark valid however
            // many header bytes decodeStream consumes.
            src.mark(Integer.MAX_VALUE);
            decodeStream(src, null, options);
            try {
                // rewind so the stream can be decoded again
                src.reset();
            } catch (IOException ignored) {
                // Without a rewind the pixel pass would start mid-stream, so the bounds are
                // discarded.
                return null;
            }
            return options;
        }

        @Override
        public Bitmap decode(@NonNull Context context,
                             @NonNull InputStream src,
                             @NonNull Options opt) {
            return decodeStream(src, null, opt);
        }

        @Override
        public Bitmap load(@NonNull Context context,
                           @NonNull InputStream src,
                           int lengthLimit, boolean atLeast) {
            // Runs both passes on this one stream, relying on decodeBounds having reset it.
            return super.load(context, src, lengthLimit, atLeast);
        }
    }

    public static class FileBitmapLoader extends BitmapLoader<String> {

        @Override
        public Options decodeBounds(@NonNull Context context, @NonNull String src) {
            return readBounds(src);
        }

        public Options readBounds(@NonNull String src) {
            Options options = new Options();
            options.inJustDecodeBounds = true;
            // The options come back even when the file is missing; the bounds check in load then
            // yields null.
            decodeFile(src, options);
            return options;
        }

        @Override
        public Bitmap decode(@NonNull Context context, @NonNull String src, @NonNull Options opt) {
            return decodeFile(src, opt);
        }
    }

    public static abstract class StreamLoader<V> extends BitmapLoader<V> {
        /**
         * Shared decoder that does the actual stream decoding for every source this loader opens.
         */
        private final InputStreamLoader decoder = new InputStreamLoader();

        @Nullable
        abstract InputStream openStream(@NonNull Context context, V src) throws IOException;

        /**
         * Opens the source, wraps it in a BufferedInputStream when it cannot mark, runs the
         * reader, and closes the stream when one was opened; a null stream or an IOException is
         * logged and gives null.
         */
        protected <T> T loadWith(@NonNull Context context,
                                 V src,
                                 StreamReader<T> reader) {
            InputStream is = null;
            try {
                is = openStream(context, src);
                if (is == null) {
                    LogUtil.error("BitmapLoader", "cannot find image: " + src, null);
                    return null;
                }
                if (!is.markSupported()) {
                    is = new BufferedInputStream(is);
                }
                return reader.readStream(is);
            } catch (IOException e) {
                LogUtil.error("BitmapLoader", "cannot find image: " + src, e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return null;
        }

        @Nullable
        @Override
        public Options decodeBounds(@NonNull final Context context, @NonNull V src) {
            // Used only when a caller invokes decodeBounds or decode directly; each call opens its
            // own stream, whereas load below needs just one.
            return loadWith(context, src, new StreamReader<Options>() {
                @Override
                public Options readStream(@NonNull InputStream is) {
                    return decoder.decodeBounds(context, is);
                }
            });
        }

        @Nullable
        @Override
        public Bitmap decode(@NonNull final Context context,
                             @NonNull V src,
                             @NonNull final Options opt) {
            return loadWith(context, src, new StreamReader<Bitmap>() {
                @Override
                public Bitmap readStream(@NonNull InputStream is) {
                    return decoder.decode(context, is, opt);
                }
            });
        }

        @Override
        public Bitmap load(@NonNull final Context context,
                           @NonNull V src,
                           final int lengthLimit, final boolean atLeast) {
            // Opens a single stream and runs the bounds and pixel passes on it through
            // InputStreamLoader, which the buffering in loadWith makes rewindable.
            return loadWith(context, src, new StreamReader<Bitmap>() {
                @Override
                public Bitmap readStream(@NonNull InputStream is) {
                    return decoder.load(context, is, lengthLimit, atLeast);
                }
            });
        }

        interface StreamReader<T> {
            T readStream(@NonNull InputStream is);
        }
    }

    public static class AssetBitmapLoader extends StreamLoader {
        @Override
        @Nullable
        InputStream openStream(@NonNull Context context, Object src) throws IOException {
            // As a raw subtype, this receives src as an Object, which must be an asset path
            // relative to the assets root.
            return openAsset(context, (String) src);
        }

        @Nullable
        InputStream openAsset(@NonNull Context context, String src) throws IOException {
            return context.getAssets().open(src);
        }
    }

    public static class ResourceBitmapLoader extends StreamLoader {
        @Override
        @Nullable
        InputStream openStream(@NonNull Context context, Object src) throws IOException {
            // src is parsed as a Uri and opened by the ContentResolver, which handles
            // android.resource URIs.
            return openResource(context, (String) src);
        }

        @Nullable
        InputStream openResource(@NonNull Context context, String src) throws IOException {
            return context.getContentResolver()
                    .openInputStream(Uri.parse(src));
        }
    }
}
