/*
 * Carries the preview page and its document as one immutable EventBus payload, posted by
 * YmdPreviewPage.reloadDocument.
 */
package com.melvario.yomemory.common.book.ui.doc;

import com.melvario.yomemory.common.book.document.DocumentBook;

public class DocReloadEvent {
    final AbstractYmdEditorPage page;
    final DocumentBook doc;

    public DocReloadEvent(AbstractYmdEditorPage page, DocumentBook doc) {
        this.page = page;
        this.doc = doc;
    }
}
