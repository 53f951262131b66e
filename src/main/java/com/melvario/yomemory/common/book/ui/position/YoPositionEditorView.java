/*
 * Editor view for the position editor page; it only hands the page to PositionEditorView.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.support.annotation.NonNull;

class YoPositionEditorView extends PositionEditorView<BookPositionPage> {

    /**
     * @param page the host page.
     */
    YoPositionEditorView(@NonNull final YoPositionEditorPage page) {
        super(page);
    }
}
