package org.melvario.ui;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Declares a hook that builds a ViewGroup from an inflater and layout, plus a no-argument
 * onDestroyView.
 */
public interface ViewCreator {
    ViewGroup createView(@NonNull LayoutInflater dialogInflater, ViewGroup layout);

    void onDestroyView();
}
