/*
 * Readers take a shared lock and writers take an exclusive one, so a read can overlap other reads
 * but not a write. The file lock works between processes; within one JVM, an overlapping lock
 * throws OverlappingFileLockException instead of waiting. A shared lock needs a channel opened for
 * reading and an exclusive lock needs one opened for writing, which is how each channel is opened.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Reads and writes a file while holding a lock on the file itself.
 */
public class LockUtil {

    /**
     * Returns the file's content read under a shared lock, or null when the file is missing.
     */
    public static String lockAndReadFileAsString(String path) throws IOException {
        if (!new File(path).exists()) return null;
        try (FileChannel channel = FileChannel.open(Paths.get(path), StandardOpenOption.READ);
             FileLock lock = channel.lock(0, Long.MAX_VALUE, true)) {
            // The buffer is sized once from the file's length under the lock, and the loop repeats
            // because a single read may return fewer bytes.
            ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
            while (buffer.hasRemaining() && channel.read(buffer) != -1) {
            }
            // Decodes only the bytes actually read, as UTF-8.
            return new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Replaces the file's content under an exclusive lock.
     */
    public static void lockAndWriteFile(String content, String path) throws IOException {
        try (FileChannel channel = FileChannel.open(Paths.get(path), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.lock()) {
            // The file is opened without truncation, so it is emptied only after the lock is held;
            // truncating on open would clear it while another holder is still reading.
            channel.truncate(0);
            ByteBuffer buffer = ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8));
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        }
    }
}
