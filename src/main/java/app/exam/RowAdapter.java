/*
 * Shows a list of untyped items in one row layout and leaves the content to an ItemBinder and taps
 * to an ItemClickListener. The item list is read directly for the count and for each bind.
 */
package app.exam;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import com.qualenex.student.R;

public final class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Callers fill this list directly, and each bind reads the item at its position.
     */
    public final ArrayList items = new ArrayList<>();
    public final ItemBinder binder;
    public final ItemClickListener clickListener;

    public RowAdapter(ItemBinder binder, ItemClickListener clickListener) {
        this.binder = binder;
        this.clickListener = clickListener;
    }

    @Override public final int getItemCount() {
        return items.size();
    }

    @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder2, int pos) {
        RowViewHolder holder = (RowViewHolder) holder2;
        Object item = items.get(pos);
        binder.bindItem(holder, item);
        // The click listener is replaced on every bind, so a recycled row reports the item it now
        // shows instead of an old one.
        holder.itemView.setOnClickListener(new ActionClickListener(this, 0, item));
    }

    @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false);
        // Every row uses the item_row layout, whatever the viewType.
        return new RowViewHolder(view);
    }
}
