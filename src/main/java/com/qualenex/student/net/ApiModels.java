/*
 * Declares the field-only classes that carry the student backend's JSON: the login request and
 * response, the exam list with optional questions, results with pending entries, the attempt sync
 * upload with its per-attempt outcomes, and the error document. Fields are public and have no
 * annotations, so a reflective mapper such as Gson, which LoginActivity uses for ProblemDetails,
 * fills them by field name, and each name must match its JSON key. Timestamps travel as strings
 * and are not parsed here.
 */
package com.qualenex.student.net;

import java.util.List;

/**
 * Plain objects for every JSON body the student backend returns or accepts.
 */
public final class ApiModels {

    /**
     * The private constructor keeps the holder class from being instantiated, so only its nested
     * types are used.
     */
    private ApiModels() {
    }

    // ----------------------------------------------------------------- login

    /** Body of POST /api/auth/login. */
    public static class LoginRequest {
        public String instituteCode;
        public String username;
        public String password;
        public String deviceId;

        /**
         * Stores the four values exactly as given, with no trimming or case change, so any
         * normalisation is up to the caller.
         */
        public LoginRequest(String instituteCode, String username, String password, String deviceId) {
            this.instituteCode = instituteCode;
            this.username = username;
            this.password = password;
            this.deviceId = deviceId;
        }
    }

    public static class LoginResponse {
        public String token;
        public String expiresAt;
        public StudentDto student;
        public String serverTime;
    }

    public static class StudentDto {
        public long id;
        public String username;
        public String fullName;
        public String email;
        public String batch;
        public String instituteCode;
        public String instituteName;
    }

    // ----------------------------------------------------------- exams

    public static class ExamListResponse {
        public String serverTime;
        public List<ExamDto> exams;
    }

    public static class ExamDto {
        public long id;
        public String title;
        public String description;
        public int durationMinutes;
        /**
         * Marks and percentages are doubles, so fractional values such as 0.5 marks can be
         * represented.
         */
        public double totalMarks;
        public double passPercentage;
        public boolean shuffleQuestions;
        public int questionCount;
        public String startAt;
        public String endAt;
        public String submitDeadline;
        public String questionsAvailableAt;
        public boolean attempted;
        public boolean questionsIncluded;
        public List<QuestionDto> questions;
        public String updatedAt;
    }

    public static class QuestionDto {
        public long id;
        public String text;
        public String optionA;
        public String optionB;
        public String optionC;
        public String optionD;
        public double marks;
        /**
         * ExamActivity shows this value with a minus sign only when it is above zero, and hides
         * the hint otherwise.
         */
        public double negativeMarks;
        public int sortOrder;
    }

    // --------------------------------------------------------- result list

    public static class ResultListResponse {
        public String serverTime;
        public List<ResultDto> results;
        /**
         * Pending entries carry only the exam, the attempt id and the submit time, with none of
         * the score fields that ResultDto has.
         */
        public List<PendingResultDto> pending;
    }

    public static class ResultDto {
        public long examId;
        public String examTitle;
        /**
         * The same clientAttemptId field appears in SubmitAttemptDto, PendingResultDto and
         * SyncItemResult, so results and sync outcomes can be matched to a submitted attempt.
         */
        public String clientAttemptId;
        public int correctCount;
        public int wrongCount;
        public int unansweredCount;
        public double score;
        public double maxScore;
        public double percentage;
        public boolean passed;
        public String submittedAt;
        public String declaredAt;
        public int rank;
        public int totalCandidates;
        public List<AnswerResultDto> answers;
    }

    public static class PendingResultDto {
        public long examId;
        public String clientAttemptId;
        public String submittedAt;
    }

    public static class AnswerResultDto {
        public long questionId;
        public String questionText;
        public String selectedOption;
        public String correctOption;
        /**
         * The mapper fills this from a JSON key named isCorrect, because it matches by field name.
         */
        public boolean isCorrect;
        public double marksAwarded;
        public String optionA;
        public String optionB;
        public String optionC;
        public String optionD;
        public int sortOrder;
    }

    // ----------------------------------------------------------- sync

    /** Body of POST /api/sync/attempts. */
    public static class SyncRequest {
        /**
         * One request can carry several attempts, and SyncResponse.results reports outcomes as
         * SyncItemResult entries, each naming its clientAttemptId.
         */
        public List<SubmitAttemptDto> attempts;

        public SyncRequest(List<SubmitAttemptDto> attempts) {
            this.attempts = attempts;
        }
    }

    public static class SubmitAttemptDto {
        public String clientAttemptId;
        public long examId;
        public String deviceId;
        public String startedAt;
        public String submittedAt;
        public List<AnswerDto> answers;
    }

    public static class AnswerDto {
        public long questionId;
        /**
         * Holds an option letter, in the same form as the letters A to D that ExamActivity stores
         * in its answers map.
         */
        public String selectedOption;

        public AnswerDto(long questionId, String selectedOption) {
            this.questionId = questionId;
            this.selectedOption = selectedOption;
        }
    }

    public static class SyncResponse {
        public String serverTime;
        public List<SyncItemResult> results;
    }

    public static class SyncItemResult {
        public String status;
        public String clientAttemptId;
        public String message;
    }

    // ----------------------------------------------------- error payloads

    /** Error document parsed from the body of a failed response. */
    public static class ProblemDetails {
        /**
         * LoginActivity.parseErrorTitle reads only title, and falls back to its own text when
         * title is null or empty.
         */
        public String title;
        public String detail;
        public int status;
    }
}
