/*
 * Checks the structure of an in-memory WAV file and throws InvalidAudio on any problem. u16 and
 * u32 read little-endian unsigned values, and tag compares four ASCII bytes. validate walks the
 * RIFF chunks, records the format and data chunks, and checks that they agree once the walk is
 * done.
 */
package ru.sytevio.operator;

import java.io.IOException;

/** Проверка структуры WAV-записи (PCM, 8/16 бит, 1–2 канала, 8–48 кГц). */
final class RecordingWave {
    static final class InvalidAudio extends IOException {}

    /**
     * Returns a long so that sizes of 2^31 or more stay positive. For example, bytes 2C 00 00 00
     * give 44.
     */
    private static long u32(byte[] b, int o) {
        return (b[o] & 255L) | ((b[o + 1] & 255L) << 8)
                | ((b[o + 2] & 255L) << 16) | ((b[o + 3] & 255L) << 24);
    }

    private static int u16(byte[] b, int o) {
        return (b[o] & 255) | ((b[o + 1] & 255) << 8);
    }

    private static boolean tag(byte[] b, int o, String s) {
        for (int i = 0; i < 4; i++) if ((b[o + i] & 255) != s.charAt(i)) return false;
        return true;
    }

    static void validate(byte[] b) throws InvalidAudio {
        // Forty-four bytes is the smallest header holding RIFF, fmt and data headers. Files over
        // 20 MiB are rejected.
        if (b == null || b.length < 44 || b.length > 20 * 1024 * 1024
                || !tag(b, 0, "RIFF") || !tag(b, 8, "WAVE")) throw new InvalidAudio();
        // The RIFF size counts bytes after the first eight. Any array bytes beyond riffEnd are
        // ignored.
        long riffEnd = 8L + u32(b, 4);
        if (riffEnd < 44 || riffEnd > b.length) throw new InvalidAudio();
        boolean fmt = false;
        boolean data = false;
        int channels = 0;
        int bits = 0;
        long rate = 0;
        long blockAlign = 0;
        long dataBytes = 0;
        long at = 12;
        while (at + 8 <= riffEnd) {
            int o = (int) at;
            long size = u32(b, o + 4);
            long body = at + 8;
            // Every chunk body must fit inside riffEnd, which keeps later reads within the array.
            if (body + size > riffEnd) throw new InvalidAudio();
            if (tag(b, o, "fmt ")) {
                // A format code of 1 means PCM. A second fmt chunk is rejected.
                if (fmt || size < 16 || u16(b, o + 8) != 1) throw new InvalidAudio();
                channels = u16(b, o + 10);
                bits = u16(b, o + 22);
                rate = u32(b, o + 12);
                blockAlign = u16(b, o + 20);
                // The block size must equal channels times bytes per sample, e.g. 2 × 16/8 = 4.
                // The byte rate must equal rate × blockAlign, e.g. 44100 × 4 = 176400.
                if (channels < 1 || channels > 2 || (bits != 8 && bits != 16)
                        || rate < 8000 || rate > 48000
                        || blockAlign != (long) channels * bits / 8
                        || u32(b, o + 16) != rate * blockAlign) throw new InvalidAudio();
                fmt = true;
            } else if (tag(b, o, "data")) {
                if (data) throw new InvalidAudio();
                dataBytes = size;
                data = true;
            }
            // Чанки нечётного размера дополняются байтом выравнивания
            at = body + size + (size & 1L);
        }
        // The walk must end exactly at riffEnd. The data chunk must be non-empty and hold whole
        // frames. The !fmt check comes first, so blockAlign is never zero when the modulo runs.
        if (at != riffEnd || !fmt || !data || dataBytes == 0 || dataBytes % blockAlign != 0) {
            throw new InvalidAudio();
        }
    }
}
