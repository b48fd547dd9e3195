package expo.modules.a6matrix

/**
 * Подтверждаемое закрытие native-ресурса. Если `close` падает, а `destroyed`
 * подтверждает уничтожение (или сам падает), ошибка запоминается, и все
 * последующие вызовы `run` падают без повторного `close`.
 */
internal class ConfirmableClose(
  private val destroyed: () -> Boolean,
  private val close: () -> Unit,
) {
  private var unconfirmedFailure: Throwable? = null

  internal fun run() {
    unconfirmedFailure?.let {
      throw IllegalStateException("Завершение native ресурса не подтверждено. Перезапустите приложение", it)
    }
    try {
      close()
    } catch (closeFailure: Throwable) {
      val isDestroyed = try { destroyed() } catch (queryFailure: Throwable) {
        // addSuppressed rejects self-suppression, hence the identity check. A failing query counts
        // as destroyed.
        if (queryFailure !== closeFailure) closeFailure.addSuppressed(queryFailure)
        true
      }
      // When not destroyed, nothing is recorded, so the next run retries close.
      if (isDestroyed) unconfirmedFailure = closeFailure
      throw closeFailure
    }
  }
}
