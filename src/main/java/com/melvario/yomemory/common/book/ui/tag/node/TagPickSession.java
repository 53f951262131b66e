/*
 * Page model for a tag pick session; it passes true to the PageBase constructor.
 */
package com.melvario.yomemory.common.book.ui.tag.node;

import com.melvario.yomemory.common.app.PageBase;

public class TagPickSession extends PageBase {

    public TagPickSession() {
        super(true);
    }
}
