/*
 * Gson-parsed response wrapper exposing its JSON payload; JsonLoader treats a null payload as
 * failure.
 */
package org.melvario.net;

import android.support.annotation.Nullable;

import com.google.gson.JsonElement;

import java.io.Serializable;

public interface JsonData extends Serializable {

    @Nullable
    JsonElement getJson();

}
