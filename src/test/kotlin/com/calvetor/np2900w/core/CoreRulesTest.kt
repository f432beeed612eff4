package com.calvetor.np2900w.core

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Rules of core/ that the jobs rest on, through core's own code. */
class CoreRulesTest {

    @Test
    fun nplFrameReadsBackWhatWasWritten() {
        val bytes = NplWriter(NplSpec.HELLO).u8(7).u16(0xBEEF).u32(0xFEEDBEEFL).str("Ωmega").toByteArray()
        assertEquals('N'.code.toByte(), bytes[0])
        assertEquals(NplSpec.HELLO.toByte(), bytes[2])
        val len = (0 until 4).sumOf { (bytes[NplSpec.HEADER - 4 + it].toInt() and 0xff) shl (8 * it) }
        assertEquals(bytes.size - NplSpec.HEADER, len)
        val r = NplFrame(NplSpec.HELLO, bytes.copyOfRange(NplSpec.HEADER, bytes.size)).reader()
        assertEquals(7, r.u8())
        assertEquals(0xBEEF, r.u16())
        assertEquals(0xFEEDBEEFL, r.u32())
        assertEquals("Ωmega", r.str())
    }

    @Test
    fun pageRangeParsesAndRefuses() {
        assertEquals(listOf(0, 1, 2, 4, 7, 8, 9), PageRange.parse("1-3, 5, 8-", 10))
        assertEquals(listOf(0, 1, 2, 3), PageRange.parse("1-3,2-4", 10))
        assertEquals(listOf(0, 1, 2), PageRange.parse("1 - 3", 10))
        assertEquals((0 until 4).toList(), PageRange.parse("-", 4))
        assertNull(PageRange.parse("3-1", 10))
        assertNull(PageRange.parse("1-11", 10))
        assertNull(PageRange.parse("2,x", 10))
        assertNull(PageRange.parse(" , ", 10))
    }

    @Test
    fun manifestSignatureOnlyFromTheReleaseKey() {
        val seed = File("stubs/host/release-key.txt").readLines().first { !it.startsWith("#") }.trim()
        val key = Ed25519PrivateKeyParameters(seed.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), 0)
        val data = """{"version":"2.4.0"}""".toByteArray()
        val sig = Ed25519Signer().run { init(true, key); update(data, 0, data.size); generateSignature() }
        assertTrue(FwManifest.verifyDetached(data, sig))
        val forged = data.copyOf().also { it[2] = 'V'.code.toByte() }
        assertFalse(FwManifest.verifyDetached(forged, sig))
        assertFalse(FwManifest.verifyDetached(data, sig.copyOf(63)))
    }

    @Test
    fun remotePrinterKeptAndReadBack() {
        val p = RemotePrinter("abcdefgh234567ab", RemoteWire.b64Url(ByteArray(32) { it.toByte() }), "Office", "CA1E7F000002",
            until = 1_900_000_000, printerNow = 1_800_000_000, joinedAt = 5, lastVerdict = "Blocked", seenAt = 9)
        val back = RemotePrinter.fromJson(p.toJson())
        assertEquals(p, back)
        assertArrayEquals(ByteArray(32) { it.toByte() }, back!!.keyBytes)
        assertTrue(back.lost)
        assertNull(RemotePrinter.fromJson(p.copy(key = "short").toJson()))
        assertNull(RemotePrinter.fromJson(p.copy(id = "pr1").toJson()))
    }

    @Test
    fun noticesReadAndClear() {
        val c = NoticeCenter { "Printer $it" }
        val a = JobRecord("a", "a.pdf").apply { printerSerial = "sn1" }
        val b = JobRecord("b", "b.pdf").apply { printerSerial = "sn1" }
        c.onJobs(listOf(a, b))
        assertTrue("jobs there at the start raise none", c.all().isEmpty())
        a.state = JobState.Printed
        b.state = JobState.Failed
        c.onJobs(listOf(a, b))
        assertEquals(2, c.unseen())
        val failed = c.all().first { it.kind == NoticeKind.Failed }
        c.markRead(failed.id)
        assertEquals(1, c.unseen())
        c.clear()
        assertEquals("an open failure stays", listOf(failed.id), c.all().map { it.id })
        b.state = JobState.Queued
        c.onJobs(listOf(a, b))
        c.clear()
        assertTrue("a failure resolved by its retry clears", c.all().isEmpty())
    }
}
