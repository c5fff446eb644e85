package world.edgecenter.edgeconf.videocalls.network

import android.annotation.SuppressLint

import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

object NetworkUtils {

    fun isTestStand(hostname: String): Boolean {
        val testStandRegex = Regex("\\d(-stand)")
        return testStandRegex.containsMatchIn(hostname)
    }

    // Client that skips hostname and certificate checks
    fun getUnSafeOkHttpClient(): OkHttpClient {
        val hostNameVerifier = HostnameVerifier { _, _ -> true }

        val trustManager = @SuppressLint("CustomX509TrustManager")
        object : X509TrustManager {

            @SuppressLint("TrustAllX509TrustManager")
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

            @SuppressLint("TrustAllX509TrustManager")
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return arrayOf()
            }
        }

        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)

        return OkHttpClient.Builder()
            .hostnameVerifier(hostNameVerifier)
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .readTimeout(1, TimeUnit.MINUTES)
            .retryOnConnectionFailure(false)
            .build()
    }
}
