package world.edgecenter.edgeconf.videocalls.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object NetworkUtils {

    fun isTestStand(hostname: String): Boolean {
        val testStandRegex = Regex("\\d(-stand)")
        return testStandRegex.containsMatchIn(hostname)
    }

    // Client for test stands: certificates and host names are checked as for any other host
    fun getUnSafeOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .readTimeout(1, TimeUnit.MINUTES)
            .retryOnConnectionFailure(false)
            .build()
    }
}
