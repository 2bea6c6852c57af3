// Stand-in for the student backend, for the tests and the start (README); see the class comment.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.qualenex.student.net.ApiModels;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the student backend that {@code com.qualenex.student.net.ExamApi} talks to (sign-in,
 * exam download, attempt upload with grading, results with ranks), which can't be had here. It runs
 * in-process on the JDK's HTTP server and works from stubs/backend-data.json; exam times there are
 * minutes relative to {@link #start}. The institute's subscription is a purchase check: it stays
 * inactive (402) unless a test calls {@link #setSubscriptionActive}.
 */
public final class StudentBackend {
    private static final Gson GSON = new Gson();

    private final Data data;
    private final Set<String> activeInstitutes = new HashSet<>();
    private final Map<String, Deque<Instant>> failures = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Accepted attempts by clientAttemptId, in the order they arrived. */
    private final Map<String, Attempt> accepted = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private Instant startedAt;
    private Duration clockOffset = Duration.ZERO;
    private int requestCount;

    /** Loads stubs/backend-data.json, resolved against the working directory (the project dir). */
    public StudentBackend() throws IOException {
        this(new File("stubs/backend-data.json"));
    }

    public StudentBackend(File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, Data.class);
        }
        for (ExamData exam : data.exams) {
            for (int i = 0; i < exam.questions.size(); i++) exam.questions.get(i).sortOrder = i + 1;
        }
    }

    /** Listens on 127.0.0.1; port 0 takes a free port. Exam windows count from this moment. */
    public synchronized StudentBackend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        startedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The only way the subscription of an institute becomes active. */
    public synchronized void setSubscriptionActive(String instituteCode, boolean active) {
        if (active) activeInstitutes.add(instituteCode.toUpperCase());
        else activeInstitutes.remove(instituteCode.toUpperCase());
    }

    /** Moves the server's clock (token expiry, exam windows, result declaration, lockout window). */
    public synchronized void setClockOffset(Duration offset) {
        clockOffset = offset;
    }

    public synchronized Instant now() {
        return Instant.now().plus(clockOffset).truncatedTo(ChronoUnit.MILLIS);
    }

    /** Number of HTTP requests received so far. */
    public synchronized int requestCount() {
        return requestCount;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        requestCount++;
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            Object body;
            switch (route) {
                case "POST /api/auth/login": body = login(read(ex, ApiModels.LoginRequest.class)); break;
                case "GET /api/exams": body = exams(authorize(ex)); break;
                case "GET /api/results": body = results(authorize(ex)); break;
                case "POST /api/sync/attempts": {
                    StudentData student = authorize(ex);
                    body = sync(student, read(ex, ApiModels.SyncRequest.class));
                    break;
                }
                default: throw new Problem(404, "Not found.");
            }
            send(ex, 200, body);
        } catch (Problem p) {
            ApiModels.ProblemDetails details = new ApiModels.ProblemDetails();
            details.status = p.status;
            details.title = p.getMessage();
            send(ex, p.status, details);
        } finally {
            ex.close();
        }
    }

    private ApiModels.LoginResponse login(ApiModels.LoginRequest req) throws Problem {
        if (req == null || blank(req.instituteCode) || blank(req.username) || blank(req.password)) {
            throw new Problem(400, "Institute code, username and password are required.");
        }
        Instant now = now();
        String key = req.instituteCode.toUpperCase() + "/" + req.username;
        Deque<Instant> recent = failures.computeIfAbsent(key, k -> new ArrayDeque<>());
        while (!recent.isEmpty() && recent.peekFirst().isBefore(now.minus(Duration.ofMinutes(data.failureWindowMinutes)))) {
            recent.removeFirst();
        }
        if (recent.size() >= data.maxFailures) {
            throw new Problem(429, "Too many failed sign-in attempts. Try again later.");
        }
        StudentData student = null;
        if (data.institute.code.equalsIgnoreCase(req.instituteCode)) {
            for (StudentData s : data.students) {
                if (s.username.equals(req.username) && s.password.equals(req.password)) student = s;
            }
        }
        if (student == null) {
            recent.addLast(now);
            throw new Problem(401, "Invalid institute code, username or password.");
        }
        failures.remove(key);
        requireSubscription();
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        ApiModels.LoginResponse res = new ApiModels.LoginResponse();
        res.token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        Instant expiresAt = now.plus(Duration.ofMinutes(data.tokenMinutes));
        sessions.put(res.token, new Session(student, expiresAt));
        res.expiresAt = expiresAt.toString();
        res.student = studentDto(student);
        res.serverTime = now.toString();
        return res;
    }

    private ApiModels.ExamListResponse exams(StudentData student) {
        Instant now = now();
        ApiModels.ExamListResponse res = new ApiModels.ExamListResponse();
        res.serverTime = now.toString();
        res.exams = new ArrayList<>();
        for (ExamData exam : data.exams) {
            if (!exam.batch.equals(student.batch)) continue;
            ApiModels.ExamDto dto = new ApiModels.ExamDto();
            dto.id = exam.id;
            dto.title = exam.title;
            dto.description = exam.description;
            dto.durationMinutes = exam.durationMinutes;
            dto.totalMarks = exam.maxScore();
            dto.passPercentage = exam.passPercentage;
            dto.shuffleQuestions = exam.shuffleQuestions;
            dto.questionCount = exam.questions.size();
            dto.startAt = at(exam.startAt).toString();
            dto.endAt = at(exam.endAt).toString();
            dto.submitDeadline = at(exam.submitDeadline).toString();
            dto.questionsAvailableAt = at(exam.questionsAt).toString();
            dto.updatedAt = startedAt.toString();
            dto.attempted = acceptedFor(student, exam) != null;
            dto.questionsIncluded = !now.isBefore(at(exam.questionsAt));
            dto.questions = new ArrayList<>();
            if (dto.questionsIncluded) {
                // Copying through a JSON tree drops the correct option.
                for (QuestionData q : exam.questions) dto.questions.add(GSON.fromJson(GSON.toJsonTree(q), ApiModels.QuestionDto.class));
            }
            res.exams.add(dto);
        }
        return res;
    }

    private ApiModels.SyncResponse sync(StudentData student, ApiModels.SyncRequest req) throws Problem {
        if (req == null || req.attempts == null || req.attempts.contains(null)) throw new Problem(400, "attempts is required.");
        Instant now = now();
        ApiModels.SyncResponse res = new ApiModels.SyncResponse();
        res.serverTime = now.toString();
        res.results = new ArrayList<>();
        for (ApiModels.SubmitAttemptDto a : req.attempts) {
            ApiModels.SyncItemResult item = new ApiModels.SyncItemResult();
            item.clientAttemptId = a.clientAttemptId;
            ExamData exam = null;
            for (ExamData e : data.exams) if (e.id == a.examId && e.batch.equals(student.batch)) exam = e;
            if (blank(a.clientAttemptId)) {
                item.status = "REJECTED";
                item.message = "The attempt has no id.";
            } else if (accepted.containsKey(a.clientAttemptId)) {
                item.status = "DUPLICATE";
            } else if (exam == null) {
                item.status = "REJECTED";
                item.message = "Unknown exam.";
            } else if (acceptedFor(student, exam) != null) {
                item.status = "REJECTED";
                item.message = "Another attempt of this exam was already accepted.";
            } else if (now.isAfter(at(exam.submitDeadline))) {
                item.status = "REJECTED";
                item.message = "The submission deadline for this exam has passed.";
            } else {
                accepted.put(a.clientAttemptId, grade(student, exam, a, now));
                item.status = "ACCEPTED";
            }
            res.results.add(item);
        }
        return res;
    }

    private Attempt grade(StudentData student, ExamData exam, ApiModels.SubmitAttemptDto a, Instant now) {
        Map<Long, String> chosen = new HashMap<>();
        if (a.answers != null) {
            for (ApiModels.AnswerDto ans : a.answers) {
                if (ans != null && !blank(ans.selectedOption)) chosen.put(ans.questionId, ans.selectedOption.trim().toUpperCase());
            }
        }
        Attempt attempt = new Attempt(student, exam, a.clientAttemptId, a.submittedAt != null ? a.submittedAt : now.toString());
        for (QuestionData q : exam.questions) {
            ApiModels.AnswerResultDto r = new ApiModels.AnswerResultDto();
            r.questionId = q.id;
            r.questionText = q.text;
            r.optionA = q.optionA;
            r.optionB = q.optionB;
            r.optionC = q.optionC;
            r.optionD = q.optionD;
            r.sortOrder = q.sortOrder;
            r.correctOption = q.correct;
            r.selectedOption = chosen.get(q.id);
            r.isCorrect = q.correct.equals(r.selectedOption);
            if (r.selectedOption == null) {
                attempt.unanswered++;
            } else if (r.isCorrect) {
                attempt.correct++;
                r.marksAwarded = q.marks;
            } else {
                attempt.wrong++;
                r.marksAwarded = -q.negativeMarks;
            }
            attempt.score += r.marksAwarded;
            attempt.answers.add(r);
        }
        return attempt;
    }

    private ApiModels.ResultListResponse results(StudentData student) {
        Instant now = now();
        ApiModels.ResultListResponse res = new ApiModels.ResultListResponse();
        res.serverTime = now.toString();
        res.results = new ArrayList<>();
        res.pending = new ArrayList<>();
        for (Attempt mine : accepted.values()) {
            if (mine.student != student) continue;
            Instant declaredAt = at(mine.exam.resultsAt);
            if (now.isBefore(declaredAt)) {
                ApiModels.PendingResultDto p = new ApiModels.PendingResultDto();
                p.examId = mine.exam.id;
                p.clientAttemptId = mine.clientId;
                p.submittedAt = mine.submittedAt;
                res.pending.add(p);
                continue;
            }
            ApiModels.ResultDto r = new ApiModels.ResultDto();
            r.rank = 1;
            for (Attempt other : accepted.values()) {
                if (other.exam != mine.exam) continue;
                r.totalCandidates++;
                if (other.score > mine.score) r.rank++;
            }
            r.examId = mine.exam.id;
            r.examTitle = mine.exam.title;
            r.clientAttemptId = mine.clientId;
            r.correctCount = mine.correct;
            r.wrongCount = mine.wrong;
            r.unansweredCount = mine.unanswered;
            r.score = mine.score;
            r.maxScore = mine.exam.maxScore();
            r.percentage = Math.round(mine.score * 10000 / r.maxScore) / 100.0;
            r.passed = r.percentage >= mine.exam.passPercentage;
            r.submittedAt = mine.submittedAt;
            r.declaredAt = declaredAt.toString();
            r.answers = mine.answers;
            res.results.add(r);
        }
        return res;
    }

    private StudentData authorize(HttpExchange ex) throws Problem {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Session session = header != null && header.startsWith("Bearer ") ? sessions.get(header.substring(7).trim()) : null;
        if (session == null) throw new Problem(401, "Please sign in.");
        if (!now().isBefore(session.expiresAt)) throw new Problem(401, "Your session has expired. Please sign in again.");
        requireSubscription();
        return session.student;
    }

    private void requireSubscription() throws Problem {
        if (!activeInstitutes.contains(data.institute.code.toUpperCase())) {
            throw new Problem(402, "Your institute's subscription is inactive. Please contact your institute.");
        }
    }

    private Attempt acceptedFor(StudentData student, ExamData exam) {
        for (Attempt a : accepted.values()) if (a.student == student && a.exam == exam) return a;
        return null;
    }

    private ApiModels.StudentDto studentDto(StudentData s) {
        ApiModels.StudentDto dto = GSON.fromJson(GSON.toJsonTree(s), ApiModels.StudentDto.class);
        dto.instituteCode = data.institute.code;
        dto.instituteName = data.institute.name;
        return dto;
    }

    private Instant at(long minutesFromStart) {
        return startedAt.plus(Duration.ofMinutes(minutesFromStart));
    }

    private static <T> T read(HttpExchange ex, Class<T> type) throws Problem {
        try (Reader reader = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (JsonParseException | IOException e) {
            throw new Problem(400, "Malformed request body.");
        }
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "application/problem+json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static final class Problem extends Exception {
        final int status;

        Problem(int status, String title) {
            super(title);
            this.status = status;
        }
    }

    private static final class Session {
        final StudentData student;
        final Instant expiresAt;

        Session(StudentData student, Instant expiresAt) {
            this.student = student;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Attempt {
        final StudentData student;
        final ExamData exam;
        final String clientId;
        final String submittedAt;
        final List<ApiModels.AnswerResultDto> answers = new ArrayList<>();
        double score;
        int correct;
        int wrong;
        int unanswered;

        Attempt(StudentData student, ExamData exam, String clientId, String submittedAt) {
            this.student = student;
            this.exam = exam;
            this.clientId = clientId;
            this.submittedAt = submittedAt;
        }
    }

    // ------------------------------------------------------ shape of backend-data.json

    private static final class Data {
        Institute institute;
        int tokenMinutes;
        int maxFailures;
        int failureWindowMinutes;
        List<StudentData> students;
        List<ExamData> exams;
    }

    private static final class Institute {
        String code;
        String name;
    }

    private static final class StudentData extends ApiModels.StudentDto {
        String password;
    }

    /** Times are minutes relative to the server's start. */
    private static final class ExamData {
        long id;
        String title;
        String description;
        String batch;
        int durationMinutes;
        double passPercentage;
        boolean shuffleQuestions;
        long questionsAt;
        long startAt;
        long endAt;
        long submitDeadline;
        long resultsAt;
        List<QuestionData> questions;

        double maxScore() {
            double total = 0;
            for (QuestionData q : questions) total += q.marks;
            return total;
        }
    }

    private static final class QuestionData extends ApiModels.QuestionDto {
        String correct;
    }
}
