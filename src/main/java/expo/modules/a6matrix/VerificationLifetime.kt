package expo.modules.a6matrix

/**
 * Current until [invalidate]; once invalidated it never becomes current again.
 */
class VerificationLifetime {
  @Volatile private var current = true

  fun isCurrent(): Boolean = current

  fun invalidate() {
    current = false
  }
}
