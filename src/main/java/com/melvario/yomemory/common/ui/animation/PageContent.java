/*
 * Two kinds of page content: text and an image URL. AnimationPresenter shows a lone TextContent as
 * plain text but joins texts inside PageContents as HTML, and uses the URL either as a Uri or as
 * an img source.
 */
package com.melvario.yomemory.common.ui.animation;

import android.support.annotation.NonNull;

/**
 * content in the page
 */
public interface PageContent {
    /**
     * text content
     */
    class TextContent implements PageContent {
        @NonNull
        private final String text;

        public TextContent(@NonNull String text) {
            this.text = text;
        }

        @NonNull
        public String getText() {
            return text;
        }
    }

    /**
     * image content
     */
    class ImageContent implements PageContent {
        @NonNull
        private final String url;

        public ImageContent(@NonNull String url) {

            this.url = url;
        }

        @NonNull
        public String getUrl() {
            return url;
        }
    }
}
