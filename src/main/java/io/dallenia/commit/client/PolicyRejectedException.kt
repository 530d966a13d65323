package io.dallenia.commit.client

/**
 * Thrown when a policy is rejected; [reason] carries the rejection reason.
 */
public class PolicyRejectedException(public val reason: String) : Exception(reason)
