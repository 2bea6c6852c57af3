package app.exam;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import j0.Z_2;

import java.util.ArrayList;

public final class ResultsAdapter extends j0.A_2 {
    /**
     * The row count is this list's size. ItemBinder receives its entries as plain Objects.
     */
    public final ArrayList items = new ArrayList<>();
    public final ItemBinder binder;
    public final ItemClickListener clickListener;

    public ResultsAdapter(ItemBinder binder, ItemClickListener clickListener) {
        this.binder = binder;
        this.clickListener = clickListener;
    }

    @Override public final int a() {
        return items.size();
    }

    @Override public final void c(Z_2 holder2, int pos) {
        ResultViewHolder holder = (ResultViewHolder) holder2;
        Object item = items.get(pos);
        binder.bindItem(holder, item);
        // A new listener per bind captures this item, so a reused row never reports an item bound
        // to it earlier.
        holder.a.setOnClickListener(new ActionClickListener(this, 0, item));
    }

    @Override public final Z_2 d(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131427379, parent, false);
        return new ResultViewHolder(view);
    }
}
