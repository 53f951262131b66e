/*
 * Returns the content as a SpannableString with color spans over each non-overlapping occurrence
 * of a substring.
 */
package org.melvario.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

public class TextHighlighter {

    public static SpannableString highlight(String content, String highlight,
                                            Context ctx, int color, int backgroundColor) {
        // an empty highlight would match at the same index forever
        int index = highlight.isEmpty() ? -1 : content.indexOf(highlight);
        SpannableString spannable = new SpannableString(content);
        // Search resumes at each match's end, so "abab" with "ab" spans 0..2 and 2..4, while "aaa"
        // with "aa" spans only 0..2. Colors are resource ids; 0 skips that span type.
        while (index >= 0) {
            int end = index + highlight.length();
            if (backgroundColor != 0) {
                BackgroundColorSpan bs = new BackgroundColorSpan(ctx.getResources().getColor(backgroundColor));
                spannable.setSpan(bs, index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (color != 0) {
                ForegroundColorSpan findColorSpan = new ForegroundColorSpan(ctx.getResources().getColor(color));
                spannable.setSpan(findColorSpan, index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            index = content.indexOf(highlight, end);
        }
        return spannable;
    }
}
