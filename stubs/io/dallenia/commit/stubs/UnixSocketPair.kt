package io.dallenia.commit.stubs

import java.io.FileDescriptor
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files

/**
 * Part of the TUN stand-in: a connected AF_UNIX stream socket pair from the JDK alone, and the
 * raw descriptor of one end. fdOf needs --add-opens java.base/sun.nio.ch and java.base/java.io.
 */
object UnixSocketPair {
    fun open(): Pair<SocketChannel, SocketChannel> {
        val dir = Files.createTempDirectory("tun")
        val address = UnixDomainSocketAddress.of(dir.resolve("s"))
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
            server.bind(address)
            val client = SocketChannel.open(StandardProtocolFamily.UNIX)
            client.connect(address)
            val accepted = server.accept()
            Files.deleteIfExists(address.path)
            Files.deleteIfExists(dir)
            return accepted to client
        }
    }

    /**
     * A separate FileDescriptor with the same OS fd as [channel]: Robolectric's
     * ParcelFileDescriptor.close() clears the number in the object it holds without closing the
     * fd, so the channel must keep its own.
     */
    fun fdOf(channel: SocketChannel): FileDescriptor {
        val channelFd = channel.javaClass.getDeclaredField("fd").apply { isAccessible = true }
        val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
        val fd = number.getInt(channelFd.get(channel) as FileDescriptor)
        return FileDescriptor().also { number.setInt(it, fd) }
    }
}
