/*
 * A single object serves as an ExamListFragment's row binder, row click handler, swipe-refresh
 * listener, scroll-up check and sync-state observer. A pull-to-refresh either shows an offline
 * toast or runs a BackgroundTask on the fragment's executor. Each SyncState change sets the
 * refresh spinner from its syncing flag, and once syncing is false it calls fetchExams to reload
 * the list. For each row and each click, the exam's ExamStatus ordinal picks the icon, style and
 * action.
 */
package app.exam;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.TextFormatter;
import app.data.Exam;
import app.style.StatusStyler;
import app.sync.NetworkChecker;
import app.sync.SyncState;

import com.qualenex.student.R;
import com.qualenex.student.ui.ExamActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ExamListCallbacks implements ItemBinder, ItemClickListener, SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback, Observer {
    public final ExamListFragment fragment;

    public ExamListCallbacks(ExamListFragment examListFragment) {
        this.fragment = examListFragment;
    }

    @Override
    public void onRefresh() {
        if (!NetworkChecker.isOnline(fragment.requireContext())) {
            Toast.makeText(fragment.requireContext(), "Offline — showing exams saved on this phone.", Toast.LENGTH_SHORT).show();
            // No task starts on this path, so the spinner that the swipe turned on has to be
            // cleared here.
            fragment.refresh.setRefreshing(false);
            return;
        }
        // The task is given the application context, which outlives the fragment, and kind 0.
        fragment.executor.execute(new BackgroundTask(fragment.requireContext().getApplicationContext(), 0));
    }

    @Override
    public void bindItem(RowViewHolder holder, Object item) {
        Exam exam = (Exam) item;
        ExamStatus status = ExamStatus.of(exam);
        int state = status.state;
        // Ordinal to style and icon: 0 is play, style 2; 1 is timer, style 1; 2 is problem, style
        // 4; 3 is scoreboard, style 3; 5 is schedule, style 2; 6 is auto-save with style 1 if
        // auto-submitted, else check with style 6; 7 is error, style 4; 4 and others
        // are write_exam, style 5.
        int ordinal = ExamStatus.ordinal(state);
        // Every branch below assigns both style and drawableRes before they are used.
        int style;
        int drawableRes;
        if (ordinal != 0) {
            if (ordinal != 1) {
                // This preset is kept only by ordinals 2 and 7. For example, ordinal 7 skips every
                // later style assignment and ends with style 4 and the error icon.
                style = 4;
                if (ordinal != 2) {
                    // fallbackStyle is 3 for the scoreboard branch, then becomes 5 before the
                    // write_exam default uses it.
                    int fallbackStyle = 3;
                    if (ordinal != 3) {
                        fallbackStyle = 5;
                        if (ordinal == 5) {
                            drawableRes = R.drawable.ic_schedule;
                            style = 2;
                        } else if (ordinal == 6) {
                            style = exam.autoSubmitted ? 1 : 6;
                            drawableRes = exam.autoSubmitted ? R.drawable.ic_auto_save : R.drawable.ic_check;
                        } else if (ordinal == 7) {
                            drawableRes = R.drawable.ic_error;
                        } else {
                            drawableRes = R.drawable.ic_write_exam;
                            style = fallbackStyle;
                        }
                    } else {
                        drawableRes = R.drawable.ic_scoreboard;
                        style = fallbackStyle;
                    }
                } else {
                    drawableRes = R.drawable.ic_report_problem;
                }
            } else {
                drawableRes = R.drawable.ic_timer;
                style = 1;
            }
        } else {
            drawableRes = R.drawable.ic_play_circle;
            style = 2;
        }
        StatusStyler.setIcon(holder, style, drawableRes);
        holder.titleView.setText(exam.title);
        holder.subtitleView.setText(status.label);
        StatusStyler.setTextStyle(holder.subtitleView, style);
        // The plural suffix depends on an exact match with 1. For example, questionCount 1 gives
        // "question", while 0 or 3 gives "questions". Likewise only totalMarks exactly 1.0 gives
        // "mark".
        holder.scoreView.setText(exam.durationMinutes + " min  •  " + exam.questionCount + " question" + (exam.questionCount == 1 ? "" : "s") + "  •  " + ExamListFragment.formatNumber(exam.totalMarks) + (exam.totalMarks == 1.0d ? " mark" : " marks"));
        holder.statusView.setText(status.detail);
        // This checks the raw state, not the ordinal. Only states 1 and 2 colour the detail text
        // to match the row style, and every other state uses the secondary text colour.
        holder.statusView.setTextColor(ContextCompat.getColor(fragment.requireContext(), (state == 2 || state == 1) ? TextFormatter.textColorFor(style) : R.color.text_secondary));
    }

    @Override
    public void onItemClick(Object item) {
        Exam exam = (Exam) item;
        ExamStatus status = ExamStatus.of(exam);
        int ordinal = ExamStatus.ordinal(status.state);
        // Ordinal 0 opens the exam directly. Ordinal 1 shows a preview sheet with a start button.
        // Any other ordinal only shows the status detail in a dialog.
        if (ordinal != 0) {
            if (ordinal != 1) {
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(fragment.requireContext());
                dialogBuilder.setTitle(exam.title);
                dialogBuilder.setMessage(status.detail);
                dialogBuilder.setPositiveButton("OK", null);
                dialogBuilder.show();
                return;
            }
            BottomSheetDialog sheet = new BottomSheetDialog(fragment.requireContext());
            View sheetView = fragment.getLayoutInflater().inflate(R.layout.bottom_sheet_exam_preview, null, false);
            ((TextView) sheetView.findViewById(R.id.textSheetTitle)).setText(exam.title);
            TextView subjectView = sheetView.findViewById(R.id.textSheetSubject);
            // The subject line is made visible only for a non-empty subject. Otherwise it keeps
            // the visibility set in the layout.
            if (exam.subject != null && !exam.subject.isEmpty()) {
                subjectView.setText(exam.subject);
                subjectView.setVisibility(View.VISIBLE);
            }
            ((TextView) sheetView.findViewById(R.id.textSheetDuration)).setText(String.valueOf(exam.durationMinutes));
            ((TextView) sheetView.findViewById(R.id.textSheetQuestions)).setText(String.valueOf(exam.questionCount));
            ((TextView) sheetView.findViewById(R.id.textSheetMarks)).setText(ExamListFragment.formatNumber(exam.totalMarks));
            // The start listener receives the fragment, this sheet and the exam.
            sheetView.findViewById(R.id.buttonSheetStart).setOnClickListener(new ExamStartClickListener(fragment, sheet, exam));
            sheetView.findViewById(R.id.buttonSheetCancel).setOnClickListener(new TargetClickListener(0, sheet));
            sheet.setContentView(sheetView);
            // The sheet opens fully expanded.
            sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            sheet.show();
            return;
        }
        // The exam is identified to ExamActivity only by its id under the "exam_id" extra.
        fragment.startActivity(new Intent(fragment.requireContext(), ExamActivity.class).putExtra("exam_id", exam.id));
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // Direction -1 asks whether the list can scroll toward its top. The swipe gesture starts a
        // refresh only when this returns false.
        return this.fragment.list.canScrollVertically(-1);
    }

    @Override
    public void onChanged(Object value) {
        SyncState syncState = (SyncState) value;
        fragment.refresh.setRefreshing(syncState.syncing);
        if (!syncState.syncing) {
            // The list is reloaded only after syncing ends, so rows come from the finished sync.
            fragment.fetchExams();
        }
    }
}
