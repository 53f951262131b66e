/*
 * Describes one UI module: a key, two message configs, the fragment controller class that renders
 * it and the activity class that hosts it. The constructor works out two flags once, by checking
 * whether the fragment class is a HasBookId or a Marker2, so callers read booleans instead of
 * repeating the reflection. Equality and the hash depend only on the key. Two entries with the
 * same key but different classes or configs therefore count as equal in sets and maps.
 */
package com.melvario.yomemory.common.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.HasBookId;

import org.melvario.app.YoActivity;
import org.melvario.model.Message2;
import org.melvario.model.TypeDescriptor;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Marker2;

public class ModuleEntry implements TypeDescriptor {
    @NonNull
    private final String key;

    @NonNull
    private final Message2 pageConfig;

    @NonNull
    private final Message2 subConfig;

    @NonNull
    private final Class<? extends FragmentController> fragmentClass;

    @NonNull
    private final Class<? extends YoActivity> activityClass;

    private final boolean isBookFragment;

    /** Model-View-Controller */
    private final boolean isMvcFragment;

    private final boolean cacheable;

    ModuleEntry(@NonNull String key, @NonNull Message2 pageConfig, @NonNull Message2 subConfig, boolean cacheable,
                @NonNull Class<? extends FragmentController> fragmentClass,
                @Nullable Class<? extends YoActivity> activityClass) {
        this.key = key;
        this.pageConfig = pageConfig;
        this.subConfig = subConfig;
        this.fragmentClass = fragmentClass;
        // A null activity class falls back to BasicActivity, which is why the field and its getter
        // can be marked non-null.
        this.activityClass = activityClass != null ? activityClass : BasicActivity.class;
        // isAssignableFrom is true when the fragment class is HasBookId itself or any subtype of
        // it; the Marker2 check below follows the same rule.
        this.isBookFragment = HasBookId.class.isAssignableFrom(this.fragmentClass);
        this.isMvcFragment = Marker2.class.isAssignableFrom(this.fragmentClass);
        this.cacheable = cacheable;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ModuleEntry that = (ModuleEntry) o;
        // Only the key is compared, matching hashCode, so the key alone must identify an entry.
        return key.equals(that.key);
    }

    @Override
    public final int hashCode() {
        return key.hashCode();
    }

    @Override
    @NonNull
    public String getCode() {
        return key;
    }

    @Override
    @NonNull
    public Message2 getNameDesc() {
        return pageConfig;
    }

    @NonNull
    public Message2 getSubConfig() {
        return subConfig;
    }

    @NonNull
    public Class<? extends FragmentController> getFragmentClass() {
        return fragmentClass;
    }

    @NonNull
    public Class<? extends YoActivity> getActivityClass() {
        return activityClass;
    }

    public boolean isBookFragment() {
        return isBookFragment;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean isMvcFragment() {
        return isMvcFragment;
    }

    @Override
    @NonNull
    public String getClazz() {
        // Every entry reports the same class code, whatever its key or fragment.
        return "ui";
    }
}
