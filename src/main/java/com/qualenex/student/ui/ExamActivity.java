/*
 * Runs one exam attempt on screen: onCreate queues LoadExamTask on a single background executor,
 * renderQuestion draws the current question and its options, and selectOption, showQuestion and
 * the lifecycle methods queue answer and position saves on that same executor. The helper tasks
 * and listeners are given this activity, and shared state such as the answers map, currentIndex,
 * the submitted flag and the active-time counters sits in public fields they can reach. Active
 * time grows only while the activity is resumed: onPause folds the elapsed span into activeMillis
 * and stops the tick, and onResume restarts it. submitAttempt locks the attempt once and hands the
 * capped active time to SubmitTask.
 */
package com.qualenex.student.ui;

import app.data.AttemptRecord;
import app.data.ExamDatabase;
import app.data.Exam;
import app.data.Question;

import app.exam.ActionClickListener;
import app.exam.AnswerSaveTask;
import app.exam.DialogActionListener;
import app.exam.ExamBackCallback;
import app.exam.ExamListFragment;
import app.exam.ExamNavClickListener;
import app.exam.LoadExamTask;
import app.exam.PaddingInsetsListener;
import app.exam.ProgressSaveTask;
import app.exam.SubmitTask;
import app.exam.TimerTick;

import app.session.ServerClock;
import app.session.SessionStore;

import app.style.StatusStyler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualenex.student.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The exam runner - one question at a time; each chosen answer is saved on the
 * device right away.
 */
public class ExamActivity extends AppCompatActivity {
    public TextView negativeMarksView;

    /**
     * Runs on a single thread, so load, answer, progress and submit tasks run one at a time in the
     * order they were queued, and a submit queued after an answer save runs after it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public TextView answeredView;

    public LinearLayout optionsContainer;

    public ExamDatabase database;
    public Exam exam;

    /**
     * Indexed by currentIndex; while it is empty, renderQuestion draws nothing.
     */
    public final ArrayList<Question> questions = new ArrayList<>();
    public final HashMap<Long, String> answers = new HashMap<>(); // questionId -> letter
    /**
     * Index of the shown question; showQuestion only ever moves it to a value from 0 to size minus
     * 1.
     */
    public int currentIndex;
    /**
     * Milliseconds of exam time counted while the screen was resumed; accumulateActiveTime builds
     * it up, and it is capped at the exam duration only when submitting.
     */
    public long activeMillis;
    /**
     * ServerClock time of the last accumulation; each span from this value to now is added to
     * activeMillis.
     */
    public long lastTickMillis;
    public int timerState;
    /**
     * Set once by submitAttempt, after which answer selection, progress saves and tick restarts
     * are ignored.
     */
    public boolean submitted;
    public int timerBand = -1;
    // Timer ticks counted by the tick runnable; progress is saved on every fifth.
    public int tickCount;

    /**
     * Bound to the main looper, so tickRunnable and anything else posted here runs on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable tickRunnable = new TimerTick(0, this);
    /**
     * While this is null, selectOption, saveProgress, submitAttempt, onPause and onResume do
     * nothing.
     */
    public AttemptRecord attempt;
    // Views
    public TextView title;
    public TextView timerView;
    public LinearProgressIndicator progressIndicator;
    public TextView questionTextView;
    public TextView questionCounterView;
    public TextView marksView;
    public TextView questionLabelView;
    public MaterialButton previousButton;
    public MaterialButton nextButton;
    public ScrollView scrollView;
    public ObjectAnimator animator;
    public View timerPill;
    public View questionCard;
    public MaterialButton answerCountButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Block screenshots and screen capture, keep the screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        StatusStyler.setupWindow(this);
        setContentView(R.layout.activity_exam);
        
        StatusStyler.applyTopInset(findViewById(R.id.examHeader));
        
        final View contentRoot = findViewById(R.id.navigationBar);
        final int baseBottom = contentRoot.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, new PaddingInsetsListener(baseBottom, 0));

        title = findViewById(R.id.examTitle);
        timerView = findViewById(R.id.timerView);
        progressIndicator = findViewById(R.id.progressBar);
        questionCounterView = findViewById(R.id.questionCounter);
        questionTextView = findViewById(R.id.questionText);
        marksView = findViewById(R.id.marksBadge);
        questionLabelView = findViewById(R.id.questionNumber);
        negativeMarksView = findViewById(R.id.negativeMarksHint);
        answeredView = findViewById(R.id.answeredInfo);
        optionsContainer = findViewById(R.id.optionsContainer);
        timerPill = findViewById(R.id.timerPill);
        questionCard = findViewById(R.id.questionCard);
        scrollView = findViewById(R.id.questionScroll);
        previousButton = findViewById(R.id.prevButton);
        nextButton = findViewById(R.id.nextButton);
        answerCountButton = findViewById(R.id.answerCountButton);

        // Each button gets its own ExamNavClickListener code: 0 for previous, 1 for next, 2 for
        // the answer count, 3 for submit and 4 for exit.
        previousButton.setOnClickListener(new ExamNavClickListener(this, 0));
        nextButton.setOnClickListener(new ExamNavClickListener(this, 1));
        answerCountButton.setOnClickListener(new ExamNavClickListener(this, 2));
        findViewById(R.id.submitButton).setOnClickListener(new ExamNavClickListener(this, 3));
        findViewById(R.id.exitButton).setOnClickListener(new ExamNavClickListener(this, 4));

        getOnBackPressedDispatcher().addCallback(this, new ExamBackCallback(this));

        database = ExamDatabase.getInstance(this);
        // A missing extra yields exam id 0, which is passed to LoadExamTask unchanged.
        final long examId = getIntent().getLongExtra("exam_id", 0);
        final long studentId = SessionStore.getInstance(this).getStudentId();

        // Loading is the first task on the single-thread executor, so any later saves queue behind
        // it.
        executor.execute(new LoadExamTask(this, studentId, examId));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A null token clears every pending message and callback, so no timer tick runs against
        // the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (animator != null) animator.cancel();
        // shutdown still lets already queued save or submit tasks finish, but rejects any new
        // ones.
        executor.shutdown();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The tick is stopped before time is folded in and saved, so no tick runs between those
        // two steps.
        handler.removeCallbacks(tickRunnable);
        if (attempt != null && !submitted) {
            // Folds the span since lastTickMillis into activeMillis, then queues a progress save
            // with the updated totals.
            accumulateActiveTime();
            saveProgress();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (attempt != null && !submitted) {
            // Removing the callback first keeps at most one tickRunnable pending, even if a tick
            // is still queued.
            handler.removeCallbacks(tickRunnable);
            handler.post(tickRunnable);
        }
    }

    public final void renderQuestion() {
        // With questions loaded, currentIndex must be a valid index into the list.
        if (questions.isEmpty()) {
            return;
        }
        final Question question = questions.get(currentIndex);

        questionCounterView.setText("Question " + (currentIndex + 1) + " of " + questions.size());
        questionLabelView.setText("QUESTION " + (currentIndex + 1));
        questionTextView.setText(question.text);

        // For example, marks of 1 shows "+1 mark", while any other value shows the formatted
        // number followed by "marks".
        marksView.setText("+" + ExamListFragment.formatNumber(question.marks) + (question.marks == 1 ? " mark" : " marks"));
        if (question.negativeMarks > 0) {
            negativeMarksView.setText("\u2212" + ExamListFragment.formatNumber(question.negativeMarks) + " for a wrong answer");
            negativeMarksView.setVisibility(View.VISIBLE);
        } else {
            negativeMarksView.setVisibility(View.GONE);
        }

        // Options
        optionsContainer.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(this);
        final List<String[]> options = new ArrayList<>();
        // Options with null or empty text get no row, so a question can show fewer than four
        // choices while keeping its letters, for example A, B and D.
        if (question.optionA != null && !question.optionA.isEmpty()) {
            options.add(new String[]{"A", question.optionA});
        }
        if (question.optionB != null && !question.optionB.isEmpty()) {
            options.add(new String[]{"B", question.optionB});
        }
        if (question.optionC != null && !question.optionC.isEmpty()) {
            options.add(new String[]{"C", question.optionC});
        }
        if (question.optionD != null && !question.optionD.isEmpty()) {
            options.add(new String[]{"D", question.optionD});
        }
        for (final String[] option : options) {
            final View row = inflater.inflate(R.layout.item_option, optionsContainer, false);
            // highlightOption compares this letter tag with the stored answer.
            row.setTag(option[0]);
            ((TextView) row.findViewById(R.id.optionKey)).setText(option[0]);
            ((TextView) row.findViewById(R.id.optionText)).setText(option[1]);
            // Each row's listener is given the question object from this render, so a tap applies
            // to the question being shown.
            row.setOnClickListener(new ActionClickListener(this, 2, question));
            optionsContainer.addView(row);
        }
        // Restores this question's stored choice without animation; with no stored answer, null is
        // passed and every row stays unselected.
        highlightOption(answers.get(question.id), false);

        // Navigation controls
        previousButton.setEnabled(currentIndex > 0);
        // On the last question the next button becomes Submit, with a done icon and the success
        // colour; on every other question it reads Next.
        nextButton.setText(currentIndex == questions.size() - 1 ? "Submit" : "Next");
        nextButton.setIconResource(currentIndex == questions.size() - 1 ? R.drawable.ic_done : R.drawable.ic_arrow_forward);
        int colorRes = currentIndex == questions.size() - 1 ? R.color.success : R.color.md_theme_primary;
        nextButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, colorRes)));
        updateProgress();
    }

    public final void highlightOption(String selected, boolean animate) {
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            final View row = optionsContainer.getChildAt(i);
            // The tag is the letter string set in renderQuestion; equals(null) is false, so a null
            // selection highlights no row, and every row is restyled on each call, leaving at most
            // one chosen.
            final boolean chosen = row.getTag().equals(selected);
            row.setBackgroundResource(chosen ? R.drawable.bg_option_selected : R.drawable.bg_option_normal);

            final TextView key = row.findViewById(R.id.optionKey);
            key.setBackgroundResource(chosen ? R.drawable.bg_option_key_selected : R.drawable.bg_option_key_normal);
            int keyColorRes = chosen ? R.color.white : R.color.text_primary;
            key.setTextColor(ContextCompat.getColor(this, keyColorRes));

            final TextView text = row.findViewById(R.id.optionText);
            text.setTypeface(null, chosen ? Typeface.BOLD : Typeface.NORMAL);
            final ImageView check = row.findViewById(R.id.optionCheck);
            check.setVisibility(chosen ? View.VISIBLE : View.INVISIBLE);
            // Only the chosen row animates: it grows from 97% to full size over 180 ms, while its
            // check mark grows from zero over 220 ms.
            if (chosen && animate) {
                row.setScaleX(0.97f);
                row.setScaleY(0.97f);
                row.animate().scaleX(1f).scaleY(1f).setDuration(180).start();
                check.setScaleX(0f);
                check.setScaleY(0f);
                check.animate().scaleX(1f).scaleY(1f).setDuration(220).start();
            }
        }
    }

    public final void saveProgress() {
        // The field is copied first, so the null check and the clientId read use the same record.
        final AttemptRecord current = attempt;
        if (current == null || submitted) return;
        // The values are captured now on the main thread, so the task writes this snapshot even if
        // the fields change before it runs.
        executor.execute(new ProgressSaveTask(this, current.clientId, activeMillis, lastTickMillis, currentIndex));
    }

    public final void submitAttempt(boolean timedOut) {
        if (submitted || attempt == null) return;
        // The flag is set before anything else, so a second call, such as a timeout after a manual
        // submit, returns at once.
        submitted = true;
        handler.removeCallbacks(tickRunnable);
        if (animator != null) animator.cancel();
        // This last fold-in happens after the tick is removed, so no later tick can add to the
        // time.
        accumulateActiveTime();
        final String clientId = attempt.clientId;
        final long nowMillis = ServerClock.currentTime();
        final long totalMillis = exam.durationMinutes * 60000L;
        // Caps the reported time at the exam length; for example, a 30 minute exam gives 1,800,000
        // ms, so 1,850,000 ms of active time is sent as 1,800,000.
        final long activeMillis = Math.min(this.activeMillis, totalMillis);

        executor.execute(new SubmitTask(this, clientId, activeMillis, nowMillis, timedOut));
    }

    public final int countAnswered() {
        int count = 0;
        // Only answers whose question is in the list are counted, so map entries for other ids do
        // not change the total.
        for (Question q : questions) {
            if (answers.get(q.id) != null) {
                count++;
            }
        }
        return count;
    }

    public final void updateProgress() {
        final int answered = countAnswered();
        progressIndicator.setProgressCompat(answered, true);
        answerCountButton.setText(answered + "/" + questions.size());
        // For example, 3 answers out of 10 shows "3/10" on the button and "3 of 10 answered" in
        // the info line.
        answeredView.setText(answered + " of " + questions.size() + " answered \u00b7 saved on this phone");
    }

    public final void accumulateActiveTime() {
        final long now = ServerClock.currentTime();
        // Example: with lastTickMillis at 10,000 and now at 12,500, delta is 2,500 ms, which is
        // added to activeMillis.
        final long delta = now - lastTickMillis;
        if (delta > 0) activeMillis += delta; // guards against system-clock jumps backwards
        // lastTickMillis moves to now even when delta is not positive, so after a backward jump
        // counting restarts from the new time.
        lastTickMillis = now;
    }

    public final void showLeaveDialog() {
        // Leave and Submit now go to DialogActionListener codes 2 and 3; Stay has no listener and
        // only dismisses the dialog.
        new MaterialAlertDialogBuilder(this)
                .setIcon(StatusStyler.resolveDrawable(this, R.drawable.ic_logout, R.color.md_theme_primary))
                .setTitle("Leave the exam?")
                .setMessage("Your answers are saved, but the timer keeps running while you're away.")
                .setPositiveButton("Leave", new DialogActionListener(this, 2))
                .setNeutralButton("Submit now", new DialogActionListener(this, 3))
                .setNegativeButton("Stay", null)
                .show();
    }

    public final void showSubmitDialog() {
        // The unanswered count picks the icon, colour and message; for example, 10 questions with
        // 7 answered warns that 3 are unanswered.
        final int unanswered = questions.size() - countAnswered();
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
        int iconRes = unanswered > 0 ? R.drawable.ic_warning : R.drawable.ic_check_circle;
        int colorRes = unanswered > 0 ? R.color.warning : R.color.success;
        // Only Submit acts, through DialogActionListener code 0; Review just closes the dialog.
        b.setIcon(StatusStyler.resolveDrawable(this, iconRes, colorRes))
                .setTitle("Submit exam?")
                .setMessage((unanswered > 0
                                ? unanswered + " question(s) not answered.\n\n"
                                : "All questions answered. \uD83D\uDC4D\n\n")
                        + "You can't change answers after submitting.")
                .setPositiveButton("Submit", new DialogActionListener(this, 0))
                .setNegativeButton("Review", null)
                .show();
    }

    public final void showQuestion(int index) {
        // An out-of-range index, or the current one, is ignored, so nothing is re-rendered,
        // animated or saved for it.
        if (index < 0 || index >= questions.size() || index == currentIndex) return;
        // Moving forward gives +1, so the card starts shifted right and slides left into place;
        // moving back gives -1 and the reverse.
        final int direction = index > currentIndex ? 1 : -1;
        currentIndex = index;
        renderQuestion();
        scrollView.scrollTo(0, 0);

        // Converts 36 dp into pixels for this screen's density.
        final float distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                getResources().getDisplayMetrics());
        questionCard.setAlpha(0f);
        questionCard.setTranslationX(direction * distance);
        questionCard.animate().alpha(1f).translationX(0f).setDuration(240).start();

        saveProgress(); // remember the position on the device
    }

    public final void selectOption(String letter) {
        if (attempt == null || submitted) return;
        // The answer applies to the question shown now; the map, highlight and progress update at
        // once, before the save task runs.
        final Question question = questions.get(currentIndex);
        answers.put(question.id, letter);
        highlightOption(letter, true);
        updateProgress();

        final String clientId = attempt.clientId;
        // The timestamp is taken at the moment of the tap, not when the queued task runs.
        final long timestamp = ServerClock.currentTime();
        executor.execute(new AnswerSaveTask(this, clientId, question, letter, timestamp));
    }
}
