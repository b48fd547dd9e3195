/*
 * Invalidates the given VerificationCommit; a null argument does nothing.
 */
package expo.modules.a6matrix

private fun invalidatePreviousGrant(previous: VerificationCommit?) { previous?.invalidate() }
