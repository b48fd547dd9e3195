/*
 * Suspends to call enableAllSendQueues(false) on the given Client; null is skipped.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.Client

private suspend fun disablePreviousClientSendQueues(previousClient: Client?) { previousClient?.enableAllSendQueues(false) }
