package app.exam;

/** Fills a result row from its item. */
public interface ItemBinder {
    /**
     * Called once per bind with the adapter's item at that position.
     */
    void bindItem(RowViewHolder holder, Object item);
}
