/*
 * Holds one class definition as read from JSON through Gson: its code, name and description come
 * from Define, the "abilities" key fills the list of addon codes, and an optional map gives each
 * addon its own configuration. YoClass.create reads both the addon codes and that configuration
 * map to build a runtime YoClass, and equality between two definitions compares codes alone.
 */
package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import org.melvario.addon.AddonDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * YoClassDefine<br>
 */
public final class ClassDefine extends Define {

    /**
     * Addon codes in their declared order; YoClass.create resolves each one through the
     * ClassManager and fails on any code it cannot find.
     */
    @SerializedName(value = "abilities")
    private ArrayList<String> addonCodes = new ArrayList<>();

    /**
     * Maps an addon code to that addon's configuration; it stays null when the JSON has no such
     * map, and YoClass.create then gives every addon a null config.
     */
    private HashMap<String, AddonDefine> abilityConfig;

    private ClassDefine() {
    }

    //region Object methods

    @Override
    public String toString() {
        return "YoClassDefine{" +
                "code='" + this.getCode() + '\'' +
                ", name='" + this.getName() + '\'' +
                ", desc='" + this.getDesc() + '\'' +
                ", addon=" + this.addonCodes +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || this.getClass() != o.getClass()) {
            return false;
        }

        final ClassDefine that = (ClassDefine) o;

        // Only the code is compared, so two definitions with the same code but different names,
        // descriptions or addons are equal.
        return this.getCode().equals(that.getCode());
    }

    //endregion

    // region Getters

    @NonNull
    public List<String> getAddonCodes() {
        // A null list is replaced lazily so callers can always iterate; the live list is returned,
        // so changes made by a caller alter this definition.
        if (null == this.addonCodes) {
            this.addonCodes = new ArrayList<>();
        }
        return addonCodes;
    }


    @Nullable
    public Map<String, AddonDefine> getAbilityConfig() {
        return abilityConfig;
    }

    //endregion
}
