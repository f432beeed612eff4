package com.calvetor.np2900w.app

import android.os.SystemClock

import com.calvetor.np2900w.core.CancelGate
import com.calvetor.np2900w.core.FwForce
import com.calvetor.np2900w.core.FwManifest
import com.calvetor.np2900w.core.FwPhase
import com.calvetor.np2900w.core.FwStep
import com.calvetor.np2900w.core.FwUiStore
import com.calvetor.np2900w.core.FwUpdater
import com.calvetor.np2900w.core.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One complete firmware update, download through to restart
 * watch. The file is downloaded and checked against the
 * manifest, intake is paused and the printer's own jobs get a
 * short while to clear, then the updater runs its steps. A
 * rollback or a refusal stops forcing this version; any failure
 * is turned into a reason and the notice goes up. A cancelation
 * through the gate is told apart from an ordinary error: it is
 * not a failure, and the offer goes back unchanged for another
 * try. Whatever happened, intake is resumed and the follow-up
 * is launched on the driver's scope.
 */
suspend fun CoroutineScope.runFirmwareUpdate(
    serial: String, manifest: FwManifest, gate: CancelGate,
) {
    var paused = false
    try {
        val image = try {
            withContext(Dispatchers.IO) { fetchBytes(manifest) }
        } catch (e: CancellationException) {
            // Cancelation is rethrown so that it reaches the outer handler, where the gate decides
            // between going back to the offer and failing; the catch below would otherwise report
            // it as a download error.
            throw e
        } catch (e: Exception) {
            Log.warn("firmware: download failed: ${e.message}")
            FwManager.fail(serial, "fw.err.download")
            return
        }
        FwManager.fileReady = manifest.version
        if (gate.complete()) {
            // A file that does not match the manifest fails as a
            // download error
            if (!manifest.matches(image)) {
                FwManager.fail(serial, "fw.err.download")
                return
            }
        } else {
            // Canceled while it was still downloading: the offer
            // goes back as it was and can be tried again
            Log.info("firmware: download canceled by the user")
            FwManager.store.backToOffer()
            return
        }
        // Intake stands down, then the printer's own jobs get up
        // to 30 checks 100 ms apart to clear
        Driver.pauseIntake(serial)
        // Set only once intake is actually paused, so the finally block resumes only what this run
        // paused.
        paused = true
        var waited = 0
        while (waited < 30 && FwManager.ownJobs(serial)) {
            delay(100)
            waited++
        }
        // Checked once more after the loop: jobs still present after the last wait, about three
        // seconds in all, fail the update.
        if (FwManager.ownJobs(serial)) {
            FwManager.fail(serial, "fw.err.ownjob")
            return
        }
        // Each step of the updater lands on the card as it starts
        FwManager.store.step(FwPhase.Checking, 0)
        val updater = FwUpdater(
            serial, manifest.version, image, { Driver.refresh() },
            probe = { FwManager.probe(serial) },
            nowMillis = { SystemClock.elapsedRealtime() },
        )
        // The when covers every step, so a new step must be mapped here before this compiles.
        val result = updater.run { step, seconds ->
            val phase = when (step) {
                FwStep.Checking -> FwPhase.Checking
                FwStep.Uploading -> FwPhase.Uploading
                FwStep.Verifying -> FwPhase.Verifying
                FwStep.Restarting -> FwPhase.Restarting
            }
            FwManager.store.step(phase, seconds)
        }
        if (result.ok) {
            // The record is what the printer reports back, or the
            // manifest's version when it reports nothing
            FwManager.store.done(result.arg.ifEmpty { manifest.version })
            Log.info("firmware: printer $serial updated to ${manifest.version}")
        } else {
            // A rollback is recorded per printer and stops forcing
            // this version, and so does a refusal; anything else
            // leaves the forcing as it was
            if (result.key == "fw.err.rollback") {
                FwManager.store.rolledBack(serial, manifest.version)
                val recorded = FwForce.mapOf(
                    Driver.settings.fwRolledBack
                )
                // The serial is stored uppercase, so case variants share one entry; a newer
                // rollback for the same printer replaces the older version in the map.
                Driver.settings.fwRolledBack =
                    FwForce.textOf(
                        recorded + (serial.uppercase() to manifest.version)
                    )
                FwManager.stopForcing(serial, manifest.version, "went back to the old firmware")
            } else if (FwForce.refused(result.key)) {
                FwManager.stopForcing(serial, manifest.version, "was refused by the printer (${result.key})")
            }
            // A failed refresh does not change the outcome
            runCatching { Driver.refresh() }
            Log.info("firmware: ${result.key} ${result.arg} ${result.detail}")
            // A timeout is shown without its argument
            FwManager.fail(
                serial, result.key,
                if (result.key == "fw.err.timeout") "" else result.arg,
                result.direct,
            )
        }
    } catch (e: CancellationException) {
        // Canceled through the gate: the offer goes back as it
        // was and can be tried again; any other cancelation
        // fails the update
        if (gate.canceled) {
            FwManager.store.backToOffer()
        } else {
            FwManager.fail(serial, "fw.err.canceled")
        }
    } catch (e: Exception) {
        // Anything else is reported for the phase it happened in
        val (key, ext) = FwUiStore.failure(FwManager.ui.value.phase, e)
        Log.error("firmware: update", e)
        FwManager.fail(serial, key, ext)
    } finally {
        if (paused) Driver.resumeIntake(serial)
        // Launched on the driver's scope rather than this one, so the follow-up is not tied to
        // this coroutine's cancelation and still runs after a canceled update.
        Driver.scope.launch(block = afterUpdate())
    }
}

/**
 * Follow-up launched after every update, whatever its result:
 * refreshes the notices of the firmware offers, releases the
 * printers held for the update and starts a pending recover.
 */
private fun afterUpdate(): suspend CoroutineScope.() -> Unit = afterUpdate@{
    fun notice(serial: String, msg: Int) {
        val item = Queues.inbox.items.firstOrNull {
            // Matched regardless of case, in line with the uppercase serials kept for rollbacks.
            it.serial.equals(serial, ignoreCase = true) &&
                it.offerKind == APN.Kind.FIRMWARE_OFFER
        }
        if (item != null) {
            Queues.inbox.edit(item.id) { n ->
                n.msgKey = msg
                n.msgArg = ""
            }
        }
    }
    Driver.firmware()?.inbox?.acts?.forEach { act ->
        notice(act.serial, act.label)
    }
    val held = Driver.held
    FwManager.store.held().forEach { printer ->
        held.setHeld(printer.serial, false)
        notice(printer.serial, printer.label)
    }
    // Without a pending recover, the follow-up ends once the notices are refreshed and the
    // printers released.
    val retry = FwManager.store.pendingRecover() ?: return@afterUpdate
    FwManager.store.step(retry, 0)
    Driver.scope.launch {
        Driver.recover(retry)
        // The offer goes back only after the recover has returned.
        FwManager.store.backToOffer()
    }
}
