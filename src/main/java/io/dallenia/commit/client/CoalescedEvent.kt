package io.dallenia.commit.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Coalesced bucket of events, counted over the window from windowStart to windowEnd.
 */
@Serializable
data class CoalescedEvent(
  val type: String,
  val reason: String,
  val category: String? = null,
  @SerialName("policy_seq") val policySeq: Long? = null,
  @SerialName("window_start") val windowStart: String,
  @SerialName("window_end") val windowEnd: String,
  val count: Int,
)
