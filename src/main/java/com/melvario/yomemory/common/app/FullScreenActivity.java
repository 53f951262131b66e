/*
 * Variant of BasicActivity with no toolbar and the system UI hidden. It applies its theme from the
 * "theme" extra before the base setup, and hides the system bars again each time the window
 * regains focus.
 */
package com.melvario.yomemory.common.app;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;

import org.melvario.util.SystemUiHelper;

public class FullScreenActivity extends BasicActivity {

    @Override
    protected int getToolbarId() {
        return 0;
    }

    @Override
    protected int getContentId() {
        return R.id.basic_content;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate builds any views, or it would not apply.
        // The full-screen style is the default when no extra is given.
        setTheme(getIntent().getIntExtra("theme", R.style.AppTheme_FullScreen));
        super.onCreate(savedInstanceState);
        SystemUiHelper.hide(this);
    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.full_screen_activity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The 500 ms delay lets the window finish taking focus back, for example after a
            // dialog closes, before the bars are hidden again.
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SystemUiHelper.hide(FullScreenActivity.this);
                }
            }, 500L);
        }
    }
}
