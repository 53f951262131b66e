/*
 * Lab page controller. On each load it checks the app config's lab flags, marks the model EMPTY
 * when none is enabled and NORMAL otherwise, and notifies the view. It then shows a risk warning
 * dialog. The model is a LabConfigHolder created without reading the URI, and the view is a
 * LabPresenter bound to this controller.
 */
package com.melvario.yomemory.common.app;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.melvario.yomemory.common.config.AppConfig;
import com.melvario.yomemory.common.config.AppConfigLoader;
import com.melvario.yomemory.common.config.ConfigKeys;
import com.melvario.yomemory.common.config.SwitchSetting;

import org.melvario.model.Message2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;

/**
 * lab controller
 */
public class LabPage extends YomController {

    @NonNull
    @Override
    public StatefulModel createModel(Uri uri) {
        return newPage(uri);
    }

    @Override
    public LabPresenter createMvcView() {
        return newPresenter();
    }

    public LabPresenter newPresenter() {
        return new LabPresenter(this);
    }

    @NonNull
    public LabConfigHolder newPage(Uri uri) {
        // The URI is ignored; every page starts from an empty holder that loadData fills in.
        return new LabConfigHolder();
    }

    @Override
    protected void loadData() {
        // The cast relies on createModel having produced a LabConfigHolder through newPage.
        LabConfigHolder holder = (LabConfigHolder) getControllerModel();
        AppConfig appConfig = AppConfigLoader.getCurrent();

        AppConfig.LabConfig labConfig = appConfig == null ? null : appConfig.getLab();

        // The page counts as empty when there is no config, no lab section, or all four lab
        // switches are off; a single enabled switch makes it NORMAL.
        if (labConfig == null || (
                !labConfig.storageDir
                        && !labConfig.googleMapEngine
                        && !labConfig.mapAllData
                        && !labConfig.mapCluster
        )) {
            holder.setState(Model.LoadState.EMPTY, Message2.of("暂无试验")
                    , Message2.of("暂时没有可以试验的内容，感谢您的参与"));
        } else {
            holder.setStatus(Model.LoadState.NORMAL);
        }

        // Views are notified only after the state is set, so they redraw from the final state.
        notifyChange("loadData");

        // Runs on every load, after the notify. Accepting the "do not show again" choice stores
        // ConfigKeys.labWarningAccepted as an app switch.
        UiUtil.showOnceDialog(this, Message2.of("风险提示与免责声明")
                , Message2.of(("螺壳需要一些测(xiao)试(bai)者(shu)来测试未定型/开脑洞等等的功能。因此有了螺壳实验室。\n" +
                        "实验室中展示的是处于试验阶段的功能，因此可能会出现以下问题：\n" +
                        "● 既不保证功能、亦不保证性能、更不保证质量以及等等；\n" +
                        "● 可能出现无法预期的问题，例如损害您的手机软、硬件资源以及等等；\n" +
                        "● 也可能对您的个人身心及财产产生不可知的影响（例如引起焦虑怒摔手机之类的）。\n" +
                        "● 其它尚不明确的问题和影响。\n" +
                        "\n如果使用其中的任何功能，您均需要自行承担任何可能的后果。\n" +
                        "\n您确定要继续吗？"))
                , createRequestCode(getPageName() + ".showWarning()", new ActivityResultCallback.MainThreadResultCallback() {
                    @Override
                    public void onActivityResult(int requestCode, @Nullable Intent data) {
                        // The callback calls jumpToExternalApp for any request code except -1.
                        if (-1 != requestCode) {
                            jumpToExternalApp();
                        }
                    }
                }), Message2.of("我准备好了，开始吧"), null
                , Message2.of("我……路过"), new SwitchSetting.AppSwitchSetting(ConfigKeys.labWarningAccepted)
                , Message2.of("我是铁粉，不要再显示了"));

    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull Toolbar toolbar) {
        toolbar.setTitle("螺壳实验室");
        return true;
    }

    @NonNull
    @Override
    public String getPageName() {
        return "螺壳实验室";
    }
}
