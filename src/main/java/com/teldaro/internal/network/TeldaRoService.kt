/*
 * Declares the backoffice calls for Retrofit as suspend functions in two families. Immediate calls
 * fill environment and visitor from TeldaRoNetwork. Delayed-Authentication calls, used by the
 * delayed workers, take Authorization, visitor and environment as arguments. The No-Authentication
 * marker sits only on the config call and the anonymous visitor call.
 */
package com.teldaro.internal.network

import com.teldaro.internal.network.requests.Attribute
import com.teldaro.internal.network.requests.DelayedEvents
import com.teldaro.internal.network.requests.DelayedSurveyHistory
import com.teldaro.internal.network.requests.Event
import com.teldaro.internal.network.requests.RecordError
import com.teldaro.internal.network.requests.SurveyAnswer
import com.teldaro.internal.network.requests.SurveyHistory
import com.teldaro.internal.network.requests.User
import com.teldaro.internal.network.responses.Authorization
import com.teldaro.internal.network.responses.Config
import com.teldaro.internal.network.responses.Survey
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Default arguments are evaluated on every call, so each request reads the current TeldaRoNetwork
 * values; a null environment becomes an empty path segment.
 */
interface TeldaRoService {
    /**
     * Marked No-Authentication, so it needs no visitor yet; with a null environment the path
     * becomes /1/environments//config.
     */
    @GET("/1/environments/{environment}/config")
    @Headers("No-Authentication: true")
    suspend fun getConfig(
        @Path("environment") environment: String = TeldaRoNetwork.environment ?: ""
    ): Config

    /**
     * Same endpoint as getUser; the only difference is the No-Authentication header.
     */
    @POST("/1/environments/{environment}/visitors")
    @Headers("No-Authentication: true")
    suspend fun getUserAnonymous(
            @Body user: User,
            @Path("environment") environment: String = TeldaRoNetwork.environment ?: ""
    ): Authorization

    /**
     * The visitor is created or found from the User body alone; unlike updateUser, nothing in the
     * path names a visitor.
     */
    @POST("/1/environments/{environment}/visitors")
    suspend fun getUser(
            @Body user: User,
            @Path("environment") environment: String = TeldaRoNetwork.environment ?: ""
    ): Authorization

    /**
     * Both path values are filled when the call is made. Environment "e1" and userId "v1" give a
     * PUT to /1/environments/e1/visitors/v1.
     */
    @PUT("/1/environments/{environment}/visitors/{visitor}")
    suspend fun updateUser(
            @Body user: User,
            @Path("environment") environment: String = TeldaRoNetwork.environment ?: "",
            @Path("visitor") visitor: String = TeldaRoNetwork.userId
    ): Authorization

    /**
     * This path lacks the leading slash, so Retrofit resolves it against the base URL's path
     * instead of the host root. Because environment comes first with a default, callers name the
     * other arguments to use it: getSurvey(surveyId = "12", vid = 3) adds ?surveyid=12&vid=3.
     */
    @GET("1/environments/{environment}/questions")
    suspend fun getSurvey(
        @Path("environment") environment: String = TeldaRoNetwork.environment ?: "",
        @Query("surveyid") surveyId: String,
        @Query("vid") vid: Int
    ): Survey

    /**
     * Response<Unit> returns non-2xx statuses instead of throwing, so callers must check the
     * status themselves.
     */
    @PUT("/1/visitors/{visitor}/attributes/{key}")
    suspend fun updateVisitorAttribute(
            @Path("key") key: String,
            @Body attribute: Attribute,
            @Path("visitor") visitor: String = TeldaRoNetwork.userId
    ): Response<Unit>

    /**
     * Returns the body type directly, so a non-2xx status surfaces as an exception rather than a
     * Response.
     */
    @POST("/1/visitors/{visitor}/events")
    suspend fun sendEvent(
            @Body event: Event,
            @Path("visitor") visitor: String = TeldaRoNetwork.userId
    ): Survey

    /**
     * Delayed variants take the Authorization header and visitor explicitly, so a queued request
     * is sent with the values it was built with, not whatever TeldaRoNetwork holds when it runs.
     */
    @POST("/1/visitors/{visitor}/events/batch")
    @Headers("Delayed-Authentication: true")
    suspend fun sendDelayedEvents(
            @Body event: DelayedEvents,
            @Header("Authorization") authentication: String,
            @Path("visitor") visitor: String
    ): Survey

    /**
     * Same v2 endpoint as submitDelayedSurveyAnswer, which passes environment and visitor
     * explicitly instead of reading defaults.
     */
    @POST("/2/environments/{environment}/visitors/{visitor}/responses/submit")
    suspend fun sendSurveyAnswer(
            @Body surveyAnswer: SurveyAnswer,
            @Path("environment") environment: String = TeldaRoNetwork.environment ?: "",
            @Path("visitor") visitor: String = TeldaRoNetwork.userId
    ): Response<Unit>

    /**
     * The survey id fills the path as a number, and visitor defaults to TeldaRoNetwork.userId. A
     * Response<Unit> comes back whatever the status.
     */
    @POST("/1/visitors/{visitor}/surveys/{survey}/history")
    suspend fun sendSurveyHistory(
            @Path("survey") survey: Int,
            @Body surveyHistory: SurveyHistory,
            @Path("visitor") visitor: String = TeldaRoNetwork.userId
    ): Response<Unit>

    /**
     * Carries no visitor or environment, only the stored Authorization and the x-ul-error header
     * string, which the scheduler passes as its argument.
     */
    @POST("/1/errors")
    @Headers("Delayed-Authentication: true")
    suspend fun recordDelayedError(
            @Body delayedError: RecordError,
            @Header("Authorization") authentication: String,
            @Header("x-ul-error") errorHeader: String
    ): Response<Unit>

    /**
     * Visitor comes before environment here, and DelayedSurveyAnswerWorker passes them in that
     * order. Both are String, so swapped arguments would still compile.
     */
    @POST("/2/environments/{environment}/visitors/{visitor}/responses/submit")
    @Headers("Delayed-Authentication: true")
    suspend fun submitDelayedSurveyAnswer(
            @Body event: SurveyAnswer,
            @Header("Authorization") authentication: String,
            @Path("visitor") visitor: String,
            @Path("environment") environment: String
    ): Response<Unit>

    /**
     * Like sendSurveyHistory, but with a DelayedSurveyHistory body and explicit credentials; the
     * survey id arrives from the worker as a parsed integer.
     */
    @POST("/1/visitors/{visitor}/surveys/{survey}/history")
    @Headers("Delayed-Authentication: true")
    suspend fun sendDelayedSurveyHistory(
            @Path("survey") survey: Int,
            @Body delayedSurveyHistory: DelayedSurveyHistory,
            @Header("Authorization") authentication: String,
            @Path("visitor") visitor: String
    ): Response<Unit>

    /**
     * The attribute key is a path segment taken from the worker's argument; the visitor is the one
     * stored when the work was queued.
     */
    @PUT("/1/visitors/{visitor}/attributes/{key}")
    @Headers("Delayed-Authentication: true")
    suspend fun updateDelayedVisitorAttribute(
            @Path("key") key: String,
            @Body attribute: Attribute,
            @Header("Authorization") authentication: String,
            @Path("visitor") visitor: String
    ): Response<Unit>
}
