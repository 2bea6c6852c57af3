/*
 * Looks up a list row's child views once, when the row is inflated, so binding does not repeat
 * findViewById.
 */
package app.exam;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualenex.student.R;

public final class RowViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView scoreView;
    public final TextView statusView;
    public final View containerView;
    public final ImageView iconView;
    public final TextView detailView;

    public RowViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.rowTitle);
        subtitleView = itemView.findViewById(R.id.rowSubtitle);
        scoreView = itemView.findViewById(R.id.rowScore);
        statusView = itemView.findViewById(R.id.rowStatus);
        // containerView holds the rowBadge view and detailView holds rowPercent, so the field
        // names do not match their view ids.
        containerView = itemView.findViewById(R.id.rowBadge);
        iconView = itemView.findViewById(R.id.rowIcon);
        detailView = itemView.findViewById(R.id.rowPercent);
    }
}
