/*
 * Receives the node chosen in the tag pager; TagPickFilter forwards it to selectTag.
 */
package com.melvario.yomemory.common.book.ui.tag.node;

public interface TagSelectListener {
    void onTagSelected(TagTypeShowNode node);
}
