/*
 * Jump cell data that carries a second message, text, which JumpTextItem shows. Equality is
 * inherited, so the text does not affect equals or hashCode.
 */
package com.melvario.yomemory.common.book.ui.jump;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;

public class JumpTextData<ID> extends JumpItemData<ID> {
    private final Message2 text;

    public JumpTextData(@NonNull ID id, @NonNull Message2 title, @NonNull Message2 text,
            @Nullable DrawableDescriptor icon) {
        super(id, title, icon);
        this.text = text;
    }

    public Message2 getText() {
        return this.text;
    }
}
