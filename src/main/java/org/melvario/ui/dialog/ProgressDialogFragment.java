/*
 * Shows a modal progress dialog driven by events on the simple EventBus. It reads a cancel flag
 * and an owner key from its arguments, builds an AlertDialog with a major bar and a hidden minor
 * section, and subscribes only while resumed. Each incoming Progress (tag "SINGLE_PROGRESS") or
 * ProgressTracker is ignored unless its key loosely matches the owner. A finished update dismisses
 * the dialog; otherwise the sticky event is removed and bars and text are redrawn, and a tracker
 * with keys also fills the minor section from its latest sub-update.
 */
package org.melvario.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.R;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.Progress;
import org.melvario.util.ProgressTracker;
import org.melvario.util.SizeFormatter;

/**
 * simple common progressing dialog<br/>
 * 如果progress的Owner不相等，则忽略这条进度<br/>
 * 如果progress是ProgressTracker，且其中包含element，那么在底部显示次级进度条<br/>
 * arguments:<br/>
 * cancelable:Boolean<br/>
 * owner:Serializable<br/>
 */
public class ProgressDialogFragment extends AbstractDialog {

    /**
     * Read from arguments; decides whether a Cancel button and a cancel listener are attached in
     * onCreateDialog.
     */
    private boolean cancelable = false;

    private TextView majorDesc;
    private ProgressBar majorBar;

    private View minorBox;
    private TextView minorDesc;
    private ProgressBar minorBar;

    /**
     * Compared loosely against each event's key, so updates meant for other dialogs are dropped.
     */
    private Serializable owner;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override protected void readArguments() {
        super.readArguments();
        Bundle args = getArguments();
        // Defaults to false, and setCancelable keeps the shown dialog from being cancelled when
        // the flag is off.
        cancelable = args.getBoolean("cancelable", false);
        setCancelable(cancelable);
        owner = args.getSerializable("owner");
    }

    @NonNull @Override public Dialog onCreateDialog(Bundle inState) {
        // Runs first so that owner and cancelable are set before the builder reads them.
        readArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitle());
        builder.setCancelable(cancelable);
        // Both the button and a Back or outside cancel go to notifyCancelled, so every way of
        // cancelling reports once.
        if (cancelable) {
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface ignored, int which) {
                    notifyCancelled();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    notifyCancelled();
                }
            });
        }

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.common_progress, null);
        majorDesc = (TextView) dialogView.findViewById(R.id.common_progress_major_desc);
        majorBar = (ProgressBar) dialogView.findViewById(R.id.common_progress_major_bar);
        majorBar.setIndeterminate(false);

        minorBox = dialogView.findViewById(R.id.common_progress_minor_box);
        minorDesc = (TextView) dialogView.findViewById(R.id.common_progress_minor_desc);
        minorBar = (ProgressBar) dialogView.findViewById(R.id.common_progress_minor_progress);
        minorBar.setIndeterminate(false);
        // Starts hidden; only the ProgressTracker handler with non-empty keys makes it visible.
        minorBox.setVisibility(View.GONE);

        builder.setView(dialogView);

        return builder.create();
    }

    @Override public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Sticky registration lets a progress posted before the dialog resumed still reach it.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused no updates arrive; sticky ones that were not removed can be picked up again
        // on the next resume.
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    @Subscriber(mode = ThreadMode.MAIN, tag = "SINGLE_PROGRESS")
    public void onProgressUpdated(@NonNull Progress progress) {
        LogUtil.debug("ProgressDialogFragment", progress.toString(), null);

        // Updates for another owner leave the dialog untouched.
        if (!ObjectUtils.equalsLoosely(owner, progress.getKey())) return;

        // Progress at or past max counts as done; any exception from dismissing, such as with no
        // dialog attached, is swallowed.
        if (progress.getProgress() >= progress.getMax()) {
            try {
                getDialog().dismiss();
            } catch (Exception ignored) {
            }
            return;
        }

        //消费progress
        EventBus.getDefault().removeStickyEvent(Progress.class, "SINGLE_PROGRESS");

        long max = progress.getMax();
        long current = progress.getProgress();

        // for long typed max
        if (max >= Integer.MAX_VALUE) {
            // A max that does not fit an int is mapped onto 10000 steps, e.g. max 5,000,000,000
            // and progress 2,500,000,000 give 5000 of 10000.
            max = 10000;
            current = (int) (progress.getProgress() * 10000 / progress.getMax());
        }

        // A plain Progress always hides the minor section, even if a tracker showed it before.
        minorBox.setVisibility(View.GONE);
        majorDesc.setText(progress.getMessage());
        majorBar.setMax((int) max);
        // The bar shows current + 1, so a progress of 0 of 10 already fills 1 of 10.
        majorBar.setProgress((int) current + 1);
    }

    @SuppressWarnings("unused")
    @Subscriber(mode = ThreadMode.MAIN)
    public void onProgressUpdated(@NonNull ProgressTracker tracker) {
        if (!ObjectUtils.equalsLoosely(owner, tracker.getKey())) return;

        if (tracker.getProgress() >= tracker.getMax()) {
            try {
                getDialog().dismiss();
            } catch (Exception ignored) {
            }
            return;
        }

        //最新的事件
        EventBus.getDefault().removeStickyEvent(ProgressTracker.class);

        // Any exception during the redraw is swallowed, which can leave the views partly updated.
        try {
            long max = tracker.getMax();
            long current = tracker.getProgress();

            // for long typed max
            if (max >= Integer.MAX_VALUE) {
                max = 10000;
                current = (int) (tracker.getProgress() * 10000 / tracker.getMax());
            }

            majorDesc.setText(tracker.getMessage());
            majorBar.setMax((int) max);
            majorBar.setProgress((int) current + 1);

            // A tracker with no keys shows only the major bar.
            if (tracker.getKeys().isEmpty()) {
                minorBox.setVisibility(View.GONE);
            } else {
                minorBox.setVisibility(View.VISIBLE);

                Progress lastUpdate = tracker.getLastUpdate();
                // With keys but no last update, the box stays visible with its previous text and
                // bar values.
                if (lastUpdate == null) return;

                int minorMax;
                int minorCurrent;

                // Same 10000-step mapping as the major bar, for the latest sub-progress.
                if (lastUpdate.getMax() > Integer.MAX_VALUE) {
                    minorMax = 10000;
                    minorCurrent = (int) (10000 * lastUpdate.getProgress() / lastUpdate.getMax());
                } else {
                    minorMax = (int) lastUpdate.getMax();
                    minorCurrent = (int) (lastUpdate.getProgress());
                }

                String minorDescText = lastUpdate.getMessage();

                if (ObjectUtils.isEmpty(minorDescText)) {
                    // Fallback text is a 1-based count, e.g. current 2 of max 5 reads "3/5".
                    minorDescText = (minorCurrent + 1) + "/" + minorMax;
                }

                // For a nested tracker, its own latest update is appended in brackets: its
                // message, or else a percentage from SizeFormatter.
                if (ProgressTracker.class.isInstance(lastUpdate)) {
                    Progress head = ((ProgressTracker) lastUpdate).getLastUpdate();
                    if (head != null) {
                        String headMessage = head.getMessage();
                        if (!ObjectUtils.isEmpty(headMessage)) {
                            minorDescText += "(" + headMessage + ")";
                        } else {
                            minorDescText += "(" + SizeFormatter.formatPercent(head.getMax(), head.getProgress(), 1) + ")";
                        }
                    }
                }

                minorDesc.setText(minorDescText);
                minorBar.setMax(minorMax);
                // The minor bar is driven through secondary progress, offset by one like the major
                // bar.
                minorBar.setSecondaryProgress(minorCurrent + 1);
            }

        } catch (Exception ignored) {
        }
    }

}
