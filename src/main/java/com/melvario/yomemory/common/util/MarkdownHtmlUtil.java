/*
 * Converts Markdown into standalone HTML pages with the CSS inlined, and splits Markdown pages
 * into ordered lists of text and image items. exportMarkdownFile picks the Markdown source by the
 * form of its path, falls back to the book's stylesheet, renders through renderMarkdownHtml and
 * writes the result to disk. extractMediaSections parses each page and walks its tree with
 * ContentItemCollector. The collector buffers text and emits it as one text item whenever an image
 * or a new paragraph is reached, so items keep document order.
 */
package com.melvario.yomemory.common.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.ui.animation.PageContent;
import com.melvario.yomemory.common.ui.animation.PageContents;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.CustomBlock;
import org.commonmark.node.CustomNode;
import org.commonmark.node.Document;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.melvario.cache.FileUtils;
import org.melvario.util.ObjectUtils;

public class MarkdownHtmlUtil {

    /**
     * Returns null for an empty markdownPath. An existing htmlPath is returned unchanged unless
     * overwriteIfExists is set, and this check runs before any source is read, so a cached export
     * costs nothing.
     */
    public static String exportMarkdownFile(@NonNull Context context, @NonNull BookAccessor bookAccessor, @NonNull String markdownPath, @Nullable String cssPath, @NonNull String htmlPath, boolean overwriteIfExists) throws IOException {
        if (ObjectUtils.isEmpty(markdownPath)) {
            return null;
        }
        final File htmlFile = new File(htmlPath);

        if (htmlFile.exists()) {
            if (overwriteIfExists) {
                if (!htmlFile.delete())
                    throw new IOException("cannot delete old file: " + htmlFile);
            } else {
                return htmlFile.getAbsolutePath();
            }
        } else {
            // Parent directories are created only when the file is absent, since an existing file
            // implies they already exist.
            FileUtils.makeDirectories(htmlFile.getParent());
        }

        // get markdown content
        String markdownContent;
        // Network URLs are never fetched; the page instead renders a localized notice as its
        // Markdown.
        if (URLUtil.isNetworkUrl(markdownPath)) {
            // network url
            markdownContent = YomApp.getApp().getString(R.string.markdown_unsupport_net_file);

        } else if (URLUtil.isAssetUrl(markdownPath)) {
            // asset url
            markdownContent = FileUtils.TextFile.readAssetText(context, markdownPath);
            // An asset that reads as empty is treated as missing and fails the export instead of
            // producing a blank page.
            if (ObjectUtils.isEmpty(markdownContent)) {
                throw new IOException("cannot find asset file: " + markdownPath);
            }

        } else if (markdownPath.startsWith("/") || markdownPath.startsWith("file:///")) {
            // local file
            markdownContent = FileUtils.TextFile.readText(markdownPath);
            // An empty or unreadable local file is replaced by the bundled 404.md asset, and the
            // export fails only if that asset is also empty.
            if (ObjectUtils.isEmpty(markdownContent)) {
                // replace with 404 page
                markdownContent = FileUtils.TextFile.readAssetText(context, "file:///android_asset/404.md");
            }
            if (ObjectUtils.isEmpty(markdownContent)) {
                // no 404 page either, give up
                throw new IOException("cannot find local file: " + markdownPath);
            }

        } else {
            // Any other address form renders a localized notice that includes the path.
            markdownContent = YomApp.getApp().getString(R.string.markdown_unsupport_address, markdownPath);
        }

        // Without an explicit stylesheet the book's own CSS file is used.
        if (ObjectUtils.isEmpty(cssPath)) {
            cssPath = BookFileUtil.getBookCssPath(bookAccessor);
        }
        // The HTML is built in memory first, so a rendering failure leaves no output file behind.
        final String html = renderMarkdownHtml(markdownContent, cssPath);

        htmlFile.createNewFile();
        htmlFile.setWritable(true);

        BufferedWriter bw = new BufferedWriter(new FileWriter(htmlFile));
        bw.write(html);
        bw.flush();
        bw.close();

        return htmlFile.getAbsolutePath();
    }

    /**
     * The same tables extension list goes to both the parser and the renderer, so table nodes
     * created by the parser are also rendered. The stylesheet is read from cssPath on every call
     * and inlined into a style element rather than linked.
     */
    public static String renderMarkdownHtml(@NonNull String markdownContent, @NonNull String cssPath) {
        final List extensions = Collections.singletonList(TablesExtension.create());

        final Node document = Parser.builder().extensions(extensions).build().parse(markdownContent);
        final String body = HtmlRenderer.builder().extensions(extensions).build().render(document);

        return "<html>" +
                "<head>" +
                "<style type='text/css'>" +
                ObjectUtils.toStringSafe(FileUtils.TextFile.readText(cssPath)) +
                "</style>" +
                "</head>\n" +
                "<body>" +
                body +
                "</body>" +
                "</html>";
    }

    /**
     * Produces one PageContents per input page, in input order. This parser has no tables
     * extension, so table syntax reaches the collector as ordinary paragraph text.
     */
    public static List<PageContents> extractMediaSections(@NonNull List<String> pages) {
        final List<PageContents> sections = new ArrayList<>();

        final Parser parser = Parser.builder().build();

        for (String p : pages) {
            final Node doc = parser.parse(p);

            // A new collector per page keeps each page's buffer and items separate.
            final ContentItemCollector coll = new ContentItemCollector();
            doc.accept(coll);

            sections.add(new PageContents(coll.takeItems()));
        }
        return sections;
    }

    /**
     * Builds the ordered item list for one page. Only paragraphs, images and HTML starting with
     * <img start a new item, so text from headings or emphasis merges into the surrounding buffer.
     * Line breaks and code literals add nothing, so "a" soft-break "b" becomes "ab".
     */
    static class ContentItemCollector extends AbstractVisitor {
        @NonNull
        final List<PageContent> items = new ArrayList<>(10);

        /**
         * Replaced rather than cleared on flush, so an emitted TextContent never shares a builder
         * with later text.
         */
        private StringBuilder textBuffer = new StringBuilder();

        /**
         * Flushes first so text before the image stays ahead of it. Children (the alt text) are
         * not visited, so alt text never becomes a text item.
         */
        @Override
        public void visit(Image node) {
            // add current text content
            flushText();

            // image node
            items.add(new PageContent.ImageContent(node.getDestination()));
        }

        @Override
        public void visit(Text node) {
            // buffer the text until it is flushed as one text item
            textBuffer.append(node.getLiteral());
        }

        /**
         * Flushing at each paragraph start separates paragraphs: for "A", blank line, "B", the
         * second paragraph emits "A", and takeItems later emits "B".
         */
        @Override
        public void visit(Paragraph node) {
            // add current text content
            flushText();

            super.visit(node);
        }

        @Override
        public void visit(HtmlInline node) {
            // The image is recorded before super.visit(node) runs, so it comes before any items added
            // during that call.
            String html = node.getLiteral();

            // Other inline HTML yields nothing, because its literal is never appended to the text
            // buffer.
            collectImage(html);

            super.visit(node);
        }

        /**
         * Runs only when the literal begins exactly with "<img", case-sensitively and with no
         * leading space, and that case flushes text even if no src is found. Single-quoted src is
         * tried before double-quoted. For "<img src='a.png'>", "src='" is found at 5, so the URL
         * runs from 10 up to the quote at 15, giving "a.png".
         */
        private void collectImage(@NonNull String html) {
            int singleQuoteSrc, srcEnd;
            if (html.startsWith("<img")) {

                // add current text content
                flushText();

                String url;
                if ((singleQuoteSrc = html.indexOf("src='")) > 0) {
                    int urlBegin = singleQuoteSrc + "src='".length();
                    int urlEnd = html.indexOf('\'', urlBegin);
                    url = html.substring(urlBegin, urlEnd);

                } else if ((srcEnd = html.indexOf("src=\"")) > 0) {
                    int urlBegin = srcEnd + "src=\"".length();
                    int urlEnd = html.indexOf('\"', urlBegin);
                    url = html.substring(urlBegin, urlEnd);

                } else {
                    // cannot parse the src
                    return;
                }

                items.add(new PageContent.ImageContent(url));
            }
        }

        /**
         * A link contributes only its child text; no item is created for its destination.
         */
        @Override
        public void visit(Link node) {
            node.getDestination();
            visitChildren(node);
        }

        /**
         * This and the following delegating overrides just walk children, so Text nodes nested in
         * these blocks still reach the buffer.
         */
        @Override
        public void visit(BlockQuote node) {
            super.visit(node);
        }

        @Override
        public void visit(BulletList node) {
            super.visit(node);
        }

        @Override
        public void visit(Code node) {
            super.visit(node);
        }

        @Override
        public void visit(Document node) {
            super.visit(node);
        }

        @Override
        public void visit(Emphasis node) {
            super.visit(node);
        }

        @Override
        public void visit(FencedCodeBlock node) {
            super.visit(node);
        }

        @Override
        public void visit(HardLineBreak node) {
            super.visit(node);
        }

        @Override
        public void visit(Heading node) {
            super.visit(node);
        }

        @Override
        public void visit(ThematicBreak node) {
            super.visit(node);
        }

        /**
         * Block-level HTML that starts with <img also yields an image item, matching HtmlInline.
         */
        @Override
        public void visit(HtmlBlock node) {
            String html = node.getLiteral();

            collectImage(html);

            super.visit(node);
        }

        @Override
        public void visit(IndentedCodeBlock node) {
            super.visit(node);
        }

        @Override
        public void visit(ListItem node) {
            super.visit(node);
        }

        @Override
        public void visit(OrderedList node) {
            super.visit(node);
        }

        @Override
        public void visit(SoftLineBreak node) {
            super.visit(node);
        }

        @Override
        public void visit(StrongEmphasis node) {
            super.visit(node);
        }

        @Override
        public void visit(CustomBlock node) {
            super.visit(node);
        }

        @Override
        public void visit(CustomNode node) {
            super.visit(node);
        }

        /**
         * Flushes trailing text first, so the last paragraph is not lost, and returns the
         * collector's own list rather than a copy.
         */
        public List<PageContent> takeItems() {
            flushText();

            return items;
        }

        /**
         * An empty buffer is skipped, so consecutive boundaries never emit empty text items.
         */
        private void flushText() {
            if (textBuffer.length() > 0) {
                items.add(new PageContent.TextContent(textBuffer.toString()));
                textBuffer = new StringBuilder();
            }
        }
    }
}
