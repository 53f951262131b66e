package com.melvario.yomemory.common.book.document2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.EnvType;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.document2.HtmlRenderer.SimpleHtmlRenderer;
import com.melvario.yomemory.common.book.document2.HtmlRenderer.BookHtmlRenderer;
import com.melvario.yomemory.common.book.exception.BookObjectException;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.gps.PageTableManager;
import com.melvario.yomemory.common.book.gps.PhotoTable;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.gps.YmdTableManager;
import com.melvario.yomemory.common.book.info.InfoResolver;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.ui.animation.PageContents;
import com.melvario.yomemory.common.util.EnumKey;
import com.melvario.yomemory.common.util.MarkdownHtmlUtil;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.common.util.UrlUtil.EnvParams;
import com.melvario.yomemory.common.util.UrlUtil.ObjectRef;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.melvario.cache.FileUtils.TextFile;
import org.melvario.cache.FileUtils.WriteMode;
import org.melvario.cache.GrowableBuffer;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.ObjectImpl;
import org.melvario.model.TimedKey;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.TypedItem;
import org.melvario.model.YoClass;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class DocumentCodec {

    /**
     * Holds the link text, url and link style that readToken captured for one parsed link; the
     * text is what gets written when an object or resource cannot be resolved.
     */
    public static class ShowParam {

        private final @NonNull String text;

        private final @NonNull String url;

        /**
         * FULL comes from a "{...}" url group, JUMP from "(...)" and FILE from "<...>", as
         * readToken sets it.
         */
        private final @NonNull LinkMode mode;

        public ShowParam(final @NonNull String text, final @NonNull String url,
                         final @NonNull LinkMode mode) {
            this.text = text;
            this.url = url;
            this.mode = mode;
        }

        public @NonNull String getText() {
            return text;
        }

        public @NonNull LinkMode getLinkMode() {
            return mode;
        }

    }

    /**
     * A parsed link whose url resolved to environment parameters; appendResource turns it into a
     * resolved value or falls back to the link text.
     */
    public static class ResourceTag {

        private final @NonNull String key;

        private final @NonNull String fallbackText;

        private final @NonNull ShowParam showParam;

        public ResourceTag(final @NonNull ShowParam showParam,
                           final @NonNull EnvParams envParams) {
            // appendResource matches this key against the EnvType codes, so a key equal to the
            // BOOK code resolves against the book.
            key = envParams.getName();
            // The env value is passed to the resolver as its text argument; when resolution gives
            // nothing, the ShowParam text is written instead.
            this.fallbackText = envParams.getValue();
            this.showParam = showParam;
        }

        public @NonNull String getKey() {
            return key;
        }

        public @NonNull String getFallbackText() {
            return fallbackText;
        }

        public @NonNull ShowParam getShowParam() {
            return showParam;
        }

    }

    /**
     * A reference to a book object found in a document.
     */
    public static class BookTag extends ObjectImpl<TypeDescriptor> implements BookItemDescriptor {

        private final @NonNull ShowParam showParam;

        /**
         * Copied from the reference so that equals and hashCode can add it on top of the
         * ObjectImpl comparison; appendBookTag compares it with the current book's sequence.
         */
        private final long bookGid;

        private BookTag(final @NonNull ShowParam showParam, final @NonNull ObjectRef ref) {
            super(ref);
            this.showParam = showParam;
            this.bookGid = ref.getBookId();
        }

        @Override
        public long getBookId() {
            return bookGid;
        }

        public @NonNull ShowParam getShowParam() {
            return showParam;
        }


        /**
         * Two tags are equal only if they share a class, ObjectImpl considers them equal and they
         * carry the same book id; TagCollector relies on this to merge repeated links to one
         * object.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            if (!super.equals(o)) {
                return false;
            }

            final BookTag bookTag = (BookTag) o;
            return bookGid == bookTag.bookGid;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the 64-bit id into 32 bits by xoring its halves, as Long.hashCode does; for
            // example, book id 5 adds 5 to 31 times the parent hash.
            result = 31 * result + (int) (bookGid ^ (bookGid >>> 32));
            return result;
        }

        @NonNull
        @Override
        public String getType() {
            // The type code is the code of the entity descriptor the reference was built with.
            return getEntity().getCode();
        }

    }

    /**
     * Controls how parseSource splits text: NONE keeps one segment with its line breaks, SINGLE
     * splits at every line break, and MULTI splits at blank lines.
     */
    private enum ParseMode {
        NONE,SINGLE,MULTI
    }

    public enum LinkMode {
        FULL, JUMP, FILE
    }

    /**
     * Records for each tag found in a document whether its object exists.
     */
    private static class TagCollector {

        /**
         * category=>ref=>exist
         */
        final @NonNull Map<TypeDescriptor, Map<BookTag, Boolean>> entries = new HashMap<>();

        /**
         * Tags are grouped by entity; putting an equal tag again replaces its earlier flag, so
         * each distinct tag appears once.
         */
        void put(final @NonNull BookTag tag, final boolean exist) {
            Map<BookTag, Boolean> map = entries.get(tag.getEntity());
            if (null == map) {
                map = new HashMap<>();
                entries.put(tag.getEntity(), map);

            }
            map.put(tag, exist);
        }

        /**
         * Gathers the tags recorded as existing across all entities, in no defined order because
         * both levels are HashMaps.
         */
        public List<BookTag> getSelected() {
            final List<BookTag> exists = new ArrayList<>();
            for (final Map<BookTag, Boolean> map : entries.values()) {
                for (final Map.Entry<BookTag, Boolean> entry : map.entrySet()) {
                    if (entry.getValue()) {
                        exists.add(entry.getKey());
                    }
                }
            }
            return exists;
        }

        /**
         * Mirror of getSelected for tags whose object was not found.
         */
        public List<BookTag> getUnselected() {
            final List<BookTag> unknown = new ArrayList<>();
            for (final Map<BookTag, Boolean> map : entries.values()) {
                for (final Map.Entry<BookTag, Boolean> entry : map.entrySet()) {
                    if (!entry.getValue()) {
                        unknown.add(entry.getKey());
                    }
                }
            }
            return unknown;
        }

    }

    /**
     * Bound to one BookAccessor; each public call looks up the page document, verifies it and
     * parses it from scratch, so no parse state is kept between calls.
     */
    public static final class DocumentDecoder {


        /**
         * Loads photo data for photo links in appendBookTag.
         */
        private final @NonNull ContentLoader resolver = new ContentLoader();

        /**
         * Taken from the accessor's layout at construction; appendResource uses it to resolve
         * environment keys.
         */
        private final @NonNull InfoResolver repository;

        private final BookAccessor book;

        public DocumentDecoder(final @NonNull BookAccessor book) {
            this.book = book;
            this.repository = book.getLayout();
        }

        /**
         * Decodes the page document into separate sections
         *
         * @param context context
         * @param owner   the book page
         * @return the decoded sections, or null
         */
        @Nullable
        public <OWNER extends MutableObjectHolder> List<PageContents> decodeAll(
                final @NonNull Context context, final @NonNull OWNER owner) {
            // A missing document yields null, but a document that fails verification throws, and
            // that throw is outside the try so it reaches the caller.
            final DocumentBook document = book.getPageStore().findPageFor(owner);
            if (null == document) {
                return null;
            }
            if (!book.verifyObject(document, null)) {
                throw new BookObjectException(document);
            }
            final EncryptedBook book = this.book.getBook();
            // The simple renderer is used here, whereas decodeSegments builds a BookHtmlRenderer
            // from the accessor.
            final SimpleHtmlRenderer renderHtml = new SimpleHtmlRenderer();
            try {
                // MULTI mode splits the text at blank lines, so each block becomes a separate
                // string before media sections are extracted from them.
                List<String> list = parseSource(context, book, owner, document, ParseMode.MULTI,
                        renderHtml);
                if (list == null || list.isEmpty()) {
                    return null;
                }
                return MarkdownHtmlUtil.extractMediaSections(list);
            } catch (final Exception e) {
                return null;
            }
        }

        /**
         * Decodes the page document and writes it to its html file
         *
         * @param context context
         * @param owner   the book page
         * @param <OWNER> owner type
         * @return the path of the html file, or null
         */
        @Nullable
        public <OWNER extends MutableObjectHolder> String decodeToHtmlFile(
                final @NonNull Context context, final @NonNull OWNER owner) {
            final DocumentBook document = book.getPageStore().findPageFor(owner);
            if (null == document) {
                return null;
            }
            if (!book.verifyObject(document, null)) {
                throw new BookObjectException(document);
            }
            try {
                // NONE mode keeps the whole document as one segment with its line breaks, so only
                // the first list entry is used.
                List<String> list = decodeSegments(context, owner, document, ParseMode.NONE);
                if (list == null || list.isEmpty()) {
                    return null;
                }

                final String html = list.get(0);
                if (ObjectUtils.isEmpty(html)) {
                    return null;
                }

                // The path is derived from the book and the document; the write replaces any
                // earlier HTML at that path.
                final String file = BookDocumentUtil.buildHtmlPath(book.getBook(), document);
                // writeText reports failure by returning the exception rather than throwing it;
                // rethrowing sends it to the catch, which logs and returns null.
                final IOException ex =
                        TextFile.writeText(file, html, WriteMode.OVERWRITE);
                if (ex != null) {
                    throw ex;
                }
                return file;
            } catch (final Exception e) {
                LogUtil.error("DocumentCodec", "decodeToHtmlFile() failed", e);
                return null;
            }
        }

        /**
         * Parses with the book renderer, then renders each markdown segment to HTML with the
         * page's or the book's stylesheet. It returns null if parsing gave nothing or if anything
         * throws.
         */
        @Nullable
        private <OWNER extends MutableObjectHolder> List<String> decodeSegments(
                final @NonNull Context context, final @NonNull OWNER owner,
                final @NonNull DocumentBook document, final @NonNull ParseMode mode) {
            final EncryptedBook book = this.book.getBook();
            final BookHtmlRenderer renderHtml = new BookHtmlRenderer(this.book);
            List<String> markdowns = parseSource(context, book, owner, document, mode, renderHtml);
            if (markdowns == null || markdowns.isEmpty()) {
                return null;
            }
            try {
                final List<String> list = new ArrayList<>();
                // Page owners may carry their own stylesheet id; any other owner uses the book's.
                final long cssFileId;
                if (BookPage.class.isInstance(owner)) {
                    final BookPage pageObject = (BookPage) owner;
                    cssFileId = pageObject.getCssFile();
                } else {
                    cssFileId = book.getCssFile();
                }
                final FileTableManager fileTable =
                        this.book.getBookConfig().getTable(FileTableManager.class);
                // A zero id means no stylesheet is set, so the book's stylesheet id is looked up
                // instead; for example, a page with css id 0 in a book with css id 7 uses file 7.
                final FileBookItem cssFile = TimedKey.ZERO_ID.longValue() != cssFileId
                        ? fileTable.findById(cssFileId) :
                        fileTable.findById(book.getCssFile());
                // Without a stylesheet the segments are rendered unstyled. One empty rendered
                // segment discards all of them.
                final String itemFilePath = null == cssFile ? "" : BookFileUtil.getItemFilePath(book, cssFile);
                // Every segment is rendered with the same stylesheet path, and the output list
                // keeps the order of the segments.
                for (final String markdown : markdowns) {
                    final String html =
                            MarkdownHtmlUtil.renderMarkdownHtml(markdown, itemFilePath);
                    if (ObjectUtils.isEmpty(html)) {
                        return null;
                    }
                    list.add(html);
                }
                return list;
            } catch (final Exception e) {
                return null;
            }
        }

        /**
         * Reads the document text, splits it into segments according to mode, and expands links
         * through render. It returns null when there is no text, when decryption yields nothing,
         * or when reading fails.
         */
        @Nullable
        private <OWNER extends MutableObjectHolder> List<String> parseSource(
                final @NonNull Context context, final @NonNull EncryptedBook book,
                final @NonNull OWNER owner, final @NonNull DocumentBook document,
                final @NonNull ParseMode mode, final @NonNull HtmlRenderer render) {
            final String markdown;
            // A separate accessor is opened from the book's sequence; its context supplies the
            // tables used for link parsing and for the unlink step.
            final BookAccessor accessor =
                    BookFactory
                            .openBookContext(book.getSequence());

            final BookContext bookConfig = accessor.getBookConfig();

            // A document whose object still has the default id is read as plain text from its
            // source file; all others are decrypted from storage.
            if (TypedItem.DEFAULT_ID.longValue() == document.getObject().getSequence()) {
                // import from plain text; a missing or empty file shows the bundled 404 page
                final String text = TextFile.readText(document.getSourceFile());
                markdown = ObjectUtils.isEmpty(text)
                        ? TextFile.readAssetText(context, "file:///android_asset/404.md") : text;
            } else {
                //decrypt from book storage
                final GrowableBuffer buffer = new GrowableBuffer();
                accessor.decryptObject(document, buffer);
                // An empty decrypted buffer ends decoding with null, rather than showing the 404
                // page used for empty plain files.
                if (buffer.getSize() <= 0) {
                    return null;
                }
                try {
                    markdown = new String(buffer.toByteArray(), "UTF-8");
                } catch (final UnsupportedEncodingException e) {
                    LogUtil.error("DocumentCodec", "decode string failed", e);
                    return null;
                }
            }

            if (ObjectUtils.isEmpty(markdown)) {
                return null;
            }

            // Holds the current segment; it is replaced by a new builder each time a segment is
            // added to the list.
            StringBuilder dest = new StringBuilder();

            final List<String> list = new ArrayList<>();

            // appendBookTag fills this with one existence flag per referenced object.
            final TagCollector shouldRemove = new TagCollector();

            try {
                final Reader reader = new StringReader(markdown);

                // Counts consecutive line breaks in MULTI mode; it resets once a non-break
                // character arrives or a segment is emitted.
                int newLineCount = 0;

                int c;

                while ((c = reader.read()) > -1) {
                    // In MULTI mode "a\n\nb" yields "a" and "b", while "a\nb" yields the single
                    // segment "ab" because a lone break is dropped. In SINGLE mode "a\n\nb" also
                    // yields "a" and "b", since the empty line adds nothing.
                    if (ParseMode.NONE != mode) {
                        if ('\n' == c) {
                            if (ParseMode.SINGLE == mode) {
                                if (dest.length() > 0) {
                                    list.add(dest.toString());
                                    dest = new StringBuilder();
                                }
                                continue;
                            }
                            if (ParseMode.MULTI == mode) {
                                newLineCount++;
                            }
                            if (ParseMode.MULTI == mode && newLineCount > 1) {
                                if (dest.length() > 0) {
                                    list.add(dest.toString());
                                    dest = new StringBuilder();
                                    newLineCount = 0;
                                }
                            }
                            // line breaks are not copied when splitting
                            continue;
                        } else {
                            if (ParseMode.MULTI == mode && newLineCount > 1) {
                                if (dest.length() > 0) {
                                    list.add(dest.toString());
                                    dest = new StringBuilder();
                                }
                            }

                            newLineCount = 0;
                        }
                    }
                    // A backtick and the one or two characters after it are copied without
                    // inspection. A "$" right after "`" or "``" therefore stays text instead of
                    // starting a link, and a line break consumed this way is copied rather than
                    // splitting.
                    if ('`' == c) {
                        dest.append('`');
                        final int x = reader.read();
                        if (x > -1) {
                            dest.append((char) x);
                            if ('`' == x) {
                                final int y = reader.read();
                                if (y > -1) {
                                    dest.append((char) y);
                                }
                            }
                        }
                        continue;
                    }
                    // Only "$" followed by "[", "{", "(" or "<" starts a link; any other following
                    // character is copied together with the "$". A "$" at the very end of the text
                    // falls through and is copied alone.
                    if ('$' == c) {
                        final int nextChar = reader.read();
                        if (nextChar > -1) {
                            if ('[' == nextChar || '{' == nextChar || '(' == nextChar
                                    || '<' == nextChar) {
                                // readToken consumes the whole link from the reader and returns
                                // plain text or a tag object, which appendToken writes into the
                                // current segment.
                                appendToken(context, dest,
                                        readToken(bookConfig, reader, (char) nextChar), book, owner,
                                        render,
                                        shouldRemove);
                                continue;
                            }
                            dest.append((char) c);
                            dest.append((char) nextChar);
                            continue;
                        }
                    }

                    dest.append((char) c);
                }
                reader.close();

                // Tags recorded as existing are checked against the relation table; those with no
                // relation to this document's object are passed to unlinkAll.
                List<BookTag> unknown = shouldRemove.getSelected();
                if (!unknown.isEmpty()) {
                    final ObjectRelationTableManager table =
                            bookConfig.getTable(ObjectRelationTableManager.class);
                    final List<BookItemDescriptor> shouldRemoved = new ArrayList<>();
                    for (final BookItemDescriptor descriptor : unknown) {
                        final boolean linked =
                                table.existsRelation(document.getObject(), descriptor);
                        if (!linked) {
                            shouldRemoved.add(descriptor);
                        }
                    }
                    BookDocumentUtil.unlinkAll(bookConfig, document, shouldRemoved);
                }

                unknown = shouldRemove.getUnselected();
                if (!unknown.isEmpty()) {
                    // tags of missing objects are left as they are
                }
                // Text after the last split becomes the final segment, unless it is empty.
                if (dest.length() > 0) {
                    list.add(dest.toString());
                }
            } catch (final IOException e) {
                LogUtil.error("DocumentCodec", "decodeYmdToMarkdown() failed", e);
                return null;
            }

            return list;
        }

        private void appendToken(final @NonNull Context context, final @NonNull StringBuilder res,
                                 final @NonNull Object token, final @NonNull EncryptedBook book,
                                 final @NonNull MutableObjectHolder owner,
                                 final @NonNull HtmlRenderer render,
                                 final @NonNull TagCollector shouldRemove) {
            // readToken returns a ResourceTag, a BookTag or a String; the String case is written
            // as it is.
            if (ResourceTag.class.isInstance(token)) {
                appendResource(context, res, (ResourceTag) token, book, owner);

            } else if (BookTag.class.isInstance(token)) {
                appendBookTag(context, res, (BookTag) token, book, render, shouldRemove);
            } else {
                res.append(token);
            }
        }

        private void appendResource(final @NonNull Context context, final @NonNull StringBuilder dest,
                                    final @NonNull ResourceTag token,
                                    final @NonNull EncryptedBook book,
                                    final @NonNull MutableObjectHolder owner) {
            // The env value goes to the resolver; the link text from ShowParam is used only when
            // that gives nothing.
            final String text = token.getFallbackText();
            String res = null;
            // SYSTEM and APP keys resolve against the application instance, BOOK against the book,
            // and PAGE against the owner only when the owner is a BookPage. Any other key, TRACK
            // included, leaves the result null.
            if (EnvType.SYSTEM.getCode().equals(token.getKey())) {
                res = repository.resolve(EnvType.SYSTEM, context, YomApp.getInstance(), text);
            } else if (EnvType.APP.getCode().equals(token.getKey())) {
                res = repository.resolve(EnvType.APP, context, YomApp.getInstance(), text);
            } else if (EnvType.BOOK.getCode().equals(token.getKey())) {
                res = repository.resolve(EnvType.BOOK, context, book, text);
            } else if (EnvType.PAGE.getCode().equals(token.getKey())) {
                if (BookPage.class.isInstance(owner)) {
                    res = repository.resolve(EnvType.PAGE, context, owner, text);
                }
            } else if (EnvType.TRACK.getCode().equals(token.getKey())) {
                // track resources are not resolved
            }
            if (ObjectUtils.isEmpty(res)) {
                //not resolved to resource, fall back to the link text
                dest.append(token.getShowParam().getText());
            } else {
                dest.append(res);
            }
        }

        private void appendBookTag(final @NonNull Context context, final @NonNull StringBuilder dest,
                                   final @NonNull BookTag token, final @NonNull EncryptedBook book,
                                   final @NonNull HtmlRenderer render,
                                   final @NonNull TagCollector shouldRemove) {
            // A book id above 1 that differs from the current book's sequence marks a link into
            // another book, which is rendered as a reference without looking the object up. Ids of
            // 0 or 1 go on as the current book.
            final long bookId = token.getBookId();
            if (bookId > 1 && bookId != book.getSequence()) {
                //reference another book
                render.renderRef(context, dest, token);
                return;
            }

            // is from the same book
            final TypeDescriptor entity = token.getEntity();

            // A link to a book itself is rendered as a reference without a lookup.
            if (ObjectType.BOOK.equals(entity)) {
                render.renderRef(context, dest, token);
                return;
            }

            final BookAccessor accessor = BookFactory.openBookContext(book.getSequence());

            final MutableObjectHolder object =
                    accessor.getBookConfig().find(token);

            // A missing object is recorded as absent and replaced by its link text, so the reader
            // sees the words without a link.
            if (null == object) {
                shouldRemove.put(token, false);
                dest.append(token.getShowParam().getText());
                return;
            }

            // Recording the object as present makes parseSource check its relation to the document
            // after the scan.
            shouldRemove.put(token, true);

            if (ObjectType.PHOTO == entity) {
                //if this is a book photo item
                final TaggedData<PhotoBookItem> data =
                        resolver.loadPhotos(accessor, dest, token);
                // loadPhotos also receives the output builder; when it returns null, the photo
                // renderer is not called.
                if (data != null) {
                    render.renderPhoto(context, dest, book, data, token);
                }

            } else if (ObjectType.FILE == entity) {
                //if this is a book file item
                final FileBookItem fileItem = (FileBookItem) object;
                render.renderNote(context, dest, book, fileItem, token);
            } else {

                // Entities that are YoClass instances have their object cast to DynamicObject and
                // rendered as a tag; other entities become a plain reference.
                if (YoClass.class.isInstance(entity)) {
                    //is a tag
                    final DynamicObject obj = (DynamicObject) object;
                    render.renderTag(context, dest, book, obj, token);
                } else {
                    render.renderRef(context, dest, token);
                }

            }

        }

        // read until the end char or the end of the stream

        private String readUntil(final Reader reader, final char endChar) throws IOException {
            // If endChar never appears, everything up to the end of the stream is returned and the
            // stream is left exhausted.
            final StringBuilder sb = new StringBuilder(20);

            int valueChar;
            while ((valueChar = reader.read()) > -1) {
                if (endChar == valueChar) {
                    break;
                }

                sb.append((char) valueChar);
            }

            return sb.toString();
        }

        /**
         * Reads one link that starts at the given opening character and returns plain text, a
         * BookTag or a ResourceTag.
         */
        private @NonNull Object readToken(final @NonNull BookContext context,
                                          final @NonNull Reader reader,
                                          final char c) throws IOException {

            // First the character after "$", then each character read after a "[...]" group.
            char ch = c;

            final StringBuilder dest = new StringBuilder(20);
            final StringBuilder src = new StringBuilder(20);

            // Stays FULL for a "{...}" group, and for any link whose url group is empty.
            LinkMode mode = LinkMode.FULL;

            // True only when a url group was read and is non-empty; without one the token is plain
            // text.
            boolean reDecoded = false;

            int nextChar;

            while (true) {

                //read until meet next tag
                if ('[' == ch) {
                    // Repeated bracket groups are joined, so "$[a][b]{u}" gives the text "ab".
                    dest.append(readUntil(reader, ']'));

                } else if ('{' == ch) {
                    // A brace, parenthesis or angle group ends the token, so at most one url group
                    // is read.
                    src.append(readUntil(reader, '}'));
                    reDecoded = src.length() > 0;
                    break;

                } else if ('(' == ch) {
                    src.append(readUntil(reader, ')'));
                    reDecoded = src.length() > 0;
                    if (reDecoded) {
                        mode = LinkMode.JUMP;
                    }
                    break;

                } else if ('<' == ch) {
                    src.append(readUntil(reader, '>'));
                    reDecoded = src.length() > 0;
                    if (reDecoded) {
                        mode = LinkMode.FILE;
                    }
                    break;
                } else {
                    // With the StringReader from parseSource, a negative skip steps back one
                    // character and returns a negative count. That character is then read again by
                    // the main loop and only the text is returned, so "$[hi] there" becomes "hi
                    // there".
                    long skipCount = reader.skip(-1);
                    if (skipCount > 0) {
                        break;
                    }
                    return dest.toString();
                }

                // Text that ends right after a bracket group leaves the loop with no url, so only
                // the text is returned.
                if ((nextChar = reader.read()) <= -1) {
                    break;
                }

                ch = (char) nextChar;
            }

            final String url = src.toString();

            if (!reDecoded) {
                return dest.toString();
            }
            // Urls with any other scheme are not turned into tags and only the link text survives;
            // for example, "$[site](http url)" gives "site".
            if (!url.startsWith("yomemory://")) {
                return dest.toString();
            }
            // A reference becomes a BookTag and environment parameters become a ResourceTag; a
            // null result, an EnumKey or any other type falls back to the text.
            final Object ref = UrlUtil.parseUrl(context, url);
            if (ref == null) {
                //bad format
                return dest.toString();
            }

            final ShowParam showParam = new ShowParam(dest.toString(), url, mode);

            if (ObjectRef.class.isInstance(ref)) {
                return new BookTag(showParam, (ObjectRef) ref);
            }

            if (EnvParams.class.isInstance(ref)) {
                return new ResourceTag(showParam, (EnvParams) ref);
            }

            if (EnumKey.class.isInstance(ref)) {
                return dest.toString();
            }

            return dest.toString();
        }

    }

    /**
     * Writes page documents back to markdown source files, using the link shape that
     * DocumentDecoder parses; it keeps no state.
     */
    public static class DocumentBackup {

        /**
         * Writes one link on its own line: text "T", url "U" and key "K" give "\nT $[U]{K}\n", and
         * empty text drops the "T " part.
         */
        public void appendTag(final @Nullable String text, final @NonNull String url,
                              final @NonNull String key,
                              final @NonNull StringBuilder sb) {
            sb.append('\n');
            if (!ObjectUtils.isEmpty(text)) {
                sb.append(text).append(' ');
            }
            sb.append('$').append('[').append(url).append(']')
                    .append('{').append(key).append('}')
                    .append('\n');
        }

        public void appendTag(final @NonNull String text, final @NonNull String url,
                              final @NonNull StringBuilder sb) {
            appendTag(null, text, url, sb);
        }

        /**
         * Writes the source text (markdown) of the document to its source file
         *
         * @param context  context
         * @param book     book
         * @param owner    owner
         * @param document document
         * @return the path of the source file
         */
        @SneakyThrows
        public @NonNull String exportBackup(final @NonNull Context context,
                                            final @NonNull EncryptedBook book,
                                            final @NonNull MutableObjectHolder owner,
                                            final @NonNull DocumentBook document) {

            final String markdown = buildBackupText(context, book, owner, document);

            // A document without a recorded source file gets a path built from the book and owner;
            // this method does not store that path on the document.
            final String file = ObjectUtils.isEmpty(document.getSourceFile())
                    ? BookDocumentUtil.buildDocumentPath(book, owner) : document.getSourceFile();

            // BACKUP write mode is used; a returned exception is rethrown, and SneakyThrows lets
            // the checked IOException leave the method undeclared.
            final IOException ex = TextFile.writeText(file, markdown,
                    WriteMode.BACKUP);
            if (ex != null) {
                throw ex;
            }
            return file;
        }

        private String buildBackupText(final @NonNull Context context,
                                       final @NonNull EncryptedBook book,
                                       final @NonNull MutableObjectHolder owner,
                                       final @NonNull DocumentBook document) {
            // The renderer set comes from the factory for the book's format version; an unknown
            // version throws.
            final BookType factory = BookFactory.getFactory(book.getFormatVersion());
            if (null == factory) {
                throw new UnsupportedBookFormatException(book);
            }
            final RendererProvider provider = factory.getPrinter();
            final StringBuilder sb = new StringBuilder();

            // Page and rating owners are written by the renderer registered for their object type,
            // if there is one. Other owners get four environment links, for book title, subtitle,
            // version and app version name, each labelled with a localized string.
            if (BookPage.class.isInstance(owner)) {
                final Renderer renderer = provider.findRenderer(ObjectType.BOOK_PAGE);
                if (renderer != null) {
                    //noinspection unchecked
                    renderer.render(context, owner, sb);
                }

            } else if (RatingRecord.class.isInstance(owner)) {
                final Renderer renderer = provider.findRenderer(ObjectType.RATING);
                if (renderer != null) {
                    //noinspection unchecked
                    renderer.render(context, owner, sb);
                }

            } else {
                appendTag(context.getString(R.string.book_attribute_title),
                        UrlUtil.buildEntityUrl(EnvType.BOOK, "title"),
                        sb);

                appendTag(context.getString(R.string.book_attribute_subtitle),
                        UrlUtil.buildEntityUrl(EnvType.BOOK, "subtitle"),
                        sb);

                appendTag(context.getString(R.string.book_attribute_version),
                        UrlUtil.buildEntityUrl(EnvType.BOOK, "version"),
                        sb);
                appendTag(context.getString(R.string.app_version_title),
                        UrlUtil.buildEntityUrl(EnvType.APP, "version_name"),
                        sb);
            }

            // photos
            final Renderer renderer = provider.findRenderer(ObjectType.PHOTO);
            // Photos come from the document's own list, which rebuildAll fills from the relation
            // table before exporting.
            if (renderer != null) {
                for (final PhotoBookItem photo : document.getPhotos()) {
                    renderer.render(context, photo, sb);
                }
            }

            return sb.toString();
        }

        /**
         * Returns the first IOException met, which stops the run, or null after all pages are
         * processed; other exceptions propagate.
         */
        public Exception rebuildAll(@NonNull final Context context,
                                    @NonNull final BookAccessor accessor) {
            // delete the html files and rewrite the source of every page
            final EncryptedBook book = accessor.getBook();
            final BookContext bookConfig = accessor.getBookConfig();
            final ObjectRelationTableManager relationTable =
                    bookConfig.getTable(ObjectRelationTableManager.class);
            final PageTableManager<?, BookPage> pageBook = bookConfig.getPageBook();
            final YmdTableManager ymdTable = bookConfig.getTable(YmdTableManager.class);
            // A null search string is used to list the pages to rebuild.
            for (final BookPage page : pageBook.search((String) null)) {
                try {
                    final DocumentBook document = accessor.getPageStore().findPageByPage(page);
                    if (document != null) {
                        // delete old html
                        final File file = new File(BookDocumentUtil.buildHtmlPath(book, document));
                        if (file.exists()) {
                            if (!file.delete()) {
                                return new IOException("delete html file failed");
                            }
                        }
                    }
                    // A page without a document gets one created and is not exported in this run;
                    // a creation failure is only logged.
                    if (document == null) {
                        // create YMD
                        if (BookDocumentUtil.createYmdFor(bookConfig, page) == null) {
                            LogUtil.error("DocumentCodec", "add ymd file failed", null);
                        }
                        continue;
                    } else if (ObjectUtils.isEmpty(document.getSourceFile())) {
                        // set the source file of the page document
                        final String path = BookDocumentUtil.buildDocumentPath(book, page);
                        // A null path throws, and the catch below turns it into the return value;
                        // a built path is stored on the document and in the table, and if the
                        // table update fails the page is skipped after logging.
                        if (path == null) {
                            throw new IOException("create ymd source file failed");
                        }
                        document.setSourceFile(path);
                        if (!ymdTable.updateSourceFile(document, path)) {
                            LogUtil.error("DocumentCodec", "edit ymd source file failed", null);
                            continue;
                        }
                    }
                    // Refreshes the document's photo list from photos joined to the document
                    // object through the relation table, so the backup lists its current photos.
                    document.setPhotos(relationTable.selectJoinedObjects(
                            document.getObject().getEntity(),
                            document.getObject().getId(),
                            ObjectType.PHOTO,
                            PhotoTable.INSTANCE,
                            new PhotoTableManager.PhotoMapper(book)
                    ));
                    // exportBackup can throw its IOException undeclared through SneakyThrows; the
                    // catch still receives it at run time and returns it.
                    exportBackup(context, book, page, document);
                } catch (final IOException ex) {
                    return ex;
                }
            }
            return null;
        }
    }

}
