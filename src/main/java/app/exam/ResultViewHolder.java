package app.exam;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ResultViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView scoreView;
    public final TextView statusView;
    public final View containerView;
    public final ImageView iconView;
    public final TextView detailView;

    /**
     * Looks each child view up once here, so binding a row needs no tree search. An id missing
     * from the row layout leaves that field null.
     */
    public ResultViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(2131231250);
        subtitleView = itemView.findViewById(2131231213);
        scoreView = itemView.findViewById(2131231224);
        statusView = itemView.findViewById(2131231225);
        containerView = itemView.findViewById(2131230936);
        iconView = itemView.findViewById(2131230951);
        detailView = itemView.findViewById(2131231222);
    }
}
