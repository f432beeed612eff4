package com.calvetor.np2900w.core

import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** SHA-256 of [b] as lowercase hex, used to check a firmware file's integrity against an
 *  expected digest. This is an integrity check, not an authenticity guarantee. */
fun sha256Hex(b: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(b)
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

/** What [FwUpdate.run] takes from the app. */
class FwUpdateParams(
    /** Whether this app is printing to the printer itself. */
    val own: () -> Boolean,
    /** The printer's board by its serial, wherever it answers now. */
    val probe: suspend (String) -> BoardInfo?,
    /** The image, downloaded and checked against the manifest; it reports its percentage. */
    val loadFile: ((Int) -> Unit) -> ByteArray,
    /** Whether the user cancelled the download. */
    val cancelled: () -> Boolean,
    /** Each phase of the update as it starts, with its percentage. */
    val phase: (FwPhase, Int) -> Unit,
)

/**
 * One firmware update of the printer at [host]: download the image, then [FwUpdater] sends it
 * over NPL and watches the printer come back on the new version.
 */
object FwUpdate {
    suspend fun run(host: String, manifest: FwManifest, p: FwUpdateParams): FwResult {
        val file = try {
            withContext(Dispatchers.IO) { p.loadFile { pct -> p.phase(FwPhase.Downloading, pct) } }
        } catch (e: CancellationException) {
            // The user's cancel ends the download as a result; any other cancel goes on up.
            if (p.cancelled()) return FwResult(false, "fw.err.canceled")
            throw e
        } catch (e: Exception) {
            return FwResult(false, "fw.err.download", detail = e.message ?: "")
        }
        if (p.own()) return FwResult(false, "fw.err.ownjob")
        // The serial the updater checks the printer's HELLO against, and probes by afterwards.
        val serial = BoardProbe.probe(host, 2000)?.serial
            ?: return FwResult(false, "fw.err.unreachable", detail = "no answer from $host")
        val updater = FwUpdater(serial, manifest.version, file, { TcpNplLink.connect(host) }, { p.probe(serial) })
        return updater.run { step, pct ->
            p.phase(when (step) {
                FwStep.Checking -> FwPhase.Checking
                FwStep.Uploading -> FwPhase.Uploading
                FwStep.Verifying -> FwPhase.Verifying
                FwStep.Restarting -> FwPhase.Restarting
            }, pct)
        }
    }
}
