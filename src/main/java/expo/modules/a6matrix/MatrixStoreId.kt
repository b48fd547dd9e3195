package expo.modules.a6matrix

import java.security.MessageDigest

// Local store id for a user/device pair: hex SHA-256 of "userId:deviceId".
internal fun matrixStoreId(userId: String, deviceId: String): String {
    // Both parts must be non-blank and at most 512 chars; the 32-byte digest becomes 64 lowercase
    // hex chars.
    require(userId.isNotBlank() && userId.length <= 512 &&
        deviceId.isNotBlank() && deviceId.length <= 512) { "Недопустимая область локального хранилища" }
    return MessageDigest.getInstance("SHA-256")
        .digest("$userId:$deviceId".toByteArray())
        .joinToString("") { "%02x".format(it) }
}
