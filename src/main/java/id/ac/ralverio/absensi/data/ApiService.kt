/*
 * Declares the backend endpoints as suspend calls, and each response is decoded into an
 * ApiEnvelope whose payload type depends on the endpoint. Paths are resolved against the base URL
 * set in ApiClient. ApiClient also adds the auth header, so no method here takes a token. Several
 * paths are declared twice, once as a GET that reads and once as a POST that writes.
 */
package id.ac.ralverio.absensi.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiService {
    @POST("login.php")
    suspend fun login(@Body request: LoginRequest): ApiEnvelope<LoginData>

    @POST("logout.php")
    suspend fun logout(): ApiEnvelope<Unit>

    @GET("profile.php")
    suspend fun profile(): ApiEnvelope<ProfileEnvelope>

    @POST("profile.php")
    suspend fun updateProfile(@Body request: ProfileUpdateRequest): ApiEnvelope<Unit>

    /**
     * The body is sent as a free-form JSON object, and this interface does not fix its keys.
     */
    @POST("profile-password.php")
    suspend fun updatePassword(@Body request: Map<String, String>): ApiEnvelope<Unit>

    @Multipart
    @POST("profile-photo.php")
    suspend fun updatePhoto(@Part photo: MultipartBody.Part): ApiEnvelope<Map<String, String>>

    @GET("home.php")
    suspend fun home(): ApiEnvelope<HomeData>

    @POST("location-check.php")
    suspend fun locationCheck(@Body request: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<LocationCheckData>

    /**
     * Null photo, shift or reason parts are left out of the multipart body.
     */
    @Multipart
    @POST("attendance.php")
    suspend fun attendance(
        @Part photo: MultipartBody.Part?,
        @Part("type") type: RequestBody,
        @Part("lat") lat: RequestBody,
        @Part("lon") lon: RequestBody,
        @Part("accuracy") accuracy: RequestBody,
        @Part("shift") shift: RequestBody? = null,
        @Part("reason") reason: RequestBody? = null,
    ): ApiEnvelope<SimpleActionData>

    @POST("break.php")
    suspend fun breakAction(@Body request: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<SimpleActionData>

    @GET("history.php")
    suspend fun history(): ApiEnvelope<HistoryData>

    @GET("leave.php")
    suspend fun leaveList(): ApiEnvelope<LeaveListData>

    /**
     * The payload is a plain map of string keys to integers rather than a dedicated model.
     */
    @POST("leave.php")
    suspend fun leaveCreate(@Body request: LeaveRequest): ApiEnvelope<Map<String, Int>>

    @POST("permission.php")
    suspend fun permissionAction(@Body request: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<SimpleActionData>

    @POST("overtime.php")
    suspend fun overtime(@Body request: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<SimpleActionData>

    /**
     * This GET reads swap data, and shiftSwapAction posts to the same path to act on it.
     */
    @GET("shift-swap.php")
    suspend fun shiftSwap(): ApiEnvelope<ShiftSwapData>

    @POST("shift-swap.php")
    suspend fun shiftSwapAction(@Body request: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<Unit>

    @POST("human-error.php")
    suspend fun humanError(@Body request: Map<String, String>): ApiEnvelope<Unit>
}
