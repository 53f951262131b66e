/*
 * Receives progress updates while a book is created, each Progress carrying one CreateStep from
 * the enum below.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.melvario.yomemory.R;

import org.melvario.model.Message2;
import org.melvario.util.Progress;

import static org.melvario.model.Message2.ofResId;

public interface BookProgressListener {
    void onProgress(@NonNull Progress<BookProgressListener.CreateStep> progress);

    enum CreateStep {
        DB_INIT(R.string.book_create_progress_db_init), TAG_IMP(
                R.string.book_create_progress_tag_imp), RENDERER_IMP(
                R.string.book_create_progress_renderer_imp), OBJECT_IMP(
                R.string.book_create_progress_object_imp), CONFIG_SAVE(
                R.string.book_create_progress_config_save), OTHER(
                R.string.book_create_progress_other),;

        final Message2 name;

        /**
         * Each step builds its Message2 once from its string resource id, so the text is resolved
         * from resources only where the message is used.
         */
        CreateStep(@StringRes final int resId) {
            this.name = ofResId(resId);
        }
    }
}
