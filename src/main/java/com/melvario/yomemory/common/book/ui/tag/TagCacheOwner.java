/*
 * Lets a component expose the TagCache that its tag views share.
 */
package com.melvario.yomemory.common.book.ui.tag;

public interface TagCacheOwner {

    TagCache getTagCache();
}
