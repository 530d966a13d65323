/*
 * Serializable rule pairing a type, encoded under the key "rule_type", with a value.
 */
package io.dallenia.commit.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlockRule(@SerialName("rule_type") val ruleType: String, val value: String)
