package io.dallenia.commit.client

/** The first question of a DNS query datagram. */
data class DnsQuestion(val name: String, val type: Int, val klass: Int)
