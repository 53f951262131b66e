/*
 * Lets the user pick one of three home types for a book (default, HTML or UI) and previews the
 * matching editor. A SelectionGroup built over three tab views mirrors the model's home URL.
 * Releasing a selection writes the matching URL into the model, resyncs the selector and swaps in
 * a preview fragment from the owning BookHomeConfigPage's factory. Model events take the same
 * resync-and-preview path.
 */
package com.melvario.yomemory.common.book.ui.book.home;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.ResolvedUrl;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.model.DrawableDescriptor;
import org.melvario.ui.SelectionGroup;
import org.melvario.ui.ViewBinder;

public class BookHomeEditView extends FragmentView<BookHomeEditModel> {
    private SelectionGroup typeSelector;
    /**
     * Set from the model's home URL each time the editor is shown.
     */
    private ResolvedUrl currentConfig;
    /** Kept here because the selector holds its listeners weakly. */
    private SelectionGroup.OnSelectedListener typeListener;

    public BookHomeEditView(@NonNull FragmentController<BookHomeEditModel, ?> controller) {
        super(controller);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.book_home_edit_page, null);

        View defaultTab = view.findViewById(R.id.book_home_type_default_box);
        TextView defaultView = (TextView) defaultTab.findViewById(R.id.book_home_type_text);
        defaultView.setText(R.string.book_home_type_default);

        View htmlTab = view.findViewById(R.id.book_home_type_html_box);
        TextView htmlView = (TextView) htmlTab.findViewById(R.id.book_home_type_text);
        htmlView.setText(R.string.book_home_type_html);

        View uiTab = view.findViewById(R.id.book_home_type_ui_box);
        TextView uiView = (TextView) uiTab.findViewById(R.id.book_home_type_text);
        uiView.setText(R.string.book_home_type_ui);

        // The specs bind a normal and a selected drawable or color to views inside each tab; the
        // three trailing tab views are the selectable items, and their ids are the ones used as
        // selection ids below.
        this.typeSelector = SelectionGroup.createFromBindings(new ViewBinder.BindingSpec[] {
                new ViewBinder.BindingSpec.DrawableSpec(R.id.book_home_type_box,
                        DrawableDescriptor.fromResource(R.drawable.bg_rect_shadow),
                        DrawableDescriptor.fromResource(R.drawable.bg_rect_shadow_selected)),
                new ViewBinder.BindingSpec.BackgroundColorSpec(R.id.book_home_type_text, 0, R.color.colorAccent),
                new ViewBinder.BindingSpec.TextColorSpec(R.id.book_home_type_text, 0, R.color.color_white)
        }, R.id.book_home_type_box, null, defaultTab, htmlTab, uiTab);
        this.typeListener = new SelectionGroup.OnSelectedListener() {
            @Override
            public void onSelected(int selectedId, boolean released) {
                // Notifications with released false are ignored, so the model changes only once a
                // selection is released.
                if (!released) {
                    return;
                }
                BookHomeEditView.this.onTypeSelected(selectedId);
            }
        };
        this.typeSelector.addOnSelectedListener(this.typeListener);

        // Syncs the selector with the model at once, so the tabs show the current type before the
        // first model event arrives.
        this.updateTypeSelection();
        return view;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        this.updateTypeSelection();
        this.showEditor();
    }

    @Override
    public void onDestroyView() {
    }

    private void updateTypeSelection() {
        ResolvedUrl url = this.getModel().getHomeUrl();
        if (url == null) {
            this.typeSelector.setSelectedId(R.id.book_home_type_default_box);
        } else if (ResolvedUrl.PageUrl.class.isInstance(url)) {
            this.typeSelector.setSelectedId(R.id.book_home_type_ui_box);
        } else if (ResolvedUrl.BookResolvedUrl.BookUrlOpened.class.isInstance(url)) {
            this.typeSelector.setSelectedId(R.id.book_home_type_html_box);
        } else {
            this.typeSelector.setSelectedId(R.id.book_home_type_default_box);
        }
    }

    private void onTypeSelected(int selectedId) {
        BookHomeConfigPage page = (BookHomeConfigPage) this.getOwner();
        if (page == null) {
            return;
        }
        BookHomeEditModel model = this.getModel();
        switch (selectedId) {
            case R.id.book_home_type_html_box:
                // HTML_HOME and UI_HOME are read through the model instance.
                model.setHomeUrl(model.HTML_HOME);
                break;
            case R.id.book_home_type_ui_box:
                model.setHomeUrl(model.UI_HOME);
                break;
            case R.id.book_home_type_default_box:
            default:
                model.setHomeUrl((ResolvedUrl) null);
                break;
        }
        // Asks the page's factory whether it is ready before the selector and the preview are
        // refreshed.
        page.editorSwitcher.isReadyToShow();
        this.updateTypeSelection();
        this.showEditor();
    }

    private void showEditor() {
        BookHomeConfigPage owner = (BookHomeConfigPage) this.getOwner();
        if (owner == null) {
            return;
        }
        BookHomeEditModel model = this.getModel();
        this.currentConfig = model.getHomeUrl();
        Fragment fragment = owner.editorSwitcher.getCurrentFragment();
        // If the factory has no fragment for the current type, the model is marked failed and the
        // page is notified with "changeTypeFailed" instead of the preview changing.
        if (fragment == null) {
            model.setStatus(Model.LoadState.LOAD_FAILED_LOCAL);
            owner.notifyChange("changeTypeFailed");
            return;
        }
        this.showPreview(fragment);
    }

    private void showPreview(@NonNull Fragment fragment) {
        BookHomeConfigPage owner = (BookHomeConfigPage) this.getOwner();
        if (owner == null) {
            return;
        }
        // Uses the page's child fragment manager, so the preview lives inside the config page;
        // replace removes whatever editor was in the box before.
        FragmentTransaction ft = owner.getChildFragmentManager().beginTransaction();
        ft.replace(R.id.book_home_editor_preview_box, fragment);
        ft.commit();
    }
}
