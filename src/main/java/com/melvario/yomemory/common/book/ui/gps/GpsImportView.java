/*
 * A fragment view for the import page. It shows the paths to import one per line, offers three
 * offset choices and has a button that calls the page's scheduleEvent. Choosing an offset writes
 * it to the model at once. On each model event the view redraws the path text, calls the page's
 * releaseView and reselects the option that matches the model's offset. The layout and view ids
 * come from the subclass's LayoutConfig.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;

import org.melvario.model.Pair;
import org.melvario.location.GpsOffset;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.Selectable2;
import org.melvario.ui.SelectionGroup;
import org.melvario.util.ObjectUtils;

public abstract class GpsImportView<M extends GpsImportModel> extends FragmentView<M> {

    private TextView pathText;
    private SelectionGroup offsetSelector;

    @SuppressWarnings("ConstantConditions")
    public GpsImportView(@NonNull final FragmentController<M, ?> controller) {
        super(controller);
    }

    @Override
    public ViewGroup createView(
            @NonNull final LayoutInflater layoutInflater,
            final ViewGroup group) {

        final LayoutConfig c = getLayoutConfig();
        final ViewGroup root = (ViewGroup) layoutInflater.inflate(c.layoutId, null);

        pathText = findView(root, c.textId);

        // Each pair links a selectable id with its box id. The listener ignores callbacks where
        // nothing changed and acts only on the newly checked item, so unchecking the previous one
        // does not reset the offset.
        offsetSelector = SelectionGroup.createFromPairs(root, true, new Selectable2.OnCheckChangeListener<Integer>() {
            @Override
            public boolean onCheckChanged(final Selectable2<Integer> selectable, final boolean checked, final boolean changed) {
                if (!changed) return false;
                if (checked) {
                    setOffsetType(selectable.getId());
                }
                return true;
            }
        }, new Pair<>(R.id.gps_offset_type_none, R.id.gps_offset_type_none_box),
                new Pair<>(R.id.gps_offset_type_china, R.id.gps_offset_type_china_box),
                new Pair<>(R.id.gps_offset_type_baidu, R.id.gps_offset_type_baidu_box));

        findView(root, c.buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final GpsImportPage page = getOwner();
                if (page == null) {
                    return;
                }
                page.scheduleEvent();
            }
        });
        return root;
    }

    @IdRes
    private final int getOffsetTypeId() {
        // Maps the model's offset back to an option id by comparing codes with equalsLoosely. Any
        // code that is neither the CHINA nor the BAIDU code, NONE included, selects the none
        // option.
        final M model = getModel();
        final String offsetCode = model.getGpsOffset().getCode();
        if (ObjectUtils.equalsLoosely(GpsOffset.CHINA.getCode(), offsetCode))
            return R.id.gps_offset_type_china;
        if (ObjectUtils.equalsLoosely(GpsOffset.BAIDU.getCode(), offsetCode))
            return R.id.gps_offset_type_baidu;
        return R.id.gps_offset_type_none;
    }

    private void setOffsetType(@IdRes final int id) {
        final GpsOffset offset;
        // Unknown ids fall through to NONE, the same as the none option.
        switch (id) {
            case R.id.gps_offset_type_china:
                offset = GpsOffset.CHINA;
                break;
            case R.id.gps_offset_type_baidu:
                offset = GpsOffset.BAIDU;
                break;
            case R.id.gps_offset_type_none:
            default:
                offset = GpsOffset.NONE;
                break;
        }
        final M model = getModel();
        // setGpsOffset does not mark the model changed, so no model event follows this selection.
        model.setGpsOffset(offset);
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        updatePath();
        notifyPageAction();
        final M model = getModel();
        final int offsetTypeId = getOffsetTypeId();
        offsetSelector.setSelectedId(offsetTypeId);
    }

    protected void updatePath() {
        final M model = getModel();
        final String path = model.getPath();
        if (ObjectUtils.isEmpty(path)) {
            pathText.setText("");
        } else {
            // Example: "a.gpx,b.gpx" splits into two parts and the builder holds "a.gpx\nb.gpx\n".
            // substring then drops the trailing newline. The capacity of path length plus part
            // count covers each comma turned into a newline plus the final one.
            final String[] paths = path.split(",");
            final StringBuilder builder = new StringBuilder(path.length() + paths.length);
            for (final String p : paths) {
                builder.append(p).append('\n');
            }
            pathText.setText(builder.substring(0, builder.length() - 1));
        }
    }

    protected void notifyPageAction() {
        final GpsImportPage page = getOwner();
        if (page == null) {
            return;
        }
        // Runs on every model event. Nothing happens once the page is gone.
        page.releaseView();
    }

    @Override
    public void onDestroyView() {
    }

    protected abstract LayoutConfig getLayoutConfig();

    /**
     * Resource ids a subclass supplies for createView: the layout to inflate, the text view for
     * the paths and the import button, plus a hint id.
     */
    public static class LayoutConfig {
        final int layoutId;
        final int hintId;
        final int buttonId;
        final int textId;

        public LayoutConfig(
                @LayoutRes final int layoutId,
                @IdRes final int hintId,
                @IdRes final int buttonId,
                @IdRes final int textId
        ) {
            this.layoutId = layoutId;
            this.hintId = hintId;
            this.buttonId = buttonId;
            this.textId = textId;
        }
    }
}
