/*
 * Shows the student's results as a list in a fragment, and reloads it every time the fragment
 * resumes. onCreateView inflates a list layout and fills in the results page title and empty-state
 * text. It also wires separate ExamResultsCallbacks instances as the row binder, row click
 * listener, pull-to-refresh callbacks and an observer of SyncManager.syncState. loadResults queues
 * a ResultListLoader on the fragment's single-thread executor, which is shut down in onDestroy.
 */
package app.exam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.data.ExamDatabase;
import app.session.SessionStore;
import app.sync.SyncManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.qualenex.student.R;

public class ResultsFragment extends Fragment {
    public RecyclerView recyclerView;
    public RowAdapter resultsAdapter;
    public View emptyView;
    public SwipeRefreshLayout swipeRefresh;
    public TextView summaryText;
    public boolean loaded;
    /**
     * A single thread runs the loads one at a time in the order they were queued. The executor
     * belongs to the fragment, not its view, so it survives the view being rebuilt.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_results, container, false);
        swipeRefresh = root.findViewById(R.id.refresh);
        emptyView = root.findViewById(R.id.empty_group);
        summaryText = root.findViewById(R.id.summary_text);
        ((TextView) root.findViewById(R.id.page_title)).setText("Your results");
        ((ImageView) root.findViewById(R.id.empty_icon)).setImageResource(R.drawable.ic_leaderboard);
        ((TextView) root.findViewById(R.id.empty_title)).setText("No results yet");
        ((TextView) root.findViewById(R.id.empty_message)).setText("Finish an exam and your score will show up here once it's declared.");
        recyclerView = root.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The binder and the click listener are separate ExamResultsCallbacks objects, but both
        // hold this fragment.
        resultsAdapter = new RowAdapter(
                new ExamResultsCallbacks(this),
                new ExamResultsCallbacks(this));
        recyclerView.setAdapter(resultsAdapter);
        swipeRefresh.setColorSchemeResources(R.color.md_theme_primary);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.md_theme_secondary);
        swipeRefresh.setOnChildScrollUpCallback(new ExamResultsCallbacks(this));
        swipeRefresh.setOnRefreshListener(new ExamResultsCallbacks(this));
        LifecycleOwner viewOwner = getViewLifecycleOwner();
        if (viewOwner == null) {
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()");
        }
        // The observer is tied to the view's lifecycle, so it is removed when the view is
        // destroyed and a rebuilt view adds exactly one new observer.
        SyncManager.syncState.observe(viewOwner, new ExamResultsCallbacks(this));
        return root;
    }

    @Override public final void onResume() {
        super.onResume();
        // Loading on every resume refreshes the list when the student comes back to this tab.
        loadResults();
    }

    @Override public final void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    public final void loadResults() {
        // The isAdded check comes first because requireContext throws when the fragment is not
        // attached.
        if (!isAdded()) return;
        long studentId = SessionStore.getInstance(requireContext()).getStudentId();
        ExamDatabase db = ExamDatabase.getInstance(requireContext());
        executor.execute(new ResultListLoader(this, db, studentId));
    }
}
