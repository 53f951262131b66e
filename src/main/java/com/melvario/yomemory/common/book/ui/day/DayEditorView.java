/*
 * Renders the editing screen of a day page and switches it between a document editor and an HTML
 * preview held in a SwipeRefreshLayout. createView inflates the layout and wires one shared click
 * listener to the buttons. onModelEvent needs those views: once per created view it ties the swipe
 * layout to the owner's web view and syncs the animation check box, and then it refreshes which
 * views are visible. The showEditor flag chooses the mode, and the owning DayHtmlEditorPage does
 * the opening, loading and type changes.
 */
package com.melvario.yomemory.common.book.ui.day;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookPage;

import java.util.List;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.ScrollEnabler;

class DayEditorView extends FragmentView<BaseDayPage.EditableDayPage<BookPage>>
        implements SwipeRefreshLayout.OnRefreshListener {

    private TextView titleView;
    private TextView previewButton;
    private ViewGroup editorBox;
    private SwipeRefreshLayout swipeRefresh;
    private View cssFileView;
    /**
     * Null means no ScrollEnabler has yet been built for the current views; createView resets it
     * so the next model event binds one to the new swipe layout.
     */
    @Nullable
    private ScrollEnabler animationHelper;
    /**
     * Starts true, so a new page opens in editor mode; only toggleEditor flips it, and its value
     * survives a second createView.
     */
    private boolean showEditor = true;
    private CheckBox animationCheckBox;
    private ViewGroup showTypeBox;

    DayEditorView(@NonNull DayHtmlEditorPage owner) {
        super(owner);
        animationHelper = null;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater,
                                ViewGroup container) {
        // Inflated with a null parent, which is why InflateParams is suppressed; the root's layout
        // params are therefore not resolved against the container.
        final ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.day_editor_fragment, null);
        animationHelper = null;

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(
                R.id.diary_editor_web_swipe);
        swipeRefresh.setOnRefreshListener(this);
        // The same color is given twice, so the refresh spinner shows one color throughout.
        swipeRefresh.setColorSchemeColors(
                view.getContext().getResources().getColor(
                        R.color.colorPrimaryDark),
                view.getContext().getResources().getColor(
                        R.color.colorPrimaryDark)
        );

        titleView = (TextView) view.findViewById(R.id.diary_doc_edit_title);
        editorBox = (ViewGroup) view.findViewById(R.id.diary_doc_editor_box);
        previewButton = (TextView) view.findViewById(R.id.diary_doc_edit_btn);
        previewButton.setOnClickListener(clickListener);

        cssFileView = view.findViewById(R.id.diary_editor_cssfile);
        cssFileView.setOnClickListener(clickListener);

        showTypeBox = (ViewGroup) view.findViewById(
                R.id.diary_editor_show_type_box);
        view.findViewById(R.id.diary_editor_show_type_native)
                .setOnClickListener(clickListener);
        view.findViewById(R.id.diary_editor_show_type_html)
                .setOnClickListener(clickListener);
        animationCheckBox = (CheckBox) view.findViewById(
                R.id.diary_editor_show_type_animation);
        view.findViewById(R.id.diary_editor_preview_animation)
                .setOnClickListener(clickListener);

        return view;
    }

    /**
     * Assigned at declaration, so it exists before createView hands it to the buttons.
     */
    private final View.OnClickListener clickListener = new EditorClickListener();

    @SuppressWarnings("CastToConcreteClass")
    @Override
    public void onModelEvent(@SuppressWarnings("TypeMayBeWeakened") @NonNull Model.BaseEvent event) {
        final DayHtmlEditorPage page = (DayHtmlEditorPage) getOwner();
        // Events that arrive after the owner is gone are ignored.
        if (page == null) return;
        @SuppressWarnings("unchecked") final BaseDayPage<BookPage> model = (BaseDayPage<BookPage>) getModel();
        // Runs on the first event after each createView, binding the ScrollEnabler to the swipe
        // layout and the owner's web view.
        if (animationHelper == null) {
            animationHelper = new ScrollEnabler(
                    swipeRefresh, page.htmlEditor.getWebView());
            animationHelper.enable();
            // sync the animation check box with the page's show types without firing the listener
            final List<BookPage.PageShowType> showTypes
                    = getModel().getPage().getShowTypes();
            // The listener is removed while the box is set from the page's show types, so that
            // setChecked does not call updateVisibility; the listener is attached again
            // afterwards.
            animationCheckBox.setOnCheckedChangeListener(null);
            animationCheckBox.setChecked(
                    showTypes.contains(BookPage.PageShowType.ANIMATION));
            animationCheckBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            page.updateVisibility(isChecked);
                        }
                    });
        }
        refreshViews();
        // Applies the edit mode only once per model: after markShown, later events just refresh
        // the views.
        if (model.isFirstShow()) {
            if (showEditor) applyEditMode(page);
            model.markShown();
        }
    }

    @Override
    public void onRefresh() {
        final DayHtmlEditorPage page = (DayHtmlEditorPage) getOwner();
        if (page == null) return;
        // scheduleEvent runs between the two calls on the same thread, so the spinner is cleared
        // as soon as it returns.
        showProgress();
        page.scheduleEvent();
        hideProgress();
    }

    private void showProgress() {
        // The spinner is changed only on the main thread, and any exception from it is swallowed;
        // hideProgress follows the same rule.
        if (Looper.getMainLooper() == Looper.myLooper())
            try {
                swipeRefresh.setRefreshing(true);
            } catch (Exception ignore) {
            }
    }

    private void hideProgress() {
        if (Looper.getMainLooper() == Looper.myLooper())
            try {
                swipeRefresh.setRefreshing(false);
            } catch (Exception ignore) {
            }
    }

    @Override
    public void onDestroyView() {
    }

    /**
     * Views are refreshed before the owner opens the editor or loads the HTML, so the right
     * container is visible when content arrives.
     */
    private void toggleEditor(DayHtmlEditorPage page) {
        this.showEditor = !this.showEditor;
        refreshViews();
        applyEditMode(page);
    }

    private void applyEditMode(DayHtmlEditorPage page) {
        if (this.showEditor) page.openDocEditor();
        else page.loadHtml(true);
    }

    /**
     * Editor mode shows only the editor box; preview mode shows the CSS button, swipe layout and
     * show-type box, and the title and button texts swap between the two modes.
     */
    private void refreshViews() {
        if (showEditor) {
            titleView.setText(R.string.doc_edit_title);
            previewButton.setText(R.string.diary_edit_preview_doc);
            cssFileView.setVisibility(View.GONE);
            editorBox.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.GONE);
            showTypeBox.setVisibility(View.GONE);
        } else {
            titleView.setText(R.string.diary_edit_preview_doc);
            previewButton.setText(R.string.doc_edit_title);
            cssFileView.setVisibility(View.VISIBLE);
            editorBox.setVisibility(View.GONE);
            // Clears the editor's child views when leaving editor mode.
            editorBox.removeAllViews();
            swipeRefresh.setVisibility(View.VISIBLE);
            showTypeBox.setVisibility(View.VISIBLE);
        }
    }

    private class EditorClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            final DayHtmlEditorPage page = (DayHtmlEditorPage) getOwner();
            if (page == null) return;
            // Every case delegates to the owner; ids without a case are ignored.
            switch (v.getId()) {
                case R.id.diary_doc_edit_btn:
                    toggleEditor(page);
                    break;
                case R.id.diary_editor_cssfile:
                    page.releaseView();
                    break;
                case R.id.diary_editor_preview_animation:
                    page.showDayInfo();
                    break;
                case R.id.diary_editor_show_type_native:
                    page.promoteType(BookPage.PageShowType.NATIVE);
                    break;
                case R.id.diary_editor_show_type_html:
                    page.promoteType(BookPage.PageShowType.HTML);
                    break;
                default:
                    break;
            }
        }
    }
}
