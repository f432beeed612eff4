package com.calvetor.np2900w.core

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The app's one way out to the Internet, HTTP(S) and WebSockets, over OkHttp.
 *
 * [vendorAt] points the vendor's host names at this machine, for the stand-in servers; left
 * empty, every address is the code's own.
 */
object RemoteNet {
    /** The vendor's domain; itself and every name under it follow [vendorAt]. */
    const val VENDOR_DOMAIN = "vendor.example"

    @Volatile var userAgent: String = "NP2900W-Android"

    /**
     * "host:port" that the vendor's host names are sent to instead, over plain HTTP; empty (the
     * default) leaves them alone. A URL with its own port keeps that port. Read at start from
     * the system property `np2900w.vendorAt`.
     */
    @Volatile var vendorAt: String = System.getProperty("np2900w.vendorAt") ?: ""

    /** The request's URL as it goes out: a vendor name is pointed at [vendorAt] when set. */
    internal fun pointed(url: HttpUrl): HttpUrl {
        val at = vendorAt
        if (at.isEmpty()) return url
        if (url.host != VENDOR_DOMAIN && !url.host.endsWith(".$VENDOR_DOMAIN")) return url
        val host = at.substringBeforeLast(':')
        val port = at.substringAfterLast(':', "80").toInt()
        // An explicit port (a relay door on its own port, say) stays; the scheme's default goes.
        val keep = url.port != HttpUrl.defaultPort(url.scheme)
        return url.newBuilder().scheme("http").host(host).port(if (keep) url.port else port).build()
    }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request()
            chain.proceed(req.newBuilder().url(pointed(req.url)).build())
        }
        .build()

    /** The client for WebSockets: no read timeout, pings keep the socket alive. */
    val ws: OkHttpClient = http.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /** Run [req]; the caller closes the response. Cancelling the coroutine cancels the call. */
    suspend fun call(req: Request): Response = suspendCancellableCoroutine { cont ->
        val call = http.newCall(req)
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) = cont.resume(response) { response.close() }
            override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
        })
    }

    /**
     * The body of [url], at most [cap] bytes; [progress] gets the bytes read so far. A 404 throws
     * [FileNotFoundException], any other status but 200 an [IOException].
     */
    suspend fun get(url: String, cap: Long = Long.MAX_VALUE, progress: ((Long) -> Unit)? = null): ByteArray {
        val req = Request.Builder().url(url).header("User-Agent", userAgent).build()
        return call(req).use { resp ->
            if (resp.code == 404) throw FileNotFoundException("HTTP 404 for $url")
            if (resp.code != 200) throw IOException("HTTP ${resp.code} for $url")
            withContext(Dispatchers.IO) {
                val input = resp.body?.byteStream() ?: throw IOException("no body for $url")
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16384)
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // A body of exactly cap bytes is taken; one byte more throws.
                    if (total > cap) throw IOException("answer larger than $cap bytes")
                    out.write(buf, 0, n)
                    progress?.invoke(total)
                }
                out.toByteArray()
            }
        }
    }
}
