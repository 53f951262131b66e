/*
 * Gives generic table access to the thumbnail cache through TableManager, bound to
 * ThumbnailTable's single instance.
 */
package com.melvario.yomemory.common.database2;

import org.melvario.db.TableManager;

/**
 * @see com.melvario.yomemory.common.database2.ThumbnailTable
 *
 */
public class ThumbnailStore extends TableManager<ThumbnailTable> {

    public ThumbnailStore() {
        super(ThumbnailTable.INSTANCE);
    }
}
