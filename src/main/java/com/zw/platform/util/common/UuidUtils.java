/*
 * Converts between UUIDs and their 16-byte big-endian form with the most significant long first,
 * so getBytesFromUUID and getUUIDFromBytes undo each other.
 */
package com.zw.platform.util.common;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * UUID与16字节行键部分之间的转换(高8字节在前，大端)
 */
public class UuidUtils {

    public static UUID getUUIDFromBytes(byte[] bytes) {
        // Reads the first 16 bytes; a shorter array throws BufferUnderflowException and bytes past
        // 16 are ignored.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public static byte[] getBytesFromUUID(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
            .putLong(uuid.getLeastSignificantBits()).array();
    }

    public static byte[] getBytesFromStr(String uuid) {
        // UUID.fromString throws IllegalArgumentException for text that is not in UUID form.
        return getBytesFromUUID(UUID.fromString(uuid));
    }
}
