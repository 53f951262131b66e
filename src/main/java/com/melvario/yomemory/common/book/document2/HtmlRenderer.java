/*
 * Defines four callbacks that append HTML fragments for a document tag to a caller-owned
 * StringBuilder: photos, notes, tag objects and plain references. Each method only appends and
 * never clears the builder. BookHtmlRenderer uses the tag's LinkMode to pick between a full photo
 * box with a sorted marker strip and description, a jump link with an icon, or a bare file URI. It
 * also prepares thumbnails and builds marker icons through its BookAccessor. SimpleHtmlRenderer
 * keeps no state and emits bare image tags and plain links.
 */
package com.melvario.yomemory.common.book.document2;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.document2.DocumentCodec.BookTag;
import com.melvario.yomemory.common.book.document2.DocumentCodec.LinkMode;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.marker.CachedRenderer;
import com.melvario.yomemory.common.util.ThumbnailUtil;
import com.melvario.yomemory.common.util.UrlUtil;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.melvario.cache.FileUtils;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;
import org.melvario.model.Entity;
import org.melvario.model.YoClass;
import org.melvario.util.ObjectUtils;

/**
 * HTML document render.
 */
public abstract class HtmlRenderer {

    /**
     * Implementations receive photo data already filtered by the loader and append its markup for
     * the given tag to output.
     */
    public abstract void renderPhoto(@NonNull final Context context,
                                     @NonNull final StringBuilder output,
                                     @NonNull final EncryptedBook book,
                                     @NonNull final TaggedData<PhotoBookItem> photo,
                                     @NonNull final BookTag tag);

    public abstract void renderNote(@NonNull final Context context,
                                    @NonNull final StringBuilder output,
                                    @NonNull final EncryptedBook book, @NonNull final FileBookItem file,
                                    @NonNull final BookTag tag);

    public abstract void renderTag(@NonNull final Context context, @NonNull final StringBuilder output,
                                   @NonNull final EncryptedBook book,
                                   @NonNull final DynamicObject tagObject,
                                   @NonNull final BookTag tag);

    public abstract void renderRef(@NonNull final Context context, @NonNull final StringBuilder output,
                                   @NonNull final BookTag tag);

    /**
     * The book field is a BookAccessor used for the marker cache. Several methods also take an
     * EncryptedBook parameter named book that hides it, so this.book means the accessor and plain
     * book means the parameter.
     */
    public static class BookHtmlRenderer extends HtmlRenderer {

        @NonNull
        private final BookAccessor book;

        public BookHtmlRenderer(@NonNull final BookAccessor book) {
            this.book = book;
        }

        @Override
        public void renderPhoto(@NonNull final Context context,
                                @NonNull final StringBuilder output,
                                @NonNull final EncryptedBook book,
                                @NonNull final TaggedData<PhotoBookItem> photo,
                                @NonNull final BookTag tag) {
            final PhotoBookItem photoItem = photo.getData();
            final String uri = UrlUtil.buildObjectUrl(photoItem);
            final String iconFile = ThumbnailPaths.getIconPath(book, photoItem, ThumbnailUtil.thumbnailSize);
            // In debugging mode the thumbnail file and its cache key are deleted before
            // preparation, so every render rebuilds the thumbnail from scratch.
            if (YomApp.flags.debugging) {
                // drop the cached thumbnail so it gets rebuilt
                FileUtils.deleteSafely(new File(iconFile));
                ThumbnailUtil.getThumbnailCacheKey().remove(iconFile);
            }
            // Preparation runs before any markup that points at iconFile is written.
            ThumbnailUtil.prepareThumbnail(book, photoItem);
            // Only FULL, JUMP and FILE produce output; any other link mode leaves output
            // untouched.
            final LinkMode linkMode = tag.getShowParam().getLinkMode();
            if (LinkMode.FULL == linkMode) {
                output.append("<div class='photo_box'>");
                output.append("<a href='").append(uri).append("'>");
                output.append("<img class='photo' src='")
                        .append(Uri.fromFile(new File(iconFile)).toString())
                        .append("' width='100%'/></a>");
                final List<DynamicObject> tags = photo.getTags();
                if (!tags.isEmpty()) {
                    // This sorts the list returned by getTags in place. Tags are grouped by the
                    // string DrawableFactory resolves from each entity's name description, and
                    // ties are broken by display name. For example, two tags sharing a factory
                    // string and named "Bob" and "Anna" come out as Anna, then Bob.
                    Collections.sort(tags, new Comparator<DynamicObject>() {
                        @Override
                        public int compare(final DynamicObject lhs, final DynamicObject rhs) {
                            final YoClass yoClass1 = lhs.getObject().getEntity();
                            final String factory1 = DrawableFactory.resolve(yoClass1.getNameDesc());
                            final YoClass yoClass2 = rhs.getObject().getEntity();
                            final String factory2 = DrawableFactory.resolve(yoClass2.getNameDesc());
                            final int i = factory1.compareTo(factory2);
                            if (i != 0)
                                return i;
                            return TagUtils.getDisplayName(context, lhs).compareTo(TagUtils.getDisplayName(context, rhs));
                        }
                    });
                    output.append("<div class='photo_tag_list'>");
                    // Tags whose entity has no renderer in this.book's cache are skipped silently
                    // and produce no span.
                    for (int i = 0, len = tags.size(); i < len; i++) {
                        DynamicObject object = tags.get(i);
                        final CachedRenderer markerRenderer = this.book.getCache().findRenderer(object.getObject().getEntity());
                        if (markerRenderer != null) {
                            final String markerUri = UrlUtil.buildObjectUrl(book, object.getObject());
                            // The icon path is read first, and then buildMarker runs on every
                            // render. This differs from ContentLoader, which builds a marker only
                            // when its file is missing.
                            final String markerIconPath = markerRenderer.cacheFilePath(context, this.book, object, null);
                            markerRenderer.buildMarker(context, this.book, object, null, null);
                            output.append("<span class='photo_tag_box'>");
                            output.append("<a href='").append(markerUri).append("'>");
                            output.append("<img class='photo_tag' src='")
                                    .append(Uri.fromFile(new File(markerIconPath)).toString())
                                    .append("' /></a>");
                            output.append("</span>");
                        }
                    }
                    output.append("</div>");
                }
                final String desc = photoItem.getDescription();
                // The description box is omitted for an empty description. When present, the text
                // is HTML-encoded before it is inserted.
                if (!ObjectUtils.isEmpty(desc)) {
                    output.append("<div class='photo_desc_box'>");
                    output.append("<div class='photo_desc'>").append(TextUtils.htmlEncode(desc)).append("</div>");
                    output.append("</div>");
                }
                output.append("</div>");
            } else if (LinkMode.JUMP == linkMode) {
                appendJumpLink(output, book, uri, iconFile, tag);
            } else if (LinkMode.FILE == linkMode) {
                // FILE mode writes only the thumbnail's file URI, with no surrounding markup.
                appendFileUri(output, iconFile);
            }
        }

        /**
         * Only JPEG and PNG files produce output; other file types append nothing. FULL mode here
         * shows just the linked thumbnail, without tags or description.
         */
        @Override
        public void renderNote(@NonNull final Context context,
                               @NonNull final StringBuilder output,
                               @NonNull final EncryptedBook book,
                               @NonNull final FileBookItem file,
                               @NonNull final BookTag tag) {
            final LinkMode linkMode = tag.getShowParam().getLinkMode();
            if (BookFileType.JPEG == file.getFileType() || BookFileType.PNG == file.getFileType()) {
                final String uri = UrlUtil.buildObjectUrl(file);
                final String iconFile = ThumbnailPaths.getIconPath(book, file, ThumbnailUtil.thumbnailSize);
                if (YomApp.flags.debugging) {
                    // drop the cached thumbnail so it gets rebuilt
                    FileUtils.deleteSafely(new File(iconFile));
                    ThumbnailUtil.getThumbnailCacheKey().remove(iconFile);
                }
                ThumbnailUtil.prepareThumbnail(book, file);
                if (LinkMode.FULL == linkMode) {
                    output.append("<div class='photo_box'>");
                    output.append("<a href='").append(uri).append("'>");
                    output.append("<img src='")
                            .append(Uri.fromFile(new File(iconFile)).toString())
                            .append("' width='100%'/></a>");
                    output.append("</div>");
                } else if (LinkMode.JUMP == linkMode) {
                    appendJumpLink(output, book, uri, iconFile, tag);
                } else if (LinkMode.FILE == linkMode) {
                    appendFileUri(output, iconFile);
                }
            }
        }

        /**
         * The tag object and book are not used; the tag renders as an ordinary reference link.
         */
        @Override
        public void renderTag(@NonNull final Context context, @NonNull final StringBuilder output,
                              @NonNull final EncryptedBook book,
                              @NonNull final DynamicObject tagObject,
                              @NonNull final BookTag tag) {
            this.renderRef(context, output, tag);
        }

        @Override
        public void renderRef(@NonNull final Context context, @NonNull final StringBuilder output,
                              @NonNull final BookTag tag) {
            final String link;
            // A sequence equal to Entity.DEFAULT_ID builds the URL from the whole tag. Any other
            // sequence builds a gid URL from the book id, type and sequence.
            if (Entity.DEFAULT_ID.longValue() == tag.getSequence()) {
                final long bookId = tag.getBookId();
                link = UrlUtil.buildObjectUrl(bookId, tag);
            } else {
                final long bookId = tag.getBookId();
                link = UrlUtil.buildGidUrl(bookId, tag.getType(), tag.getSequence());
            }
            output.append("<a href='").append(link).append("'>");
            // The visible link text is HTML-encoded, so markup characters in the tag text show as
            // literal text.
            output.append(TextUtils.htmlEncode(tag.getShowParam().getText())).append("</a>");
        }

        /**
         * Writes an anchor containing the encoded tag text. The icon image is added after the text
         * only when iconFile is non-empty.
         */
        private void appendJumpLink(@NonNull final StringBuilder output,
                                    @NonNull final EncryptedBook book,
                                    @NonNull final String uri,
                                    @Nullable final String iconFile,
                                    @NonNull final BookTag tag) {
            output.append("<a class='obj_ref_jump' href='").append(uri).append("'>");
            output.append("<span class='obj_ref_jump_text'>").append(TextUtils.htmlEncode(tag.getShowParam().getText())).append("</span>");
            if (!ObjectUtils.isEmpty(iconFile)) {
                output.append("<img class='obj_ref_jump_icon' src='")
                        .append(Uri.fromFile(new File(iconFile)).toString())
                        .append("'/>");
            }
            output.append("</a>");
        }

        /**
         * Converts a filesystem path into a file URI string. It returns the same builder for
         * chaining, though the callers here ignore the return value.
         */
        @NonNull
        private StringBuilder appendFileUri(@NonNull final StringBuilder output,
                                            @NonNull final String uri) {
            output.append(Uri.fromFile(new File(uri)).toString());
            return output;
        }
    }

    /**
     * Keeps no state, prepares no thumbnails and ignores link modes. Image sources point at
     * whatever currently sits at the thumbnail path.
     */
    public static class SimpleHtmlRenderer extends HtmlRenderer {

        @Override
        public void renderPhoto(@NonNull final Context context,
                                @NonNull final StringBuilder output,
                                @NonNull final EncryptedBook book,
                                @NonNull final TaggedData<PhotoBookItem> photo,
                                @NonNull final BookTag tag) {
            final String iconFile = ThumbnailPaths.getIconPath(book, photo.getData(), ThumbnailUtil.thumbnailSize);
            output.append("<img src='").append(Uri.fromFile(new File(iconFile)).toString()).append("' width='100%'/>");
        }

        @Override
        public void renderNote(@NonNull final Context context,
                               @NonNull final StringBuilder output,
                               @NonNull final EncryptedBook book,
                               @NonNull final FileBookItem file,
                               @NonNull final BookTag tag) {
            final BookFileType fileType = file.getFileType();
            // As in BookHtmlRenderer, only JPEG and PNG notes produce an image, and other file
            // types append nothing.
            if (BookFileType.JPEG == fileType || BookFileType.PNG == fileType) {
                final String iconFile = ThumbnailPaths.getIconPath(book, file, ThumbnailUtil.thumbnailSize);
                output.append("<img src='").append(Uri.fromFile(new File(iconFile)).toString()).append("' width='100%'/>");
            }
        }

        @Override
        public void renderTag(@NonNull final Context context, @NonNull final StringBuilder output,
                              @NonNull final EncryptedBook book,
                              @NonNull final DynamicObject tagObject,
                              @NonNull final BookTag tag) {
            this.renderRef(context, output, tag);
        }

        /**
         * Builds the link with the same DEFAULT_ID rule as BookHtmlRenderer.renderRef.
         */
        @Override
        public void renderRef(@NonNull final Context context, @NonNull final StringBuilder output,
                              @NonNull final BookTag tag) {
            final String link;
            if (Entity.DEFAULT_ID.longValue() == tag.getSequence()) {
                final long bookId = tag.getBookId();
                link = UrlUtil.buildObjectUrl(bookId, tag);
            } else {
                final long bookId = tag.getBookId();
                link = UrlUtil.buildGidUrl(bookId, tag.getType(), tag.getSequence());
            }
            output.append("<a href='").append(link).append("'>");
            output.append(TextUtils.htmlEncode(tag.getShowParam().getText())).append("</a>");
        }
    }
}
