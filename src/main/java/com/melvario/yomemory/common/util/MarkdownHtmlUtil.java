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

import org.a.c.l;
import org.a.c.m;
import org.a.c.n;
import org.a.c.o;
import org.a.c.p;
import org.a.c.q;
import org.a.c.s;
import org.a.c.t;
import org.a.c.u;
import org.a.c.v;
import org.a.c.x;
import org.a.c.y;
import org.a.c.z;
import org.melvario.cache.FileUtils;
import org.melvario.util.ObjectUtils;

public class MarkdownHtmlUtil {

    public static String exportMarkdownFile(@NonNull Context context, @NonNull BookAccessor bookAccessor, @NonNull String markdownPath, @Nullable String cssPath, @NonNull String htmlPath, boolean overwriteIfExists) throws IOException {
        // An empty markdownPath returns null before the HTML file is touched.
        if (ObjectUtils.isEmpty(markdownPath)) {
            return null;
        }
        final File htmlFile = new File(htmlPath);

        // Without overwriteIfExists, an existing HTML file is returned as it is and is not
        // rendered again. The parent directories are only created when the file does not exist
        // yet.
        if (htmlFile.exists()) {
            if (overwriteIfExists) {
                if (!htmlFile.delete())
                    throw new IOException("cannot delete old file: " + htmlFile);
            } else {
                return htmlFile.getAbsolutePath();
            }
        } else {
            FileUtils.makeDirectories(htmlFile.getParent());
        }

        // get markdown content
        String markdownContent;
        // Network files are never fetched. A localized message is rendered in their place.
        if (URLUtil.isNetworkUrl(markdownPath)) {
            // network url
            markdownContent = YomApp.getInstance2().getString(R.string.markdown_unsupport_net_file);

        } else if (URLUtil.isAssetUrl(markdownPath)) {
            // asset url
            markdownContent = FileUtils.TextFile.readAssetText(context, markdownPath);
            if (ObjectUtils.isEmpty(markdownContent)) {
                throw new IOException("cannot find asset file: " + markdownPath);
            }

        } else if (markdownPath.startsWith("/") || markdownPath.startsWith("file:///")) {
            // local file
            markdownContent = FileUtils.TextFile.readText(markdownPath);
            // An empty or unreadable local file is replaced by the bundled 404 page. The method
            // throws only when that page is empty too.
            if (ObjectUtils.isEmpty(markdownContent)) {
                // replace with 404 page
                markdownContent = FileUtils.TextFile.readAssetText(context, "file:///android_asset/404.md");
            }
            if (ObjectUtils.isEmpty(markdownContent)) {
                // no 404 page either, give up
                throw new IOException("cannot find local file: " + markdownPath);
            }

        } else {
            markdownContent = YomApp.getInstance2().getString(R.string.markdown_unsupport_address, markdownPath);
        }

        // With no cssPath given, the book's own stylesheet is used.
        if (ObjectUtils.isEmpty(cssPath)) {
            cssPath = BookFileUtil.getBookCssPath(bookAccessor);
        }
        final String html = renderMarkdownHtml(markdownContent, cssPath);

        htmlFile.createNewFile();
        htmlFile.setWritable(true);

        BufferedWriter bw = new BufferedWriter(new FileWriter(htmlFile));
        bw.write(html);
        bw.flush();
        bw.close();

        return htmlFile.getAbsolutePath();
    }

    public static String renderMarkdownHtml(@NonNull String markdownContent, @NonNull String cssPath) {
        final List extensions = Collections.singletonList(org.a.a.a.a.f.a());

        final t document = org.a.d.d.a().a(extensions).a().a(markdownContent);
        final String body = org.a.e.a.g.a().a(extensions).a().a(document);

        // The CSS file's text is copied into the page, so the HTML does not depend on the
        // stylesheet path when it is opened later.
        final String html = "<html>" +
                "<head>" +
                "<style type='text/css'>" +
                FileUtils.TextFile.readText(cssPath) +
                "</style>" +
                "</head>\n" +
                "<body>" +
                body +
                "</body>" +
                "</html>";

        return html;
    }

    /**
     * Returns one PageContents per input page, in the same order. An empty list gives an empty
     * result. The parser is built once and reused for every page.
     */
    public static List<PageContents> extractMediaSections(@NonNull List<String> pages) {
        final List<PageContents> sections = new ArrayList<>();

        final org.a.d.d parser = org.a.d.d.a().a();

        for (String p : pages) {
            final t doc = parser.a(p);

            // A new collector is made for each page so that buffered text and items never carry
            // over between pages.
            final ContentItemCollector coll = new ContentItemCollector();
            doc.a(coll);

            sections.add(new PageContents(coll.takeItems()));
        }
        return sections;
    }

    /**
     * Builds a flat, ordered list of text and image items. Consecutive text is merged into one
     * TextContent, and the buffer is flushed before each image so the order of items matches the
     * document.
     */
    static class ContentItemCollector extends org.a.c.a_2 {
        @NonNull
        final List<PageContent> items = new ArrayList<>(10);

        private StringBuilder textBuffer = new StringBuilder();

        @Override
        public void a(o node) {
            // add current text content
            flushText();

            // image node
            items.add(new PageContent.ImageContent(node.a()));
        }

        @Override
        public void a(y node) {
            // buffer the text until it is flushed as one text item
            textBuffer.append(node.a());
        }

        @Override
        public void a(v node) {
            // add current text content
            flushText();

            super.a(node);
        }

        @Override
        public void a(n node) {
            // The image is recorded before super.a(node) runs, so it comes before any items added
            // during that call.
            String html = node.a();

            collectImage(html);

            super.a(node);
        }

        private void collectImage(@NonNull String html) {
            int singleQuoteSrc, srcEnd;
            // Only HTML that starts with "<img" exactly is checked. Pending text is flushed even
            // when no src can be parsed.
            if (html.startsWith("<img")) {

                // add current text content
                flushText();

                String url;
                // Single-quoted src is tried first. For example, "<img src='a.png'>" gives
                // urlBegin 10 and the URL "a.png".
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

        @Override
        public void a(q node) {
            node.a();
            b(node);
        }

        @Override
        public void a(org.a.c.c_2 node) {
            super.a(node);
        }

        @Override
        public void a(org.a.c.d node) {
            super.a(node);
        }

        @Override
        public void a(org.a.c.e node) {
            super.a(node);
        }

        @Override
        public void a(org.a.c.h node) {
            super.a(node);
        }

        @Override
        public void a(org.a.c.i node) {
            super.a(node);
        }

        @Override
        public void a(org.a.c.j node) {
            super.a(node);
        }

        @Override
        public void a(org.a.c.k node) {
            super.a(node);
        }

        @Override
        public void a(l node) {
            super.a(node);
        }

        @Override
        public void a(z node) {
            super.a(node);
        }

        @Override
        public void a(m node) {
            String html = node.c();

            collectImage(html);

            super.a(node);
        }

        @Override
        public void a(p node) {
            super.a(node);
        }

        @Override
        public void a(s node) {
            super.a(node);
        }

        @Override
        public void a(u node) {
            super.a(node);
        }

        @Override
        public void a(org.a.c.w node) {
            super.a(node);
        }

        @Override
        public void a(x node) {
            super.a(node);
        }

        @Override
        public void a(org.a.c.f node) {
            super.a(node);
        }

        @Override
        public void a(org.a.c.g node) {
            super.a(node);
        }

        /**
         * Flushes any trailing text first, then returns the collector's own list.
         */
        public List<PageContent> takeItems() {
            flushText();

            return items;
        }

        private void flushText() {
            // An empty buffer adds nothing, so no empty TextContent is ever produced.
            if (textBuffer.length() > 0) {
                items.add(new PageContent.TextContent(textBuffer.toString()));
                textBuffer = new StringBuilder();
            }
        }
    }
}
