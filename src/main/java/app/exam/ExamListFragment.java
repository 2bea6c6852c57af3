/*
 * Shows the student's exams in a pull-to-refresh list, with an empty-state message when there is
 * nothing to show. Adapter, swipe and sync-state events are all routed through separate
 * ExamListCallbacks instances that share this fragment. Each resume queues a load on a single
 * background thread, which runs with the database, the student id and the application context.
 */
package app.exam;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.data.ExamDatabase;
import app.session.SessionStore;
import app.sync.SyncManager;

import com.qualenex.student.R;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExamListFragment extends Fragment {
    /**
     * A single thread runs loads one at a time, in the order they were queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public SwipeRefreshLayout refresh;
    public RecyclerView list;
    public View empty;
    public TextView emptyTitle;
    public RowAdapter adapter;
    public boolean refreshing;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the results layout and sets the exam-specific titles and empty-state texts below.
        View v = inflater.inflate(R.layout.fragment_results, container, false);
        refresh = v.findViewById(R.id.refresh);
        empty = v.findViewById(R.id.empty_group);
        emptyTitle = v.findViewById(R.id.empty_title);
        ((TextView) v.findViewById(R.id.page_title)).setText("Your exams");
        ((TextView) v.findViewById(R.id.empty_title)).setText("No exams yet");
        ((TextView) v.findViewById(R.id.empty_message)).setText(
                "Exams from your institute will appear here.\nPull down to refresh when you're online.");

        list = v.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Two callback objects are passed to the adapter, so row events are handled through the
        // fragment.
        adapter = new RowAdapter(new ExamListCallbacks(this), new ExamListCallbacks(this));
        list.setAdapter(adapter);

        refresh.setColorSchemeResources(R.color.md_theme_primary);
        refresh.setProgressBackgroundColorSchemeResource(R.color.md_theme_secondary);
        refresh.setOnChildScrollUpCallback(new ExamListCallbacks(this));
        refresh.setOnRefreshListener(new ExamListCallbacks(this));

        // Sync state is observed with the view's lifecycle, not the fragment's, so the observer is
        // tied to this view instance.
        LifecycleOwner owner = getViewLifecycleOwner();
        if (owner == null) {
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()");
        }
        SyncManager.syncState.observe(owner, new ExamListCallbacks(this));
        return v;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Shut down here, not in onDestroyView, so loads still run while only the view is torn
        // down; no new work is accepted after this.
        executor.shutdown();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reload the exam list in the background.
        fetchExams();
    }

    public final void fetchExams() {
        // requireContext throws when the fragment is detached, so a call that arrives late returns
        // early instead.
        if (!isAdded()) return;
        SessionStore session = SessionStore.getInstance(requireContext());
        long studentId = session.getStudentId();
        ExamDatabase db = ExamDatabase.getInstance(requireContext());
        // The application context outlives this fragment, so the background load does not depend
        // on the fragment still being attached.
        Context appContext = requireContext().getApplicationContext();

        executor.execute(new ExamListLoader(this, db, studentId, appContext));
    }

    /**
     * Whole numbers drop the decimals and others keep two with a dot separator, e.g. 3.0 gives "3"
     * and 2.5 gives "2.50"; Locale.US keeps the dot on every device.
     */
    public static String formatNumber(double value) {
        if (value == Math.rint(value)) return String.valueOf((long) value);
        return String.format(Locale.US, "%.2f", value);
    }
}
