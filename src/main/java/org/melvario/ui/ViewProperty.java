/*
 * Defines named constants for View properties. Each wraps the property name string that
 * ObjectAnimator resolves to the matching getter and setter, as CrossFadeHelper does with ALPHA.
 */
package org.melvario.ui;

import android.support.annotation.NonNull;

public class ViewProperty {

    public static final ViewProperty ALPHA = new ViewProperty("alpha");
    public static final ViewProperty PIVOT_X = new ViewProperty("pivotX");
    public static final ViewProperty PIVOT_Y = new ViewProperty("pivotY");
    public static final ViewProperty TRANSLATION_X = new ViewProperty("translationX");
    public static final ViewProperty TRANSLATION_Y = new ViewProperty("translationY");
    public static final ViewProperty ROTATION = new ViewProperty("rotation");
    public static final ViewProperty ROTATION_X = new ViewProperty("rotationX");
    public static final ViewProperty ROTATION_Y = new ViewProperty("rotationY");
    public static final ViewProperty SCALE_X = new ViewProperty("scaleX");
    public static final ViewProperty SCALE_Y = new ViewProperty("scaleY");
    public static final ViewProperty SCROLL_X = new ViewProperty("scrollX");
    public static final ViewProperty SCROLL_Y = new ViewProperty("scrollY");
    public static final ViewProperty X = new ViewProperty("x");
    public static final ViewProperty Y = new ViewProperty("y");

    /**
     * Must match a property with a setter on the animated object, or an animator given this name
     * cannot change it.
     */
    @NonNull
    final String name;

    /**
     * The constructor is package-private, so new properties can only be defined inside this
     * package.
     */
    ViewProperty(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Returning the bare name lets a property be concatenated or logged as that string.
     */
    @Override
    public String toString() {
        return name;
    }
}
