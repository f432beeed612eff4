/*
 * STAND-IN for the host's reading of an APK's signers: on a phone, getPackageArchiveInfo with
 * GET_SIGNING_CERTIFICATES verifies the file's signature and gives its signer certificates;
 * Robolectric (the app's host here) gives null for every APK then (its StrictJarFile has no native
 * side, v2 digests fail on JDK 17, and its SigningInfo keeps no signers). The package is parsed by
 * Robolectric as before; the v1 (JAR) signature is verified by the JDK, and only certificates
 * that sign every entry are the signers. Registered in src/test/resources/robolectric.properties.
 */
package com.calvetor.np2900w.stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowPackageArchive : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? {
        val certs = PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(path, flags and certs.inv()) ?: return null
        if (flags and certs == 0) return info
        val signers = try {
            JarFile(path, true).use { jar ->
                jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { e ->
                    // Reading an entry to its end verifies it; a changed one throws.
                    jar.getInputStream(e).use { it.readBytes() }
                    e.codeSigners.orEmpty().map { it.signerCertPath.certificates[0].encoded.toList() }.toSet()
                }.reduceOrNull { a, b -> a intersect b }.orEmpty()
            }
        } catch (e: SecurityException) { return null }
        if (signers.isEmpty()) return null
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers.map { Signature(it.toByteArray()) }.toTypedArray()) }
        return info
    }
}
