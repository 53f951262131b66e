/*
 * Builds a version-edit page's state from the start Uri's "version" query parameter, which holds
 * an AddonInfo as JSON. The parsed value stays as the old version. A copy stamped with the current
 * time becomes the new version, and the setters replace it with modified copies while flagging
 * each change. A missing or unparseable parameter leaves blank placeholders and status INVALID.
 */
package com.melvario.yomemory.common.ui.version;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvario.yomemory.common.addon.AddonInfo;
import com.melvario.yomemory.common.app.PageBase;

import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

public class VersionModel extends PageBase {

    public static final String VERSION_PARAM = "version";

    /**
     * Each tag is a separate bit (1, 2, 4), so tags can be combined: a code edit plus a
     * description edit gives 5.
     */
    static final int CODE_CHANGE_TAG = 1;
    static final int NAME_CHANGE_TAG = 1 << 1;
    static final int DESC_CHANGE_TAG = 1 << 2;

    @NonNull
    private final AddonInfo oldVersion;
    @NonNull
    private AddonInfo newVersion;

    protected VersionModel(@Nullable Uri startUri) {
        super(startUri);
        if (Model.LoadState.NEED_LOAD == getStatus() && null != startUri) {
            final String ver = startUri.getQueryParameter(VERSION_PARAM);
            if (!ObjectUtils.isEmpty(ver)) {
                AddonInfo addonInfo = null;
                try {
                    // Malformed JSON leaves addonInfo null, which ends in the INVALID branch just
                    // like an empty parameter.
                    addonInfo = new Gson().fromJson(ver, AddonInfo.class);
                } catch (JsonSyntaxException ignore) {
                }
                if (null != addonInfo) {
                    oldVersion = addonInfo;
                    newVersion = new AddonInfo(
                            oldVersion.getSerialNumber(),
                            oldVersion.getCode(),
                            oldVersion.getName(),
                            TimeUtil.now(),
                            oldVersion.getDescription());
                    setStatus(Model.LoadState.NORMAL);
                    // Returning here skips the placeholder assignments below, since the final
                    // oldVersion may be assigned only once.
                    return;
                }
            }
        }
        oldVersion = new AddonInfo(0L, "");
        newVersion = new AddonInfo(0L, "");
        setStatus(Model.LoadState.INVALID);
    }

    @NonNull
    public AddonInfo getNewVersion() {
        return newVersion;
    }

    public void setCode(@NonNull String code) {
        newVersion = newVersion.withCode(code);
        markChanged(CODE_CHANGE_TAG);
    }

    public void setName(@NonNull String name) {
        newVersion = newVersion.withName(name);
        markChanged(NAME_CHANGE_TAG);
    }

    public void setDesc(@NonNull String desc) {
        newVersion = newVersion.withDescription(desc);
        markChanged(DESC_CHANGE_TAG);
    }
}
