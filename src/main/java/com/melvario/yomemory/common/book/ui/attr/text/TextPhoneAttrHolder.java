/*
 * Shows a phone attribute row with an optional title, the formatted number, and call and SMS
 * buttons. The value is formatted by TagUtils for display, while both buttons pass the raw
 * attribute data with the host activity to IntentUtils.
 */
package com.melvario.yomemory.common.book.ui.attr.text;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItemView;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;

import org.melvario.model.AttributeMeta;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;
import org.melvario.util.IntentUtils;
import org.melvario.util.ObjectUtils;

public class TextPhoneAttrHolder extends AttrItemView<AttrItem.IntAttr> {

    private final TextView titleView2;

    private final TextView phoneView;

    private final View callButton;

    private final View smsButton;

    public TextPhoneAttrHolder(@NonNull final DataSource dataSource,
                               @NonNull final ViewGroup parent)
    {
        this(false, dataSource, parent);
    }

    public TextPhoneAttrHolder(final boolean hideIndent, @NonNull final DataSource dataSource,
                               @NonNull final ViewGroup parent)
    {
        super(dataSource, parent, R.layout.attr_text_phone_item);
        if (hideIndent) {
            // hide the indent view
            findView(itemView, R.id.tag_attr_indent).setVisibility(View.GONE);
        }
        this.titleView2 = (TextView) findView(itemView, R.id.attr_title);
        this.phoneView = (TextView) findView(itemView, R.id.attr_view_phone_text);
        this.callButton = findView(itemView, R.id.attr_view_phone_call);
        this.smsButton = findView(itemView, R.id.attr_view_phone_sms);
    }

    @Override
    public boolean onBind(@NonNull final AttrItem.IntAttr attr, @NonNull final ModelHost host,
                        @NonNull final ModelView modelView)
    {
        final BookDependentPage page = (BookDependentPage) modelView;
        final Activity activity = page.getHostActivity();
        // Without a host activity or an owner, onBind returns true before touching any view or
        // setting listeners.
        if (activity == null) {
            return true;
        }

        if (getOwner() == null) {
            return true;
        }

        final AttributeMeta attributeMeta = attr.getSource();
        final String humanData =
                TagUtils.formatAttributeValue(activity, attributeMeta, attr.getData());

        // An empty name hides the title, and a present name sets it visible again, because the row
        // may be reused.
        if (ObjectUtils.isEmpty(attributeMeta.getName())) {
            titleView2.setVisibility(View.GONE);
        } else {
            titleView2.setVisibility(View.VISIBLE);
            titleView2.setText(attributeMeta.getName());
        }

        phoneView.setText(humanData);
        phoneView.setVisibility(View.VISIBLE);

        // Listeners are set again on each bind so they capture the current attribute and activity;
        // they send the raw data, not the formatted text.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                IntentUtils.dial(attr.getData(), activity);
            }
        });

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                IntentUtils.sendSms(attr.getData(), activity);
            }
        });

        return false;
    }
}
