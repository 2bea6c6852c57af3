package app.style;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.widget.ImageViewCompat;

import app.common.TextFormatter;
import app.exam.PaddingInsetsListener;
import app.exam.RowViewHolder;

/**
 * Window, inset and status styling shared by the screens and the list rows. Colours come from the
 * status palette in TextFormatter.
 */
public final class StatusStyler {

    private StatusStyler() {
    }

    /** Draws the screen edge to edge under a transparent status bar; headers pad themselves. */
    public static void setupWindow(Activity activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /** Pads the header's top by the status-bar inset, on top of its own top padding. */
    public static void applyTopInset(View header) {
        ViewCompat.setOnApplyWindowInsetsListener(header, new PaddingInsetsListener(header.getPaddingTop(), 1));
    }

    /** A copy of the drawable tinted with the colour resource, so other users keep their tint. */
    public static Drawable resolveDrawable(Context context, int drawableRes, int colorRes) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    /**
     * Shows the row's icon in the style's text colour on the style's background, and hides the
     * percentage badge that result rows show in its place.
     */
    public static void setIcon(RowViewHolder holder, int style, int drawableRes) {
        Context context = holder.itemView.getContext();
        holder.containerView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, TextFormatter.backgroundFor(style))));
        holder.detailView.setVisibility(View.GONE);
        holder.iconView.setVisibility(View.VISIBLE);
        holder.iconView.setImageResource(drawableRes);
        ImageViewCompat.setImageTintList(holder.iconView, ColorStateList.valueOf(ContextCompat.getColor(context, TextFormatter.textColorFor(style))));
    }

    public static void setTextStyle(TextView text, int style) {
        text.setTextColor(ContextCompat.getColor(text.getContext(), TextFormatter.textColorFor(style)));
    }
}
