/*
 * STAND-IN for the vendor's relay (a server this machine lacks), written from the app's own side
 * of it: the WebSocket door `…/device/<printer id>?t=<ticket>` that core/RelayDoors and OkWsPipe
 * dial, the `/health` answer that core/RemoteHealth reads, and the printer's end of the encrypted
 * channel as core/RemoteStream, RemoteWire and Noise spell it (Noise IK responder, hello frame,
 * welcome with its verdict and expiry, relay close codes). It is not the vendor's relay: it plays
 * the relay and the printer's link to it in one, and hands the NPL stream of an admitted device to
 * the stand-in printer whose id the door names (StandInPrinter.serve), so that the same stand-in
 * printer answers on the LAN and through the relay. Plain WebSocket (RFC 6455) over a ServerSocket.
 *
 * Start:  bash stubs/run relay 127.0.0.70 [port [printer address …]]
 * It listens on that address and port (8443 when none), with the stand-in printers given (started
 * here, remote office on). The app reaches it through RemoteNet's one setting: with
 * np2900w.vendorAt=127.0.0.70:80 and the stand-in release server there serving relay/doors.json
 * {"product":"NP2900W-RELAY","v":1,"doors":[{"url":"wss://relay.vendor.example:8443/v1","prio":1}]},
 * the signed door list leads here; with np2900w.vendorAt=127.0.0.70:8443 alone, the built-in door
 * wss://relay.vendor.example/v1 does.
 */
package com.calvetor.np2900w.stubs

import com.calvetor.np2900w.core.Noise
import com.calvetor.np2900w.core.RemoteIdentity
import com.calvetor.np2900w.core.RemoteVerdict
import com.calvetor.np2900w.core.RemoteWire
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

class StandInRelay(val addr: String, val port: Int = 8443) : Closeable {
    private val printers = ConcurrentHashMap<String, StandInPrinter>()
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val random = SecureRandom()
    private var server: ServerSocket? = null

    /** The printer is on the relay from now on: doors naming its id reach it. */
    fun attach(p: StandInPrinter): StandInRelay { printers[p.printerId] = p; return this }

    fun start(): StandInRelay {
        val s = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName(addr), port)) }
        server = s
        thread(isDaemon = true, name = "relay-$addr") {
            while (true) {
                val c = try { s.accept() } catch (_: Exception) { break }
                sockets += c
                thread(isDaemon = true) { c.use { runCatching { answer(it) } }; sockets -= c }
            }
        }
        return this
    }

    override fun close() {
        runCatching { server?.close() }
        sockets.forEach { runCatching { it.close() } }
    }

    private fun answer(s: Socket) {
        val input = BufferedInputStream(s.getInputStream())
        val out = s.getOutputStream()
        val request = line(input) ?: return
        val headers = HashMap<String, String>()
        while (true) {
            val h = line(input)
            if (h.isNullOrEmpty()) break
            headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
        }
        val target = request.split(' ').getOrElse(1) { "" }
        val path = target.substringBefore('?')
        val key = headers["sec-websocket-key"]
        if (path.endsWith("/health")) return http(out, "200 OK", """{"ok":true,"colo":"LO","paused":false}""")
        if (!path.contains("/device/") || key == null) return http(out, "404 Not Found", "not found")
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + WS_GUID).toByteArray()))
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
        out.flush()
        val ws = Ws(DataInputStream(input), out)
        val printer = printers[path.substringAfterLast('/')] ?: return ws.close(RemoteWire.CLOSE_OFFLINE)
        val ticket = target.substringAfter("?t=", "").substringBefore('&').let { RemoteWire.fromB64Url(it) }
        if (ticket?.size != 16) return ws.close(RemoteWire.CLOSE_BAD)
        channel(ws, printer, ticket)
    }

    /** The printer's end: the IK handshake, the hello, the printer's verdict, then its NPL session. */
    private fun channel(ws: Ws, printer: StandInPrinter, ticket: ByteArray) {
        val id = printer.printerId
        val msg1 = ws.next() ?: return
        val hs = Noise.Handshake(false, RemoteWire.prologue(id), printer.privateKey, null)
        val hello = hs.read1(msg1) ?: return ws.close(RemoteWire.CLOSE_DENIED)
        val device = hs.remoteStatic!!
        // The hello: ver ‖ kind ‖ name_len ‖ name ‖ has_code ‖ [code].
        val nameLen = hello[2].toInt() and 0xff
        val name = String(hello, 3, nameLen, Charsets.UTF_8)
        val code = if (hello[3 + nameLen].toInt() == 1) hello.copyOfRange(4 + nameLen, 4 + nameLen + 16) else null
        // The ticket in the door names the device key, or the invite it comes with.
        if (!ticket.contentEquals(RemoteWire.ticketDevice(id, device)) &&
            (code == null || !ticket.contentEquals(RemoteWire.ticketInvite(id, code)))) return ws.close(RemoteWire.CLOSE_DENIED)
        val fp = RemoteIdentity.fingerprintOf(device)
        val (verdict, until) = printer.admit(fp, hello[1].toInt() and 0xff, name, code)
        val printerName = printer.name.toByteArray().let { it.copyOf(minOf(it.size, RemoteWire.NAME_BYTES)) }
        val welcome = ByteArrayOutputStream().apply {
            write(verdict.code); u32(until); u32(System.currentTimeMillis() / 1000)
            write(printerName.size); write(printerName)
            write(printer.serial.length); write(printer.serial.toByteArray())
        }.toByteArray()
        val (msg2, transport) = hs.write2(ByteArray(32).also(random::nextBytes), welcome)
        ws.send(msg2)
        if (verdict != RemoteVerdict.Ok && verdict != RemoteVerdict.Joined) return ws.close(1000)
        val plain = object : InputStream() {
            private var pending = ByteArray(0)
            private var at = 0
            override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                while (at >= pending.size) {
                    pending = transport.rx.open(ws.next() ?: return -1) ?: return -1
                    at = 0
                }
                val n = minOf(len, pending.size - at)
                System.arraycopy(pending, at, b, off, n)
                at += n
                return n
            }
        }
        val sealed = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) = synchronized(this) {
                var i = off
                while (i < off + len) {
                    val n = minOf(Noise.MAX_PLAIN, off + len - i)
                    ws.send(transport.tx.seal(b, i, n))
                    i += n
                }
            }
            override fun close() = ws.close(1000)
        }
        printer.serve(plain, sealed, fp)
        ws.close(1000)
    }

    private fun ByteArrayOutputStream.u32(v: Long) { for (i in 0 until 4) write(((v ushr (8 * i)) and 0xff).toInt()) }

    private fun http(out: OutputStream, status: String, body: String) {
        val b = body.toByteArray()
        out.write(("HTTP/1.1 $status\r\nContent-Type: application/json\r\nContent-Length: ${b.size}\r\n" +
            "Connection: close\r\n\r\n").toByteArray() + b)
        out.flush()
    }

    private fun line(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    /** One WebSocket, server side: binary messages in and out, pings answered, close codes sent. */
    private class Ws(private val input: DataInputStream, private val out: OutputStream) {
        @Volatile private var closed = false

        /** The next binary message; null once the socket closed. */
        fun next(): ByteArray? {
            val message = ByteArrayOutputStream()
            while (true) {
                val b0 = try { input.readUnsignedByte() } catch (_: Exception) { return null }
                val b1 = input.readUnsignedByte()
                var len = (b1 and 0x7f).toLong()
                if (len == 126L) len = input.readUnsignedShort().toLong() else if (len == 127L) len = input.readLong()
                val mask = if (b1 and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
                val p = ByteArray(len.toInt()).also { input.readFully(it) }
                if (mask != null) for (i in p.indices) p[i] = (p[i].toInt() xor mask[i and 3].toInt()).toByte()
                when (b0 and 0x0f) {
                    0x8 -> { close(1000); return null }
                    0x9 -> frame(0xA, p)
                    0x0, 0x2 -> {
                        message.write(p)
                        // A message larger than a Noise message is not carried.
                        if (message.size() > Noise.MAX_MESSAGE) { close(RemoteWire.CLOSE_TOO_BIG); return null }
                        if (b0 and 0x80 != 0) return message.toByteArray()
                    }
                }
            }
        }

        fun send(b: ByteArray) = frame(0x2, b)

        fun close(code: Int) {
            if (closed) return
            runCatching { frame(0x8, byteArrayOf((code shr 8).toByte(), code.toByte())) }
            closed = true
            runCatching { out.close() }
        }

        private fun frame(op: Int, p: ByteArray) = synchronized(this) {
            if (closed) throw java.io.IOException("the socket is closed")
            val head = ByteArrayOutputStream()
            head.write(0x80 or op)
            when {
                p.size < 126 -> head.write(p.size)
                p.size < 65536 -> { head.write(126); head.write(p.size shr 8); head.write(p.size and 0xff) }
                else -> { head.write(127); for (i in 7 downTo 0) head.write(((p.size.toLong() ushr (8 * i)) and 0xff).toInt()) }
            }
            out.write(head.toByteArray() + p)
            out.flush()
        }
    }

    companion object {
        private const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    }
}

/** `stubs/run relay <address> [port [printer address …]]`: runs the relay, and the stand-in printers on it, until killed. */
fun main(args: Array<String>) {
    val addr = args.getOrElse(0) { "127.0.0.70" }
    val relay = StandInRelay(addr, args.getOrNull(1)?.toInt() ?: 8443)
    args.drop(2).forEach { a ->
        val p = StandInPrinter(a, File(System.getProperty("java.io.tmpdir") + "/np2900w-printer-$a")).start()
        p.rmOn = true
        relay.attach(p)
        println("stand-in printer ${p.serial} on $a, printer id ${p.printerId}; pages go to ${p.outDir.absolutePath}")
    }
    relay.start()
    println("stand-in relay on $addr:${relay.port}: ws://$addr:${relay.port}/v1/device/<printer id>?t=<ticket> and /v1/health; " +
        "the door wss://relay.vendor.example:${relay.port}/v1 (with -Dnp2900w.vendorAt=$addr:<release server port>)")
    CountDownLatch(1).await()
}
