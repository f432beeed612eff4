/*
 * STAND-IN for the host's network stack: on a phone, Network.openConnection opens an HTTP
 * connection bound to that network; Robolectric (the app's host here) has no such stack, so a
 * connection on a validated network is opened the plain JVM way. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.calvetor.np2900w.stubs

import android.net.Network
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowNetworkHttp : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
