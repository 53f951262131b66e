/*
 * Inflates the markdown_fragment layout for MarkdownCtrl. Its destroy and model-event callbacks do
 * nothing; the content comes from the controller's web container plugin.
 */
package com.melvario.yomemory.common.ui.markdown;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

public class MarkdownView extends FragmentView<MarkdownModel> {
    public MarkdownView(MarkdownCtrl controller) {
        super(controller);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent, so the container argument goes unused and the layout's root
        // gets no layout params from a parent.
        return (ViewGroup) inflater.inflate(R.layout.markdown_fragment, null);
    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {

    }
}
