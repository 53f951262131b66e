package com.melvario.yomemory.common.book.ui.position;

import android.support.annotation.NonNull;

/**
 * View for the position editor, typed to BookPositionPage; all behavior comes from
 * PositionEditorView.
 */
class PositionEditorPage2 extends PositionEditorView<BookPositionPage> {

    /**
     * @param page the host page.
     */
    PositionEditorPage2(@NonNull final YoPositionEditorPage page) {
        super(page);
    }
}
