/*
 * Shows a text attribute row with an optional title, the value formatted by TagUtils, and a more
 * button when the text needs more than one line. The item's position field caches that line count.
 * It starts below zero, non-TEXT types get 1 at once, and TEXT values are measured after the first
 * layout, once the view has a width. Tapping the value box dials a phone value, opens mail for an
 * email value, or else toasts the title and value. When more than one line is needed, a tap on the
 * row toasts the full text.
 */
package com.melvario.yomemory.common.book.ui.attr.text;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItemView;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;

import org.melvario.model.AttributeMeta;
import org.melvario.model.ValueType;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;
import org.melvario.ui.UiUtil;
import org.melvario.util.IntentUtils;
import org.melvario.util.MimeType;
import org.melvario.util.ObjectUtils;

public class TextAttrHolder extends AttrItemView<AttrItem.IntAttr> {

    private final TextView titleView3;

    private final TextView textView;

    private final View moreButton;

    /**
     * Keeps the indent visible.
     */
    public TextAttrHolder(@NonNull final DataSource dataSource,
                          @NonNull final ViewGroup parent)
    {
        this(false, dataSource, parent);
    }

    public TextAttrHolder(final boolean hideIndent, @NonNull final DataSource dataSource,
                          @NonNull final ViewGroup parent)
    {
        super(dataSource, parent, R.layout.attr_text_full_item);
        if (hideIndent) {
            // hide the indent view
            findView(itemView, R.id.tag_attr_indent).setVisibility(View.GONE);
        }
        this.titleView3 = (TextView) findView(itemView, R.id.attr_title);
        this.textView = (TextView) findView(itemView, R.id.attr_view_single_text);
        this.moreButton = findView(itemView, R.id.attr_view_text_more);
        // Set once in the constructor, so it reads the item bound at click time through
        // getCurrentItem instead of capturing one.
        findView(itemView, R.id.attr_view_single_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final AttrItem.IntAttr item = getCurrentItem();
                if (item == null) {
                    return;
                }
                final AttributeMeta attributeMeta = item.getSource();
                String humanData = item.getData();
                // Falls back to the raw data when formatting gives an empty result.
                final String formatted = TagUtils.formatAttributeValue(itemView.getContext(), attributeMeta, humanData);
                if (!ObjectUtils.isEmpty(formatted)) {
                    humanData = formatted;
                }
                final String mimeKey = attributeMeta.getLogicType().getKey();
                // Phone is matched by loosely comparing the mime key, while email is matched by
                // identity of the logic type.
                if (ObjectUtils.equalsLoosely(MimeType.ContactMimeType.PHONE.getKey(), mimeKey)) {
                    IntentUtils.dial(humanData, itemView.getContext());
                } else if (MimeType.ContactMimeType.EMAIL == attributeMeta.getLogicType()) {
                    IntentUtils.sendEmail(humanData, itemView.getContext());
                } else {
                    UiUtil.showToast(R.string.tag_attr_show_format, item.getTitle(), humanData);
                }
            }
        });
    }

    @Override
    public boolean onBind(@NonNull final AttrItem.IntAttr attr, @NonNull final ModelHost host,
                        @NonNull final ModelView modelView)
    {
        final BookDependentPage page = (BookDependentPage) modelView;
        final Activity activity = page.getHostActivity();
        // Without a host activity or an owner, onBind returns true before touching any view.
        if (activity == null) {
            return true;
        }

        if (getOwner() == null) {
            return true;
        }

        final AttributeMeta attributeMeta = attr.getSource();
        final String humanData = TagUtils.formatAttributeValue(activity, attributeMeta, attr.getData());

        // An empty name hides the title, and a present name sets it visible again, because the row
        // may be reused.
        if (ObjectUtils.isEmpty(attributeMeta.getName())) {
            titleView3.setVisibility(View.GONE);
        } else {
            titleView3.setVisibility(View.VISIBLE);
            titleView3.setText(attributeMeta.getName());
        }

        textView.setText(humanData);
        textView.setVisibility(View.VISIBLE);

        // An empty value skips the line count and the more-button setup.
        if (ObjectUtils.isEmpty(humanData)) {
            return false;
        }

        // A negative position means the line count is not yet known; once set, later binds reuse
        // it without measuring.
        if (attr.getPosition() < 0) {
            final ValueType valueType = attributeMeta.getValueType();
            if (ValueType.TEXT != valueType) {
                // Non-TEXT values count as one line, so they never get a more button.
                attr.setPosition(1);
            } else {
                // The width is not known before layout, so measuring waits for the first global
                // layout pass.
                textView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removed at once so that the measurement runs only once for this
                                // bind.
                                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                final int width = textView.getWidth() - textView.getPaddingLeft()
                                        - textView.getPaddingRight();

                                // number of lines the text needs at the current width
                                attr.setPosition((int) Math.ceil(
                                        textView.getPaint().measureText(humanData) / width));
                                setupMoreButton(activity, attr, humanData);
                            }
                        }
                );
            }
        } else {
            setupMoreButton(activity, attr, humanData);
        }

        return false;
    }

    private void setupMoreButton(@NonNull final Context context, @NonNull final AttrItem.IntAttr attr,
                                 final String data)
    {
        // With more than one line, the button shows and a row tap toasts the full text; otherwise
        // the button goes INVISIBLE, which keeps its space, and row clicks are cleared.
        if (attr.getPosition() > 1) {
            moreButton.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    UiUtil.showToast(data);
                }
            });
        } else {
            moreButton.setVisibility(View.INVISIBLE);
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
        }
    }
}
