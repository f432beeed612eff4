package com.calvetor.np2900w.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.BuildConfig
import com.calvetor.np2900w.MainActivity
import com.calvetor.np2900w.core.AppManifest
import com.calvetor.np2900w.core.RemoteNet
import com.calvetor.np2900w.core.UpdateGate
import com.calvetor.np2900w.core.sha256Hex
import com.calvetor.np2900w.stubs.AppHost.Companion.waitForText
import com.calvetor.np2900w.stubs.AppHost.Companion.waitUntil
import com.calvetor.np2900w.stubs.StandInRelease
import com.calvetor.np2900w.ui.L10n
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app's self-update against the stand-in release server: its check, the gate, and a file the
 * verification refuses. AppUpdater lives once per JVM: the check and gate run first (names in order).
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppUpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val next = BuildConfig.VERSION_CODE + 1L

    @Test
    fun a_newerReleaseBlocksWhileOnlineAndIdle() {
        StandInRelease("127.0.0.85").start().use { server ->
            publish(server, "9.0.0", next, "Faster scans".toByteArray())
            open {
                // The check after the start finds the release: the gate blocks and names it.
                waitForText(rule, L10n.f("update.required.text", "9.0.0", BuildConfig.VERSION_NAME), 30_000)
                waitForText(rule, "Faster scans")
                assertEquals(UpdateGate.Block, AppUpdater.ui.value.gate)
                // Offline the rules let the user through (Wait), and the About tab offers the version.
                online(false)
                waitUntil(rule) { AppUpdater.ui.value.gate == UpdateGate.Wait }
                rule.onAllNodesWithText(L10n.t("nav.about"))[0].performClick()
                waitForText(rule, L10n.f("about.upd.pending", "9.0.0"))
                online(true)
                waitForText(rule, L10n.t("update.required.now"))
                // A manifest for this very version offers nothing.
                publish(server, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong(), "same".toByteArray())
                runBlocking { AppUpdater.check() }
                assertEquals(UpdateGate.None, AppUpdater.ui.value.gate)
            }
        }
    }

    @Test
    fun b_aFileThatIsNotTheReleaseIsRefusedAndGivenUpOn() {
        StandInRelease("127.0.0.85").start().use { server ->
            publish(server, "9.0.1", next + 1, "app".toByteArray())
            // The file served is not the one the manifest names: its size, not its SHA-256.
            server.put("np2900w/android/v9.0.1/np2900w-9.0.1.apk", "apq".toByteArray())
            open {
                runBlocking { AppUpdater.check() }
                val refused = "app update: v9.0.1: the download is not the release (size or SHA-256 differ)"
                for ((n, button) in listOf("update.required.now", "update.required.retry", "update.required.retry").withIndex()) {
                    waitForText(rule, L10n.t(button))
                    rule.onAllNodesWithText(L10n.t(button))[0].performClick()
                    waitUntil(rule) { Driver.logFile.readText().split(refused).size - 1 == n + 1 }
                }
                // The third failed try gives up: the gate lets the user through, About tells it.
                waitUntil(rule) { AppUpdater.ui.value.gate == UpdateGate.GaveUp }
                rule.onAllNodesWithText(L10n.t("nav.about"))[0].performClick()
                waitForText(rule, L10n.f("about.upd.failed", "9.0.1"))
            }
        }
    }

    @Test
    fun c_anApkSignedByAnotherKeyIsRefused() {
        // This app at the release's version, signed (JAR) by a key made here, not the pinned one.
        val dir = kotlin.io.path.createTempDirectory().toFile()
        File(dir, "AndroidManifest.xml").writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"${ctx.packageName}\"/>")
        for (cmd in listOf("aapt package -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk --version-code ${next + 2} -F a.apk",
                "keytool -genkeypair -keystore k.p12 -storepass another -alias a -keyalg EC -dname CN=Another",
                "jarsigner -keystore k.p12 -storepass another a.apk a"))
            assertEquals(cmd, 0, ProcessBuilder(cmd.split(" ")).directory(dir).inheritIO().start().waitFor())
        StandInRelease("127.0.0.85").start().use { server ->
            publish(server, "9.0.2", next + 2, File(dir, "a.apk").readBytes())
            open {
                runBlocking { AppUpdater.check() }
                // b_'s failure is still shown, so the gate offers Try again.
                waitForText(rule, L10n.t("update.required.retry"))
                rule.onAllNodesWithText(L10n.t("update.required.retry"))[0].performClick()
                waitUntil(rule) { "app update: v9.0.2: the download is not signed by ExampleCo" in Driver.logFile.readText() }
            }
        }
    }

    /** Publishes [version] ([code]) of the app with [apk] as its file; the manifest is signed as served. */
    private fun publish(server: StandInRelease, version: String, code: Long, apk: ByteArray) {
        val file = "np2900w-$version.apk"
        server.put("np2900w/android/v$version/$file", apk)
        server.put("np2900w/android/latest/android_manifest.json", ("{\"product\":\"NP2900W-ANDROID\",\"version\":\"$version\"," +
            "\"versionCode\":$code,\"file\":\"$file\",\"sha256\":\"${sha256Hex(apk)}\",\"size\":${apk.size}," +
            "\"cert_sha256\":\"${AppManifest.CERT_SHA256}\",\"notes\":\"Faster scans\"}").toByteArray())
    }

    /** The app from its start, online, the vendor's names pointed at the stand-in server. */
    private fun open(body: () -> Unit) {
        RemoteNet.vendorAt = "127.0.0.85:80"
        // The app's Driver lives once per JVM, on its first context.
        Driver.init(ctx)
        online(true)
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java)).use { body() }
    }

    /** The phone's network: validated Internet, or none. */
    private fun online(on: Boolean) {
        val cm = Driver.ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).run {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }


}
