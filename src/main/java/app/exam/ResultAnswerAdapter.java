package app.exam;

import M.T_2;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.TextView;

import app.style.StatusStyler;

import com.qualenex.student.net.ApiModels;
import com.qualenex.student.ui.ResultDetailActivity;

/**
 * target is cast differently per method: Context in a(), ResultDetailActivity in bindItem, m.x_2
 * in commitContent. The wrong type throws ClassCastException.
 */
public final class ResultAnswerAdapter implements ItemBinder, o0.b_2 {
    public final Object target;

    public ResultAnswerAdapter(Object obj) {
        this.target = obj;
    }

    @Override
    public o0.c_2 a(o0.a_2 configuration) {
        Context context = (Context) this.target;
        D.d_2 callback = configuration.c;
        U1.g_2.e(callback, "callback");
        String name = configuration.b;
        // A null or empty name is rejected, because a database in the no-backup directory must be
        // named.
        if (name != null && name.length() != 0) {
            return new p0.g_2(context, name, callback, true, true);
        }
        throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
    }

    @Override
    public void bindItem(ResultViewHolder viewHolder, Object data) {
        ApiModels.AnswerResultDto dto = (ApiModels.AnswerResultDto) data;
        int zero = ResultDetailActivity.ZERO;
        ResultDetailActivity resultDetailActivity = (ResultDetailActivity) this.target;
        resultDetailActivity.getClass();

        // Icons and colours mirror the answer outcome; each line leads with
        // a marker ("Q3." / "Your answer:" / "✓ Correct:").

        viewHolder.a.setClickable(false);

        // Question

        TextView question = viewHolder.titleView;
        question.setText("Q" + dto.sortOrder + ". " + dto.questionText);
        question.setTextSize(15);

        // Outcome badge: +marks, negative marks or 0.

        int status;
        int icon;
        String mark;

        // "focused" means an option was chosen.
        boolean focused = dto.selectedOption != null;

        TextView marks = viewHolder.subtitleView;
        // Unanswered rows always show "0", whatever marksAwarded holds.
        if (!focused) {
            status = 5;
            icon = 2131165382;
            mark = "0";
        } else if (dto.isCorrect) {
            status = 1;
            icon = 2131165351;
            mark = "+" + ExamListFragment.formatNumber(dto.marksAwarded);
        } else {
            status = 4;
            icon = 2131165357;
            // A negative award prints a minus sign (U+2212) before the magnitude, so -0.25 shows
            // as "−" plus formatNumber(0.25). A non-negative award on a wrong answer prints with
            // no sign.
            mark = dto.marksAwarded < 0.0 ? "−" + ExamListFragment.formatNumber(-dto.marksAwarded) : ExamListFragment.formatNumber(dto.marksAwarded);
        }
        StatusStyler.setIcon(viewHolder, status, icon);
        marks.setText(mark);
        StatusStyler.setTextStyle(marks, status);

        // Your answer

        String chosen = dto.selectedOption == null ? "Not answered"
                        : dto.selectedOption + ") " + ResultDetailActivity.optionText(dto, dto.selectedOption);

        TextView scored = viewHolder.scoreView;
        scored.setText("Your answer: " + chosen);

        // Unanswered and correct rows share one colour. Only a chosen wrong option gets the other.
        int colour = C.b_2.a(resultDetailActivity, (dto.selectedOption == null || dto.isCorrect) ? 2131034896 : 2131034906);
        scored.setTextColor(colour);

        // Correct answer

        TextView right = viewHolder.statusView;
        right.setText("✓ Correct: " + dto.correctOption + ") " + ResultDetailActivity.optionText(dto, dto.correctOption));
        right.setTextColor(C.b_2.a(resultDetailActivity, 2131034902));
    }

    public boolean commitContent(A1.e contentInfo, int i, Bundle bundle) {
        Bundle extras = bundle;
        int sdk = Build.VERSION.SDK_INT;
        // On API 25 and later, when the lowest flag bit is set, permission is requested first. If
        // that fails, the content is refused and false is returned.
        if (sdk >= 25 && (i & 1) != 0) {
            try {
                ((R.g_2) contentInfo.h).a();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((R.g_2) contentInfo.h).e();
            // Copies the extras instead of writing into the caller's bundle. Null extras start a
            // new bundle.
            Bundle copy = extras == null ? new Bundle() : new Bundle(extras);
            copy.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
            extras = copy;
        }
        R.g_2 inputContentInfo = (R.g_2) contentInfo.h;
        ClipData clipData = new ClipData(inputContentInfo.d(), new ClipData.Item(inputContentInfo.f()));
        M.c_2 builder;
        // API 31+ uses one builder and older versions the compat builder. Both get source value 2,
        // so the receiver sees the same source either way.
        if (sdk >= 31) {
            builder = new A1.e(clipData, 2);
        } else {
            M.d_2 compatBuilder = new M.d_2();
            builder = compatBuilder;
            compatBuilder.h = clipData;
            compatBuilder.i = 2;
        }
        builder.i(inputContentInfo.b());
        builder.h(extras);
        // True only when the content was fully consumed, meaning no remainder came back.
        return T_2.h((m.x_2) this.target, builder.c()) == null;
    }
}
