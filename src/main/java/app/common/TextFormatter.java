package app.common;

import com.qualenex.student.R;

/**
 * Small text helpers and the one status palette: style codes 1–6 each have a background and a
 * text colour resource (1 pass/success, 4 fail/error, 5 neutral). Other codes get the neutral
 * pair.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /** For example 3, " · " and " waiting to upload" give " · 3 waiting to upload". */
    public static String countText(int count, String before, String after) {
        return before + count + after;
    }

    /** Appends text, then tail, to the builder and returns the whole text. */
    public static String appendText(StringBuilder builder, String text, String tail) {
        return builder.append(text).append(tail).toString();
    }

    public static int backgroundFor(int style) {
        switch (style) {
            case 1: return R.color.status_bg_1;
            case 2: return R.color.status_bg_2;
            case 3: return R.color.status_bg_3;
            case 4: return R.color.status_bg_4;
            case 6: return R.color.status_bg_6;
            default: return R.color.status_bg_5;
        }
    }

    public static int textColorFor(int style) {
        switch (style) {
            case 1: return R.color.status_text_1;
            case 2: return R.color.status_text_2;
            case 3: return R.color.status_text_3;
            case 4: return R.color.status_text_4;
            case 6: return R.color.status_text_6;
            default: return R.color.status_text_5;
        }
    }
}
