/*
 * Base class for activities that should have a single live instance. startAndFinish starts the
 * target with an exit extra and closes the caller. An instance that receives that extra through
 * onNewIntent finishes itself. Back presses go first to the app's exit-hint handling, and resume
 * and pause are reported to analytics.
 */
package com.melvario.yomemory.common.app;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.umeng.analytics.MobclickAgent;
import com.melvario.yomemory.common.config.AppConfigModel;

import org.melvario.app.YoActivity;
import org.melvario.ui.Reloadable;
import org.melvario.ui.UiUtil;

public abstract class SingletonActivity extends YoActivity implements Reloadable {

    public static void startAndFinish(@NonNull Activity activity,
             @NonNull Class<? extends SingletonActivity> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("action.exit", true);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The exit extra is checked here only, so it closes an instance that already exists; other
        // new intents reach the base class.
        if (intent.getBooleanExtra("action.exit", false)) {
            finish();
            return;
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // When handleExit consumes the press, for example by showing an exit hint, the default
        // back behaviour is skipped.
        if (UiUtil.handleExit(this, this, AppConfigModel.isAppExitHintEnabled())) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
