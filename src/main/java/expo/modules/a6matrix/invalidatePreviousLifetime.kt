/*
 * Invalidates the given VerificationLifetime, which here is never null.
 */
package expo.modules.a6matrix

private fun invalidatePreviousLifetime(previous: VerificationLifetime): Unit = previous.invalidate()
