/*
 * Opens a printer link through relay doors and wraps the secured stream in an NplClient.
 * openChannel retries openOnce while the printer reports busy. openOnce tries each door in turn
 * under a timeout that covers both the connect and the stream setup. It moves to the next door on
 * network or door failures and stops at once on a printer verdict or on cancellation. The
 * companion's volatile hooks and limits are read on every attempt, so they can be changed between
 * connects.
 */
package com.calvetor.np2900w.core

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

public class RemoteNplLink private constructor(
    private val t: RemoteTarget,
    override val client: NplClient,
    public val welcome: RemoteWire.Welcome
) : NplLink {

    override val route: String = "remote"

    override val keepWhileQueued: Boolean = true

    // Uses a second channel without the invite code, so the ticket is built from the device key.
    override suspend fun cancelOutOfBand(id: Long): Boolean {
        // Only the stream is used, and this channel's welcome is dropped.
        val stream = openChannel(t.copy(inviteCode = null)).first
        val cli = NplClient(NplConnection(stream.input, stream.output, stream))
        // use closes this side client, and so its connection and stream, whether cancel returns or
        // throws, and the result is cancel's Boolean.
        return cli.use { client ->
            client.hello("NP2900W-Android-cancel")
            client.auth()
            client.cancel(id)
        }
    }

    /**
     * Closes only the main client, because out-of-band channels close themselves.
     */
    override fun close() = client.close()

    public companion object {

        public suspend fun connect(t: RemoteTarget): RemoteNplLink {
            val (stream, welcome) = openChannel(t)
            val client = NplClient(NplConnection(stream.input, stream.output, stream))
            return RemoteNplLink(t, client, welcome)
        }

        internal suspend fun openChannel(t: RemoteTarget):
            Pair<RemoteStream, RemoteWire.Welcome> {
            // With busyTries 3 and busyWaitMs 1500, openOnce runs at most three times with 1.5 s
            // pauses, and the third busy error is rethrown.
            var tries = 1
            while (true) {
                try {
                    return openOnce(t)
                } catch (e: RemoteBusyException) {
                    if (tries >= busyTries) throw e
                    Log.info("remote: printer ${t.printerId} busy (every place in use) - again in ${busyWaitMs / 1000.0} s")
                    delay(busyWaitMs)
                    tries++
                }
            }
        }

        private suspend fun openOnce(t: RemoteTarget):
            Pair<RemoteStream, RemoteWire.Welcome> {
            val list = doors()
            // An invite code, when present, decides the ticket kind, and otherwise the device's
            // own public key does.
            val ticket = t.inviteCode
                ?.let { RemoteWire.ticketInvite(t.printerId, it) }
                ?: RemoteWire.ticketDevice(t.printerId, t.me.publicKey)

            var lastError: Throwable? = null
            for (door in RelayDoors.inOrder(list)) {
                val uri = RelayDoors.deviceUri(door, t.printerId, ticket)

                // Kept outside the timeout block so each catch can abort a half-open pipe, and it
                // stays null if the connector failed first.
                var pipe: WsPipe? = null
                try {
                    return withTimeout(doorTimeoutMs) {
                        pipe = connector(uri)
                        // runInterruptible lets the timeout interrupt the blocking open on an IO
                        // thread.
                        runInterruptible(Dispatchers.IO) {
                            RemoteStream.open(
                                pipe!!, t.printerId, t.printerKey, t.me,
                                t.kind, t.deviceName, t.inviteCode, doorTimeoutMs
                            )
                        }
                    }
                } catch (e: RemoteOfflineException) {
                    // Offline, refused and busy describe the printer, not the door, so no other
                    // door is tried.
                    runCatching { pipe?.abort() }
                    throw e
                } catch (e: RemoteRefusedException) {
                    runCatching { pipe?.abort() }
                    throw e
                } catch (e: RemoteBusyException) {
                    runCatching { pipe?.abort() }
                    throw e
                } catch (e: WsRefusedException) {
                    runCatching { pipe?.abort() }
                    // 429: every place on the printer is in use
                    if (e.status == 429) throw RemoteBusyException()
                    Log.info("remote: door ${door.url.host} - ${e.message}")
                    RelayDoors.failed()
                    lastError = e
                } catch (e: TimeoutCancellationException) {
                    runCatching { pipe?.abort() }
                    Log.info("remote: door ${door.url.host} - no answer in ${doorTimeoutMs / 1000.0} s")
                    RelayDoors.failed()
                    lastError = e
                } catch (e: CancellationException) {
                    runCatching { pipe?.abort() }
                    // Real cancellation is rethrown so the caller's coroutine still stops.
                    throw e
                } catch (e: IOException) {
                    runCatching { pipe?.abort() }
                    lastError = e
                    Log.info("remote: door ${door.url.host} - ${describe(e)}")
                    RelayDoors.failed()
                }
            }
            // Reached when every door failed or the list was empty, and in the empty case
            // lastError is null.
            throw RemoteUnreachableException(
                "The MTC server could not be reached - check the Internet connection",
                lastError
            )
        }

        // Unreachable errors add their cause's description recursively, for example "the relay
        // could not be reached (busy)".
        public fun describe(t: Throwable?): String = when (t) {
            null -> "no reason"
            is RemoteRefusedException -> "refused (${t.welcome.verdict})"
            is RemoteOfflineException -> "the printer is not on the relay"
            is RemoteBusyException -> "busy"
            is RemoteUnreachableException -> "the relay could not be reached" +
                (t.cause?.let { " (${describe(it)})" } ?: "")
            else -> "${t.javaClass.simpleName}: ${t.message}"
        }

        // Swappable hooks, volatile so a change from another thread is seen by the next attempt.
        @Volatile
        public var connector: suspend (String) -> WsPipe = { OkWsPipe.connect(it) }

        @Volatile
        public var doors: suspend () -> RelayDoors.DoorList = { RelayDoors.current() }

        @Volatile
        public var doorTimeoutMs: Long = 15_000

        @Volatile
        public var busyTries: Int = 3

        @Volatile
        public var busyWaitMs: Long = 1_500

    }
}
