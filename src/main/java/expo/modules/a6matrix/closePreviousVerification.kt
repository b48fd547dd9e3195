/*
 * Closes the given DeviceVerification when one is passed; null does nothing.
 */
package expo.modules.a6matrix

private fun closePreviousVerification(previous: DeviceVerification?) { previous?.close() }
