/*
 * Binds one text-like entry of an array attribute as an indented, numbered row that shows its
 * formatted value on a single line. When the text is wider than the line, a more marker appears
 * and tapping the row shows the full text in a toast. The line count is measured once after layout
 * and stored on the item, so later binds of the same item skip the measurement.
 */
package com.melvario.yomemory.common.book.ui.attr.array;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;

import org.melvario.model.AttributeMeta;
import org.melvario.model.ValueType;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.DataSource;

/**
 * holder of attribute array entry with possible long text
 *
 */
public class TextArrayHolder extends ArrayItemHolder<ArrayItem.TextArrayItem> {

    private final TextView singleText;
    private final View indentView;
    private final View moreView;

    public TextArrayHolder(@NonNull DataSource adapter, @NonNull ViewGroup parent) {
        super(adapter, parent, R.layout.attr_text_full_item);
        singleText = (TextView) findView(itemView, R.id.attr_view_single_text);
        indentView = findView(itemView, R.id.tag_attr_indent);
        moreView = findView(itemView, R.id.attr_view_text_more);
    }

    @Override
    public boolean onBind(@NonNull final ArrayItem.TextArrayItem item, @NonNull ModelHost host,
                        @NonNull ModelView view) {
        // The view must be a BookDependentPage. A missing activity or owner returns true without
        // binding.
        BookDependentPage page = (BookDependentPage) view;
        final Activity activity = page.getHostActivity();
        if (activity == null) {
            return true;
        }
        if (getOwner() == null) {
            return true;
        }

        ViewGroup.LayoutParams lp = indentView.getLayoutParams();
        lp.width = itemView.getContext().getResources().getDimensionPixelOffset(R.dimen
                .tag_attr_indent) * 2;
        indentView.setLayoutParams(lp);

        String unit = item.getSource().getValueUnit();
        unit = unit == null ? "" : unit;
        titleView
                .setText(itemView.getContext().getString(R.string
                                .YoObject_array_value_name_for_not_unique, item.getIndex() + 1,
                        unit));
        AttributeMeta attr = item.getSource();
        ValueType valType = attr.getValueType();
        String text = item.getData();
        // Only TEXT, INT, REAL, BOOL and TIME values are formatted and shown; any other type
        // returns true and leaves the row as it was.
        if (ValueType.TEXT == valType || ValueType.INT == valType ||
                ValueType.REAL == valType || ValueType.BOOL == valType ||
                ValueType.TIME == valType) {
            text = TagUtils.formatAttributeValue(itemView.getContext(), attr, text);
            singleText.setText(text);
            singleText.setVisibility(View.VISIBLE);
            // A negative lineCount means not yet measured. The width is known only after layout,
            // so the measurement waits for the next global layout pass.
            if (item.lineCount < 0) {
                final String finalText = text;
                singleText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                        .OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so it runs once per bind.
                        singleText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int width = singleText.getWidth() - singleText.getPaddingLeft() -
                                singleText.getPaddingRight();
                        // Lines are estimated as the text's pixel width over the usable width,
                        // rounded up. Example: 450 px of text in a 200 px line gives ceil(2.25) =
                        // 3, so the marker shows.
                        item.lineCount = (int) Math.ceil(singleText.getPaint().measureText
                                (finalText) / (float) width);
                        setupMoreButton(activity, item, finalText);
                    }
                });
            } else {
                setupMoreButton(activity, item, text);
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * More than one line shows the marker and makes a tap toast the full text. Otherwise the
     * marker is hidden but keeps its space, and the row loses its click listener and is made
     * unclickable.
     */
    private void setupMoreButton(@NonNull Context context, @NonNull ArrayItem.TextArrayItem item,
                                 final String text) {
        if (item.lineCount > 1) {
            moreView.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtil.showToast(text);
                }
            });
        } else {
            moreView.setVisibility(View.INVISIBLE);
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
        }
    }
}
