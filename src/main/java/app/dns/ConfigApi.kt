/*
 * Declares Retrofit calls for reading configuration: a gate config returned as raw text and a
 * project config parsed into ReportConfig, plus a generic POST.
 */
package app.dns

import android.app.content.data.ReportConfig
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ConfigApi {
    @GET("api/gate_conf")
    fun fetchGateConf(
        @Query("project") project: String,
        @Query("brd") brd: String,
        @Query("orientation") orientation: String
    ): Call<String>


    @GET("project_conf")
    fun fetchProjectConf(
        @Query("project") project: String
    ): Call<ReportConfig>

    @POST()
    fun postRequest(
        @Url url:String,
        @QueryMap query:Map<String,String>,
        @Body body:Map<String,@JvmSuppressWildcards Any>,
        @Header("X-Need-Log-Marker")needLogMarker:Boolean
    ):Call<Any>
}
