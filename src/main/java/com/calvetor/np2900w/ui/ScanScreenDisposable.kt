/*
 * Releases a scan screen's camera resources when its Compose effect leaves: dispose sets the
 * shared done flag, unbinds the camera provider when one is held, and shuts the executor down.
 */
package com.calvetor.np2900w.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class ScanScreenDisposable(
    val done: AtomicBoolean,
    val scope: DisposableEffectScope,
    val exec: ExecutorService,
    val provider: Ref.ObjectRef<ProcessCameraProvider?>,
) : DisposableEffectResult {
    /**
     * runCatching keeps a failing unbindAll from skipping the executor shutdown; a null provider
     * is simply passed over.
     */
    override fun dispose() { done.set(true); runCatching { provider.element?.unbindAll() }; exec.shutdown() }
}
