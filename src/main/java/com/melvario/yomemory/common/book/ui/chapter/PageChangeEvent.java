/*
 * EventBus message carrying the page id left and the page id now shown.
 */
package com.melvario.yomemory.common.book.ui.chapter;

public class PageChangeEvent {
    public final long startPageId;
    public final long endPageId;

    public PageChangeEvent(long startPageId, long endPageId) {
        this.startPageId = startPageId;
        this.endPageId = endPageId;
    }
}
