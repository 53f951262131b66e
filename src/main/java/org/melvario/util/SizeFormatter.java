/*
 * Formats byte counts and progress as text in KB, MB or GB using powers of 1024. The caller
 * chooses the number of decimals, and zero or a negative value means none.
 */
package org.melvario.util;

public class SizeFormatter {

    public static String formatSize(long b, int decimal) {
        String pattern = "%1$." + (decimal <= 0 ? 0 : decimal) + "f";
        double val;
        String unit;
        // Bounds are inclusive, so with decimal 0, exactly 1048576 bytes prints as 1024KB; with
        // decimal 1, 1536 bytes prints as 1.5KB.
        if (b <= 1024 * 1024) {
            val = b / 1024.0;
            unit = "KB";
        } else if (b <= 1024 * 1024 * 1024) {
            val = b / (1024.0 * 1024);
            unit = "MB";
        } else {
            val = b / (1024.0 * 1024 * 1024);
            unit = "GB";
        }
        return String.format(pattern, val) + unit;
    }

    public static String formatSizeProgress(long total, long have, int decimal) {
        if (total <= 0) return "";

        String pattern = "%1$." + (decimal <= 0 ? 0 : decimal) + "f";
        double t, h;
        String unit;
        // The unit is chosen from total and applied to have as well; total 3145728 and have
        // 1048576 with decimal 1 give 1.0/3.0MB.
        if (total <= 1024 * 1024) {
            t = total / 1024.0;
            h = have / 1024.0;
            unit = "KB";
        } else if (total <= 1024 * 1024 * 1024) {
            t = total / (1024.0 * 1024);
            h = have / (1024.0 * 1024);
            unit = "MB";
        } else {
            t = total / (1024.0 * 1024 * 1024);
            h = have / (1024.0 * 1024 * 1024);
            unit = "GB";
        }
        return String.format(pattern, h)
                + "/" + String.format(pattern, t) + unit;
    }

    public static String formatPercent(long total, long progress, int decimal) {
        // A zero or negative total gives 0 instead of dividing; progress 1 of 3 with decimal 2
        // gives 33.33%.
        double percent = 0 >= total ? 0 : ((double) progress * 100 / total);
        String pattern = "%1$." + (decimal <= 0 ? 0 : decimal) + "f%%";
        return String.format(pattern, percent);
    }

}
