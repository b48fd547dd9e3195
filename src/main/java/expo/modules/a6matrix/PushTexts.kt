/*
 * Fixed Russian-language strings for push notifications, kept as compile-time constants so every
 * caller shares one wording.
 */
package expo.modules.a6matrix

// Texts used in push notifications.
internal object PushTexts {
    const val NEW_MESSAGE = "Новое сообщение"
    const val YOU = "Вы"
    const val INVITE = "Приглашение в чат"
    const val PHOTO = "Фото"
    const val VIDEO = "Видео"
    const val VOICE = "Голосовое сообщение"
    const val AUDIO = "Аудио"
    const val FILE = "Файл"
    const val CHANNEL = "Сообщения"
    const val APP = "А6 Мессенджер"
    const val SENDER = "Пользователь"
}
