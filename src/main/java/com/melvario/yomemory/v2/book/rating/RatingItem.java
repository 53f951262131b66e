/*
 * A single rating criterion with a code, a name and a guide, which is either deserialized inside a
 * RatingConfig or built in code by createOverall. Deserialized items stay uninitialized until
 * initialize gives them a target type. getCode, getNameDesc and getGuide throw until then. Built
 * items are ready at once. The public code joins a fixed prefix, the target type and the item
 * code.
 */
package com.melvario.yomemory.v2.book.rating;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.rating.Ratable;

import org.melvario.model.Message2;

public class RatingItem implements Ratable {

    public static final String TYPE_NAME = "RatingType";

    public static final String RATING_TYPE_CODE = "rating";

    public static final String OVERALL_CODE = "overall";

    private String code;

    private String name;

    /**
     * This field is transient, so it is null after deserialization and is rebuilt lazily from name
     * in getNameDesc.
     */
    private transient Message2 nameDesc;

    private String guide;

    private transient String targetType;

    private transient boolean initializing = true;

    /**
     * This no-arg constructor serves deserialization and leaves the item uninitialized.
     */
    private RatingItem() {
        this.initializing = true;
    }

    private RatingItem(@NonNull final String code, @NonNull final String name,
            @NonNull final String guide, @NonNull final String targetType) {
        this.code = code;
        this.name = name;
        this.nameDesc = Message2.of(name);
        this.guide = guide;
        this.targetType = targetType;
        this.initializing = false;
    }

    private RatingItem(@NonNull final String code, int nameId, int guideId,
            @NonNull final String targetType) {
        // The resource ids are resolved to text through the application once, at construction, so
        // the stored name and guide don't change afterwards.
        this(code, YomApp.getApp().getString(nameId),
                YomApp.getApp().getString(guideId), targetType);
    }

    /**
     * Gives an item that is ready at once. For target type "book", getCode returns
     * "rating/book/overall".
     */
    public static RatingItem createOverall(@NonNull final String targetType) {
        return new RatingItem(OVERALL_CODE, R.string.rating_overall_name,
                R.string.rating_overall_guide, targetType);
    }

    /**
     * This method is package-private, so only code in this package, such as
     * RatingConfig.initialize, can complete a deserialized item.
     */
    void initialize(@NonNull final String targetType) {
        this.targetType = targetType;
        this.initializing = false;
    }

    public final boolean isInitializing() {
        return initializing;
    }

    @NonNull
    @Override
    public String getCode() {
        if (isInitializing()) {
            throw new IllegalStateException("RatingItem not init: " + name);
        }
        // Because the target type is part of the code, the same item code under two target types
        // gives two different keys.
        return RATING_TYPE_CODE + '/' + targetType + '/' + code;
    }

    @Override
    public Message2 getNameDesc() {
        if (isInitializing()) {
            throw new IllegalStateException("RatingItem not init: " + name);
        }
        if (nameDesc == null) {
            nameDesc = Message2.of(name);
        }
        return nameDesc;
    }

    @Override
    public String getGuide() {
        if (isInitializing()) {
            throw new IllegalStateException("RatingItem not init: " + name);
        }
        return guide;
    }

    @NonNull
    @Override
    public String getClazz() {
        // The class name is the only accessor that works before initialization.
        return TYPE_NAME;
    }

}
