/*
 * Base view for the tag picker, typed to BookItemDescriptor items and TagPickModel. TagPickPage
 * builds it as a TagPickFragment.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.ui.pick.PickView;

public abstract class TagPickPresenter extends PickView<BookItemDescriptor, TagPickModel> {

    protected TagPickPresenter(@NonNull TagPickPage module) {
        super(module);
    }
}
