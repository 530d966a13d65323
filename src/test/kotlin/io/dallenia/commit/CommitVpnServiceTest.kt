package io.dallenia.commit

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import io.dallenia.commit.client.BlockRule
import io.dallenia.commit.client.Blocklist
import io.dallenia.commit.client.EffectivePolicy
import io.dallenia.commit.client.FilterRules
import io.dallenia.commit.client.FilterRulesStore
import io.dallenia.commit.client.Packets
import io.dallenia.commit.client.PendingEventsStore
import io.dallenia.commit.client.RuleSet
import io.dallenia.commit.client.Tcp
import io.dallenia.commit.client.TcpSegment
import io.dallenia.commit.client.UdpDatagram
import io.dallenia.commit.client.clientHello
import io.dallenia.commit.stubs.Resolver
import io.dallenia.commit.stubs.ShadowProtectingVpnService
import io.dallenia.commit.stubs.ShadowVpnBuilder
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.time.Instant
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowProtectingVpnService::class])
class CommitVpnServiceTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Source address of every packet the tests send from the app side; resolverAddress below is
     * the destination of dnsQuery packets.
     */
    private val appAddress = byteArrayOf(10, 7, 0, 2)
    private val resolverAddress = byteArrayOf(10, 7, 0, 1)
    /**
     * Destination for TCP and UDP, so relayed flows reach the servers the tests open on this
     * machine.
     */
    private val loopback = byteArrayOf(127, 0, 0, 1)
    private lateinit var resolver: Resolver
    private lateinit var service: ServiceController<CommitVpnService>
    private var running = false
    private lateinit var tunnel: Tunnel

    @Before
    fun start() {
        resolver = Resolver(mapOf("allowed.example" to "192.0.2.7"), InetSocketAddress("127.0.0.1", 53))
        // The network's resolver is 0.0.0.0, this machine, where the resolver stand-in answers.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setLinkProperties(
            connectivity.activeNetwork,
            LinkProperties().apply { setDnsServers(listOf(InetAddress.getByName("0.0.0.0"))) },
        )
        // Stores live in the temporary folder, so each test starts with fresh rule and event
        // files.
        RulesHolder.attach(FilterRulesStore(File(folder.root, "rules.json")), PendingEventsStore(File(folder.root, "pending.json")))
        val policy = EffectivePolicy(
            Json.parseToJsonElement("""{"policy_seq": 1, "categories": ["gambling"], "blocklist_version": 1}""").jsonObject,
            offlineReleased = false,
        )
        val gambling = Blocklist(
            "gambling", 1,
            listOf(BlockRule("domain_suffix", "casino.example"), BlockRule("android_package", "com.example.slots")),
        )
        // The rules are in place before the service starts or any packet is sent.
        RulesHolder.publish(FilterRules(policy, RuleSet(policy, listOf(gambling)), emptyList(), Instant.now()))

        CommitVpnService.start(app)
        // Built from the intent start issued, then its start command is run, as the system would.
        service = Robolectric.buildService(CommitVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // Tells stop whether the service still needs destroying; the app-watcher test destroys it
        // itself.
        running = true
        // The other end of the service's tunnel, as ShadowVpnBuilder hands it out.
        tunnel = Tunnel(ShadowVpnBuilder.peer!!)
    }

    @After
    fun stop() {
        if (running) service.destroy()
        ShadowVpnBuilder.clear()
        resolver.close()
    }

    @Test
    fun dnsAnswersBlockedNamesWithNxdomainAndForwardsTheRest() {
        // Rcode 3 is NXDOMAIN; the blocked lookup adds one pending event.
        assertEquals(3, rcode(ask(dnsQuery(1, "www.casino.example"))))
        assertEquals(1, RulesHolder.status().pendingEvents)
        // This name is not in the blocklist, yet the service also answers it with NXDOMAIN.
        assertEquals(3, rcode(ask(dnsQuery(2, "use-application-dns.net"))))

        val answer = ask(dnsQuery(3, "allowed.example"))
        assertEquals(0, rcode(answer))
        assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 7), answer.copyOfRange(answer.size - 4, answer.size))
    }

    @Test
    fun tcpResetsBlockedNamesAndDnsOverTlsAndRelaysTheRest() {
        // A SYN to port 443 with seq 1000 is answered by the service itself with a SYN-ACK.
        var synAck = exchange(segment(40_001, 443, 1000, 0, TcpSegment.SYN))
        assertTrue(synAck.syn && synAck.ack)
        // Seq 1001, since the SYN took one number, carrying a TLS ClientHello that names a blocked
        // host; the reset answers that payload.
        val hello = segment(40_001, 443, 1001, synAck.sequence + 1, TcpSegment.ACK or TcpSegment.PSH, clientHello("www.casino.example"))
        assertTrue(exchange(hello).rst)
        assertEquals(1, RulesHolder.status().pendingEvents)
        // A SYN to port 853 is reset at once, before any payload.
        assertTrue(exchange(segment(40_002, 853, 2000, 0, TcpSegment.SYN)).rst)

        ServerSocket(0, 1, InetAddress.getByAddress(loopback)).use { server ->
            val port = server.localPort
            // Answers "pong" to "ping" and echoes anything else, then waits for the app's FIN
            // before closing.
            val served = thread {
                server.accept().use { socket ->
                    val request = socket.getInputStream().readNBytes(4)
                    socket.getOutputStream().write(if (request.decodeToString() == "ping") "pong".toByteArray() else request)
                    socket.getInputStream().read() // the app's FIN
                }
            }
            synAck = exchange(segment(40_003, port, 3000, 0, TcpSegment.SYN))
            val serverSeq = synAck.sequence + 1
            // 3001 plus the four bytes of "ping" gives the acknowledgement 3005.
            val ack = exchange(segment(40_003, port, 3001, serverSeq, TcpSegment.ACK or TcpSegment.PSH, "ping".toByteArray()))
            assertEquals(3005L, ack.acknowledgement)
            // The server's reply comes as its own segment, checked for a valid checksum.
            val pong = tunnel.read()!!
            assertTrue(Tcp.verifyChecksum(pong))
            assertEquals("pong", Tcp.parse(pong)!!.payload.decodeToString())

            // The FIN acknowledges serverSeq plus four, covering "pong", and the service answers
            // with its own FIN.
            exchange(segment(40_003, port, 3005, serverSeq + 4, TcpSegment.FIN or TcpSegment.ACK))
            assertTrue(Tcp.parse(tunnel.read()!!)!!.fin)
            served.join()
        }

        // The server closes first; the app's FIN then ends the flow, so a later segment is reset.
        ServerSocket(0, 1, InetAddress.getByAddress(loopback)).use { server ->
            val port = server.localPort
            val served = thread {
                // Reads the ping, writes "bye!" and closes its socket first.
                server.accept().use { it.getInputStream().readNBytes(4); it.getOutputStream().write("bye!".toByteArray()) }
            }
            val serverSeq = exchange(segment(40_006, port, 5000, 0, TcpSegment.SYN)).sequence + 1
            exchange(segment(40_006, port, 5001, serverSeq, TcpSegment.ACK or TcpSegment.PSH, "ping".toByteArray()))
            // Joining makes sure the server has closed before the tunnel is read.
            served.join()
            assertEquals("bye!", Tcp.parse(tunnel.read()!!)!!.payload.decodeToString())
            assertTrue(Tcp.parse(tunnel.read()!!)!!.fin)
            // serverSeq plus five covers "bye!" and the server's FIN; the app's FIN has seq 5005,
            // after its four bytes.
            exchange(segment(40_006, port, 5005, serverSeq + 5, TcpSegment.FIN or TcpSegment.ACK))
            // An ACK after the flow has ended; a missing reply fails the check instead of
            // throwing.
            tunnel.write(segment(40_006, port, 5006, serverSeq + 5, TcpSegment.ACK))
            assertTrue(tunnel.read()?.let { Tcp.parse(it)!!.rst } ?: false)
        }
    }

    @Test
    fun udpIsRelayedExceptToPort443() {
        // A listener on 443 that echoes, so a relayed datagram to 443 would come back.
        DatagramSocket(InetSocketAddress("127.0.0.1", 443)).use { quic ->
            DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { echo ->
                for (socket in listOf(quic, echo)) thread(isDaemon = true) {
                    val packet = DatagramPacket(ByteArray(512), 512)
                    runCatching { while (true) socket.receive(packet).also { socket.send(packet) } }
                }
                tunnel.write(udp(40_004, loopback, 443, "quic"))
                // Gives the 443 datagram time to be answered if it had been relayed.
                Thread.sleep(300)
                // The echo port's reply comes back as a packet from that port.
                val reply = Packets.parseUdp(ask(udp(40_005, loopback, echo.localPort, "hello"), payloadOnly = false))!!
                assertEquals(echo.localPort, reply.sourcePort)
                assertEquals("hello", reply.payload.decodeToString())
                // Nothing more arrives within 500 ms, so the datagram to 443 brought no reply.
                assertNull(tunnel.read(500))
            }
        }
    }

    @Test
    fun theAppWatcherCoversABlockedAppUntilDestroyed() {
        // The monitor is on while the service is up.
        assertTrue(AppLaunchMonitor.active)
        launch("com.example.slots")
        // The cover is a home-screen intent started from the application.
        val home = waitFor(5_000) { shadowOf(app).nextStartedActivity }!!
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        // Reported right after the cover.
        assertEquals(1, waitFor(1_000) { RulesHolder.status().pendingEvents.takeIf { it > 0 } })

        // Destroying the service stops the monitor, so a second launch starts nothing.
        service.destroy()
        running = false
        assertFalse(AppLaunchMonitor.active)
        launch("com.example.slots")
        assertNull(waitFor(2_000) { shadowOf(app).nextStartedActivity })
    }

    private fun launch(packageName: String) {
        // An ACTIVITY_RESUMED usage event stamped now, as if the package had come to the
        // foreground.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
            ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(packageName)
                .setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED)
                .build(),
        )
    }

    /**
     * Polls until the deadline and returns null on timeout; unlike AppStartTest's waitFor, it does
     * not idle the main looper.
     */
    private fun <T> waitFor(millis: Long, probe: () -> T?): T? {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            probe()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /** A UDP packet from the app at [sourcePort] to [destination]:[port]. */
    private fun udp(sourcePort: Int, destination: ByteArray, port: Int, payload: String): ByteArray =
        // A reply to a datagram that came from the destination is a datagram going to it.
        Packets.buildUdpReply(UdpDatagram(4, destination, appAddress, port, sourcePort, ByteArray(0)), payload.toByteArray())

    private fun dnsQuery(id: Int, name: String): ByteArray {
        // Each label is prefixed by its length, so allowed.example becomes 7, allowed, 7, example.
        val labels = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }
        // The 12-byte DNS header carries the id in its second byte, keeping only its low byte, and
        // a question count of one.
        val header = byteArrayOf(0, id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0)
        // A zero root label ends the name, followed by type A and class IN.
        val query = header + labels.toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        // A UDP packet from the app's port 50000 plus id to resolverAddress port 53.
        return Packets.buildUdpReply(UdpDatagram(4, resolverAddress, appAddress, 53, 50_000 + id, ByteArray(0)), query)
    }

    /**
     * The low four bits of the fourth byte, the DNS response code.
     */
    private fun rcode(dns: ByteArray) = dns[3].toInt() and 0x0F

    /** Writes [packet] and reads the answer; the UDP payload unless [payloadOnly] is false. */
    private fun ask(packet: ByteArray, payloadOnly: Boolean = true): ByteArray {
        tunnel.write(packet)
        val answer = tunnel.read()!!
        return if (payloadOnly) Packets.parseUdp(answer)!!.payload else answer
    }

    /**
     * An IPv4 segment from the app to loopback with a 65535 window.
     */
    private fun segment(sourcePort: Int, port: Int, seq: Long, ack: Long, flags: Int, payload: ByteArray = ByteArray(0)) =
        Tcp.build(TcpSegment(4, appAddress, loopback, sourcePort, port, seq, ack, flags, 65535, payload))

    /**
     * Takes the first reply; any further packet stays held for a later read.
     */
    private fun exchange(packet: ByteArray): TcpSegment {
        tunnel.write(packet)
        return Tcp.parse(tunnel.read()!!)!!
    }

    /** The network's end of the tunnel: whole packets in, packets out split by the IPv4 length. */
    private class Tunnel(private val channel: SocketChannel) {
        private val selector = Selector.open()
        /**
         * Bytes read from the channel but not yet returned as a packet.
         */
        private var held = ByteArray(0)

        init {
            channel.configureBlocking(false)
            // Non-blocking with a selector, so read can wait with a deadline.
            channel.register(selector, SelectionKey.OP_READ)
        }

        fun write(packet: ByteArray) {
            val buffer = ByteBuffer.wrap(packet)
            // A non-blocking write may take only part of the buffer, so it loops.
            while (buffer.hasRemaining()) channel.write(buffer)
        }

        fun read(millis: Long = 5_000): ByteArray? {
            val deadline = System.currentTimeMillis() + millis
            while (true) {
                // The IPv4 total length sits big-endian in bytes 2 and 3; with fewer than four
                // bytes held, MAX_VALUE forces another read. With 60 bytes held and a length of
                // 40, the first 40 are returned and 20 are kept.
                val length = if (held.size >= 4) ((held[2].toInt() and 0xFF) shl 8) or (held[3].toInt() and 0xFF) else Int.MAX_VALUE
                if (held.size >= length) {
                    return held.copyOf(length).also { held = held.copyOfRange(length, held.size) }
                }
                val left = deadline - System.currentTimeMillis()
                // Past the deadline, null means no packet arrived.
                if (left <= 0) return null
                selector.select(left)
                // Cleared so the next select waits for new data.
                selector.selectedKeys().clear()
                val buffer = ByteBuffer.allocate(65_536)
                // End of stream also gives null.
                if (channel.read(buffer) < 0) return null
                held += buffer.array().copyOf(buffer.position())
            }
        }
    }
}
