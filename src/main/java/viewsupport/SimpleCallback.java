package viewsupport;

import android.view.MenuItem;

import app.exam.ItemClickListener;

import com.google.android.material.navigation.NavigationBarView;

/**
 * A listener that does nothing: 2 for re-selecting the current tab, 3 for taps on rows that open
 * nothing.
 */
public final class SimpleCallback implements NavigationBarView.OnItemReselectedListener, ItemClickListener {
    public final int kind;

    public SimpleCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onNavigationItemReselected(MenuItem item) {
    }

    @Override
    public void onItemClick(Object item) {
    }
}
