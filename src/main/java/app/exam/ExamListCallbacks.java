package app.exam;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.data.Exam;
import app.sync.NetworkChecker;
import app.sync.SyncState;

import com.qualenex.student.R;
import com.qualenex.student.ui.ExamActivity;

/**
 * List callbacks for ExamListFragment: refresh, item binding, clicks, scroll check and sync state.
 */
public final class ExamListCallbacks implements ItemBinder, ExamListListener, t0.i, t0.j, androidx.lifecycle.A_2 {
    public final ExamListFragment fragment;

    public ExamListCallbacks(ExamListFragment examListFragment) {
        this.fragment = examListFragment;
    }

    @Override
    public void a() {
        ExamListFragment examListFragment = this.fragment;
        if (!NetworkChecker.isOnline(examListFragment.F())) {
            Toast.makeText(examListFragment.F(), "Offline — showing exams saved on this phone.", 0).show();
            examListFragment.refreshLayout.setRefreshing(false);
            return;
        }
        examListFragment.executor.execute(new BackgroundTask(examListFragment.F().getApplicationContext(), 0));
    }

    @Override
    public void bindItem(ResultViewHolder resultViewHolder, Object obj) {
        Exam exam = (Exam) obj;
        ExamListFragment examListFragment = this.fragment;
        examListFragment.getClass();
        D.d_2 status = D.d_2.f(exam);
        int state = status.b;
        // Ordinal to style and icon: 0 is play, style 2; 1 is timer, style 1; 2 is problem, style
        // 4; 3 is scoreboard, style 3; 5 is schedule, style 2; 6 is auto-save with style 1 if
        // auto-submitted, else check with style 6; 7 is resource 2131165364, style 4; 4 and others
        // are write_exam, style 5.
        int ordinal = u.h_2.a(state);
        int style;
        int drawableRes;
        if (ordinal != 0) {
            if (ordinal != 1) {
                style = 4;
                if (ordinal != 2) {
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
                            drawableRes = 2131165364;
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
        a.a_2.A(resultViewHolder, style, drawableRes);
        resultViewHolder.titleView.setText(exam.title);
        String label = (String) status.c;
        TextView subtitleView = resultViewHolder.subtitleView;
        subtitleView.setText(label);
        a.a_2.h(subtitleView, style);
        // Singular forms are used only for exactly 1 question or 1.0 marks, as in "45 min  •  1
        // question  •  … mark".
        resultViewHolder.scoreView.setText(exam.durationMinutes + " min  •  " + exam.questionCount + " question" + (exam.questionCount == 1 ? "" : "s") + "  •  " + ExamListFragment.formatNumber(exam.totalMarks) + (exam.totalMarks == 1.0d ? " mark" : " marks"));
        TextView statusView = resultViewHolder.statusView;
        statusView.setText((String) status.d);
        // Only states 1 and 2 take the style's colour; all others use text_secondary.
        statusView.setTextColor(C.b_2.a(examListFragment.F(), (state == 2 || state == 1) ? C.c_2.f(style) : R.color.text_secondary));
    }

    @Override
    public void onExamClick(Object obj) {
        Exam exam = (Exam) obj;
        ExamListFragment examListFragment = this.fragment;
        examListFragment.getClass();
        D.d_2 status = D.d_2.f(exam);
        int ordinal = u.h_2.a(status.b);
        // Ordinal 0 opens ExamActivity with exam_id; 1 shows the preview sheet; every other
        // ordinal shows a dialog with the status text.
        if (ordinal != 0) {
            if (ordinal != 1) {
                f1.b_2 dialogBuilder = new f1.b_2(examListFragment.F());
                h.b_2 params = (h.b_2) dialogBuilder.h_3;
                params.d = exam.title;
                params.f = (String) status.d;
                dialogBuilder.f("OK", null);
                dialogBuilder.e();
                return;
            }
            Y0.k_2 sheet = new Y0.k_2(examListFragment.F());
            LayoutInflater inflater = examListFragment.P;
            // The inflater is created on first use and cached in P.
            if (inflater == null) {
                inflater = examListFragment.x(null);
                examListFragment.P = inflater;
            }
            View viewInflate = inflater.inflate(R.layout.bottom_sheet_exam_preview, null, false);
            ((TextView) viewInflate.findViewById(R.id.textSheetTitle)).setText(exam.title);
            TextView textView = (TextView) viewInflate.findViewById(R.id.textSheetSubject);
            // The subject row is made visible only for a non-empty subject.
            if (exam.subject != null && !exam.subject.isEmpty()) {
                textView.setText(exam.subject);
                textView.setVisibility(View.VISIBLE);
            }
            ((TextView) viewInflate.findViewById(R.id.textSheetDuration)).setText(String.valueOf(exam.durationMinutes));
            ((TextView) viewInflate.findViewById(R.id.textSheetQuestions)).setText(String.valueOf(exam.questionCount));
            ((TextView) viewInflate.findViewById(R.id.textSheetMarks)).setText(ExamListFragment.formatNumber(exam.totalMarks));
            viewInflate.findViewById(R.id.buttonSheetStart).setOnClickListener(new ExamStartClickListener(examListFragment, sheet, exam));
            viewInflate.findViewById(R.id.buttonSheetCancel).setOnClickListener(new ActionClickListener2(0, sheet));
            sheet.setContentView(viewInflate);
            // l is created by i() if absent, since H(3) is called on it next.
            if (sheet.l == null) {
                sheet.i();
            }
            sheet.l.H(3);
            sheet.show();
            return;
        }
        examListFragment.J(new Intent(examListFragment.F(), ExamActivity.class).putExtra("exam_id", exam.id));
    }

    @Override
    public boolean d() {
        // True while the list can still scroll upward.
        return this.fragment.recyclerView.canScrollVertically(-1);
    }

    @Override
    public void p(Object obj) {
        SyncState syncState = (SyncState) obj;
        ExamListFragment examListFragment = this.fragment;
        examListFragment.refreshLayout.setRefreshing(syncState.refreshing);
        // When refreshing ends, the exam list is fetched again.
        if (!syncState.refreshing) {
            examListFragment.fetchExams();
        }
    }
}
