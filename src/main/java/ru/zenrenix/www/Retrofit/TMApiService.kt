/*
 * Declares the candidate-registration endpoints as Retrofit calls and hands out one proxy that
 * stands for all of them. Each method called on the proxy goes to current(), which returns a
 * Retrofit service built for the address now stored in the settings, and then invokes the same
 * method on it with the same arguments. current() rebuilds that service only when the stored
 * address differs from the one it was last built for. The built service and its address are
 * companion state shared by every proxy, and @Synchronized on current() keeps them a matching
 * pair.
 */
package ru.zenrenix.www.Retrofit

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Proxy
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

import ru.zenrenix.www.Preferences
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.AttributeReferralCode
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.CandidatePhotoViews
import ru.zenrenix.www.Storage.Candidate.CarColors
import ru.zenrenix.www.Storage.Candidate.Data
import ru.zenrenix.www.Storage.Candidate.NewCandidate

/**
 * REST API регистрации кандидатов в водители. Адрес сервера берётся из настройки
 * [Preferences.CANDIDATE_API_URL]; токен кандидата передаётся в заголовке Authorization.
 */
interface TMApiService {

    @GET("settings")
    fun getSettings(): Call<Data<Candidate.SettingsResponse>>

    @GET("car_colors")
    fun getColors(): Call<CarColors>

    @GET("attributes")
    fun getAttributes(): Call<Data<ArrayList<Attribute>>>

    @GET("photo_views")
    fun getPhotoViews(): Call<Data<ArrayList<Attribute>>>

    @POST("driver_candidates")
    fun createCandidate(@Body candidate: Data<NewCandidate>): Call<Data<NewCandidate>>

    @GET("driver_candidates/{id}")
    fun getCandidate(@Header("Authorization") token: String, @Path("id") id: String): Call<Data<NewCandidate>>

    @POST("photos")
    fun sendPhotoViews(@Header("Authorization") token: String, @Body photo: Data<CandidatePhotoViews>): Call<Data<CandidatePhotoViews>>

    @GET("referral_codes/{code}")
    fun checkReferralCode(@Path("code") code: String): Call<Data<AttributeReferralCode>>

    companion object {
        // The address the cached service was built for, compared with the setting on every call.
        private var baseUrl = ""
        private var service: TMApiService? = null

        /**
         * Each call goes to the address that the setting holds at that moment, so an address
         * edited in the settings applies at once; answers come on the main thread.
         */
        fun create(): TMApiService {
            // The handler ignores the proxy object and forwards only the method and its arguments;
            // args is null for methods without parameters, such as getSettings, so an empty array
            // is spread instead.
            return Proxy.newProxyInstance(TMApiService::class.java.classLoader, arrayOf(TMApiService::class.java)) { _, method, args ->
                method.invoke(current(), *(args ?: arrayOf()))
            } as TMApiService
        }

        @Synchronized
        private fun current(): TMApiService {
            val url = Preferences.getString(Preferences.CANDIDATE_API_URL, "")
            // The null check forces a build on the first call, whatever the address; after that an
            // unchanged address reuses the built instance.
            if (service == null || url != baseUrl) {
                // Callbacks of enqueued calls are posted to the main looper, so code in onResponse
                // and onFailure may touch views; execute() runs on the calling thread as usual.
                val mainThread = Handler(Looper.getMainLooper())
                service = Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor { mainThread.post(it) }
                    .build()
                    .create(TMApiService::class.java)
                // baseUrl is stored only after build() returns; if Retrofit throws on an invalid
                // address, the old pair stays and the next call tries again.
                baseUrl = url
            }
            return service!!
        }
    }
}
