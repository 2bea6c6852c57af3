/*
 * Maps the four student endpoints onto Retrofit calls: login and attempt sync post ApiModels
 * bodies, exams and results are plain GETs, and each method returns an unexecuted Call.
 */
package com.qualenex.student.net;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/** Retrofit definition of the student API. */
public interface ExamApi {
    @POST("api/auth/login")
    Call<ApiModels.LoginResponse> login(@Body ApiModels.LoginRequest body);

    @GET("api/exams")
    Call<ApiModels.ExamListResponse> fetchExams();

    @GET("api/results")
    Call<ApiModels.ResultListResponse> fetchResults();

    @POST("api/sync/attempts")
    Call<ApiModels.SyncResponse> syncAttempts(@Body ApiModels.SyncRequest body);
}
