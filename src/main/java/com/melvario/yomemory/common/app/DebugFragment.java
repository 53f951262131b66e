/*
 * Debug screen that inflates its layout, retitles the host activity's toolbar to "DEBUG" with an
 * emptied menu, and reports the results of activities it started. For each known request code with
 * an OK result, it shows the returned "new_value" or "path" extra as a toast. For codes 31 to 33
 * it instead parses "new_value" as a long and shows it, formatted as a time, in a snackbar.
 */
package com.melvario.yomemory.common.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.g.time.IsoTimeFormats;
import org.melvario.model.Message2;
import org.melvario.mvc.Named;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;

public class DebugFragment extends Fragment implements Named {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.debug_fragment, container, false);
        Activity activity = getActivity();
        // The toolbar is looked up in the activity by id, so a host without that view keeps its
        // own title.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.activity_toolbar);
        if (null != toolbar) {
            toolbar.setTitle("DEBUG");
            toolbar.getMenu().clear();
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unknown request codes and non-OK results fall through without any effect.
        switch (requestCode) {
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    String title = data.getStringExtra("new_value");
                    UiUtil.showToast(title);
                }
                break;
            case 2:
                if (Activity.RESULT_OK == resultCode) {
                    String path = data.getStringExtra("path");
                    UiUtil.showToast(path);
                }
                break;
            case 21:
                if (Activity.RESULT_OK == resultCode) {
                    UiUtil.showToast("Book edit ok");
                }
                break;
            case 11:
                if (Activity.RESULT_OK == resultCode) {
                    String url = data.getStringExtra("new_value");
                    UiUtil.showToast(url);
                }
                break;
            // Codes 31, 32 and 33 differ only in the two flags passed to formatByFlags:
            // true/false, false/true and true/true. A value that cannot become a long is shown as
            // time 0.
            case 31:
                if (Activity.RESULT_OK == resultCode) {
                    String val = data.getStringExtra("new_value");
                    UiUtil.showSnackBar(this,
                            Message2.of(IsoTimeFormats.formatByFlags(ObjectUtils.toLong(val, 0), true, false)),
                            null, null);
                }
                break;
            case 32:
                if (Activity.RESULT_OK == resultCode) {
                    String val = data.getStringExtra("new_value");
                    UiUtil.showSnackBar(this,
                            Message2.of(IsoTimeFormats.formatByFlags(ObjectUtils.toLong(val, 0), false, true)),
                            null, null);
                }
                break;
            case 33:
                if (Activity.RESULT_OK == resultCode) {
                    String val = data.getStringExtra("new_value");
                    UiUtil.showSnackBar(this,
                            Message2.of(IsoTimeFormats.formatByFlags(ObjectUtils.toLong(val, 0), true, true)),
                            null, null);
                }
                break;
        }


    }

    /**
     * The name is the simple class name, "DebugFragment".
     */
    @Override
    @NonNull
    public String getName() {
        return DebugFragment.class.getSimpleName();
    }
}
