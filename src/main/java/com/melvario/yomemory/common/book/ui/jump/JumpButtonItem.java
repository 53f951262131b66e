/*
 * Single-icon jump cell built from the common_jump_button_item layout. All of its binding is
 * inherited from JumpIconHolder.
 */
package com.melvario.yomemory.common.book.ui.jump;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.ui.adapter.ItemAdapter;

public class JumpButtonItem extends JumpIconHolder {

    public JumpButtonItem(@NonNull ItemAdapter adapter,
                          @NonNull ViewGroup parent) {
        super(adapter, parent, R.layout.common_jump_button_item);
    }

}
