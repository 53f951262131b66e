/*
 * Server reply holding a status, an optional error message, an optional JSON result exposed
 * through getJson, and optional notices. No setters exist, so the fields are filled from outside
 * this class.
 */
package com.melvario.yomemory.common.b.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;

import org.melvario.app.Notice;
import org.melvario.net.JsonData;

import java.io.Serializable;

public final class ServerResponse implements Serializable, JsonData {
    private static final long serialVersionUID = 1L;
    @NonNull
    private ResponseStatus status = ResponseStatus.SERVER_ERROR;
    @Nullable
    private String errorMessage;
    @Nullable
    private JsonElement result;
    @Nullable
    private Notice[] redirect;

    @Nullable
    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Nullable
    @Override
    public JsonElement getJson() {
        return this.result;
    }

    @Nullable
    public Notice[] getRedirect() {
        return redirect;
    }

    public enum ResponseStatus {
        REQUEST_INVALID, REQUEST_TIMEOUT, MUST_UPDATE, MUST_LOGIN, SERVER_MAINTAINING, SERVER_ERROR, SUCCESS
    }
}
