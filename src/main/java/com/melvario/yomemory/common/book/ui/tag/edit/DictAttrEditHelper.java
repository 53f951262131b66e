/*
 * Keeps a controller, a target object and a listener for editing dict-valued attributes. It relies
 * on AttrEditHelper for the weak controller reference and the request keys derived from the
 * controller name.
 */
package com.melvario.yomemory.common.book.ui.tag.edit;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookScreen;

import org.melvario.model.DynamicObject;
import org.melvario.mvc.FragmentController;

/**
 * Edit helper for dict attributes.
 */
public class DictAttrEditHelper<CTRL extends FragmentController & BookScreen> extends AttrEditHelper<CTRL> {

    private final DictAttrEditListener listener;
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    /**
     * DictAttrEditHelper constructor.
     *
     * @param controller Controller
     * @param target     Dynamic object
     * @param isNew      Is new
     */
    public DictAttrEditHelper(@NonNull final CTRL controller, @NonNull final DynamicObject target,
                              final boolean isNew, @NonNull final DictAttrEditListener listener) {
        super(controller, target, isNew);
        this.listener = listener;
    }

    @NonNull
    @Override
    public String getName() {
        return DictAttrEditHelper.class.getSimpleName();
    }

    public interface DictAttrEditListener {

    }
}
