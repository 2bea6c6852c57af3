package app.exam;

/** Handles a tap on a list row. */
public interface ItemClickListener {
    /**
     * Called with the adapter's item of the tapped row.
     */
    void onItemClick(Object item);
}
