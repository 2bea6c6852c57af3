/*
 * Binds one AnswerResultDto into a recycled RowViewHolder on the result detail screen: the
 * question line, an outcome badge with icon and mark text, the student's chosen option, and the
 * correct option. A null selectedOption marks the answer as skipped. Otherwise isCorrect splits
 * right from wrong, and each outcome maps to a status code that StatusStyler uses for both icon
 * and text style. Option text comes from ResultDetailActivity.optionText, and the held activity is
 * used only for colour lookups.
 */
package app.exam;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.style.StatusStyler;

import com.qualenex.student.R;
import com.qualenex.student.net.ApiModels;
import com.qualenex.student.ui.ResultDetailActivity;

/** Fills an answer row of the result screen. */
public final class AnswerRowBinder implements ItemBinder {
    public final ResultDetailActivity activity;

    public AnswerRowBinder(ResultDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindItem(RowViewHolder viewHolder, Object data) {
        ApiModels.AnswerResultDto dto = (ApiModels.AnswerResultDto) data;

        // Icons and colours mirror the answer outcome; each line leads with
        // a marker ("Q3." / "Your answer:" / "✓ Correct:").

        viewHolder.itemView.setClickable(false);

        // Question

        TextView question = viewHolder.titleView;
        question.setText("Q" + dto.sortOrder + ". " + dto.questionText);
        question.setTextSize(15);

        // Outcome badge: +marks, negative marks or 0.

        int status;
        int icon;
        String mark;

        // A null selectedOption counts as skipped whatever isCorrect holds, so this check is made
        // before isCorrect is read.
        boolean answered = dto.selectedOption != null;

        TextView marks = viewHolder.subtitleView;
        if (!answered) {
            status = 5;
            icon = R.drawable.ic_skip;
            mark = "0";
        } else if (dto.isCorrect) {
            status = 1;
            icon = R.drawable.ic_done;
            mark = "+" + ExamListFragment.formatNumber(dto.marksAwarded);
        } else {
            status = 4;
            icon = R.drawable.ic_close;
            // Negative marks print with a typographic minus and the absolute value, so -0.25
            // becomes "−" + formatNumber(0.25). Zero or positive marks on a wrong answer print
            // with no sign.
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

        // Skipped and correct answers keep the primary text colour; only a wrong choice gets the
        // wrong-answer colour. Both colours are set on every bind because rows are recycled.
        int colour = ContextCompat.getColor(activity, (dto.selectedOption == null || dto.isCorrect) ? R.color.text_primary : R.color.answer_wrong);
        scored.setTextColor(colour);

        // Correct answer

        TextView right = viewHolder.statusView;
        right.setText("✓ Correct: " + dto.correctOption + ") " + ResultDetailActivity.optionText(dto, dto.correctOption));
        right.setTextColor(ContextCompat.getColor(activity, R.color.answer_correct));
    }
}
