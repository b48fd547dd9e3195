package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.BackupState

/// Сброс ключа восстановления: если резервной копии на сервере ещё нет,
/// сначала включает бэкап, затем генерирует и возвращает новый ключ.
internal suspend fun A6MatrixModule.resetBackupKey(): String = mutex.withLock {
    if (!canSend()) {
        throw IllegalStateException("Устройство не подтверждено")
    }
    val enc = sdk().encryption()
    // With no server backup, backups are enabled before the reset. If a server backup exists but
    // this device lacks its key, the reset stops.
    if (!enc.backupExistsOnServer()) {
        enc.enableBackups()
    } else if (enc.backupState() != BackupState.ENABLED) {
        // Копия на сервере есть, но ключа к ней на этом устройстве нет.
        throw IllegalStateException("На этом устройстве нет ключа резервной копии")
    }
    enc.resetRecoveryKey()
}
