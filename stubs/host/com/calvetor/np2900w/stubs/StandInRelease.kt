/*
 * STAND-IN for the vendor's release server (a server this machine lacks): plain HTTP on a loopback
 * address, serving the files it is given at their URL paths (the firmware manifests and images of
 * core/FwChannel's folders, the app manifest of core/AppManifest and its file, the relay door list
 * of core/RelayDoors). A `.sig` that is not given is made at serve time: the Ed25519 signature, with
 * the stand-in key of stubs/host/release-key.txt (public half FwManifest.PUBLIC_KEY), over the
 * exact bytes of the file it signs; raw 64 bytes, or 128 hex characters for the door list
 * (relay/). A `.sig` given as a file is served as it is. It is not the vendor's server.
 *
 * Start:  bash stubs/run release 127.0.0.80 <folder> [port]
 * The folder holds the files at their URL paths, e.g. np2900w/firmware/latest/manifest.json and
 * np2900w/firmware/v2.4.0/<file>. The app reaches it through RemoteNet's one setting, the system
 * property np2900w.vendorAt=127.0.0.80:80, which sends every vendor.example name here.
 */
package com.calvetor.np2900w.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class StandInRelease(val addr: String, val port: Int = 80, keyFile: File = File("stubs/host/release-key.txt")) : Closeable {
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val key = Ed25519PrivateKeyParameters(
        keyFile.readLines().last { it.isNotBlank() && !it.startsWith("#") }.trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray(), 0)
    private var server: HttpServer? = null

    /** Bytes a second a file is sent at (0: at once), so that a download can be caught under way. */
    @Volatile var rate = 0

    /** Serves [bytes] at [path] ("np2900w/firmware/latest/manifest.json") from now on. */
    fun put(path: String, bytes: ByteArray): StandInRelease { files[path.trimStart('/')] = bytes; return this }

    /** Serves every file under [dir] at its path below it. */
    fun putAll(dir: File): StandInRelease {
        dir.walkTopDown().filter { it.isFile }.forEach { put(it.relativeTo(dir).invariantSeparatorsPath, it.readBytes()) }
        return this
    }

    fun sign(data: ByteArray): ByteArray = Ed25519Signer().run { init(true, key); update(data, 0, data.size); generateSignature() }

    private fun body(path: String): ByteArray? = files[path] ?: path.removeSuffix(".sig").takeIf { it != path }
        ?.let { files[it] }?.let { sign(it) }?.let { s ->
            if (path.startsWith("relay/")) s.joinToString("") { "%02x".format(it) }.toByteArray() else s
        }

    fun start(): StandInRelease {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName(addr), port), 16)
        s.createContext("/") { ex ->
            ex.use {
                val b = body(ex.requestURI.path.trimStart('/'))
                if (b == null) { ex.sendResponseHeaders(404, -1); return@use }
                ex.sendResponseHeaders(200, b.size.toLong())
                ex.responseBody.use { out ->
                    val step = if (rate > 0) maxOf(1, rate / 10) else maxOf(1, b.size)
                    for (at in b.indices step step) {
                        out.write(b, at, minOf(step, b.size - at)); out.flush()
                        if (rate > 0) Thread.sleep(100)
                    }
                }
            }
        }
        s.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        s.start()
        server = s
        return this
    }

    override fun close() { server?.stop(0) }
}

/** `stubs/run release <address> <folder> [port]`: serves the folder until it is killed. */
fun main(args: Array<String>) {
    val addr = args.getOrElse(0) { "127.0.0.80" }
    val dir = File(args[1])
    val r = StandInRelease(addr, args.getOrNull(2)?.toInt() ?: 80).putAll(dir).start()
    println("stand-in release server on http://$addr:${r.port}/ serving ${dir.absolutePath}; point the app here with -Dnp2900w.vendorAt=$addr:${r.port}")
    CountDownLatch(1).await()
}
