/*
 * Checks RecordingWave.validate against WAV byte arrays built by hand. Mono and stereo PCM files
 * pass, including one with an odd-sized chunk before data, while each malformed shape listed
 * throws RecordingWave.InvalidAudio. The wav builders write a little-endian RIFF header with the
 * fmt fields taken as given, so a test can make a single field inconsistent while everything else
 * stays valid.
 */
package ru.sytevio.operator;

import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class RecordingWaveTest {
    /** RIFF/WAVE with a 16-byte PCM fmt chunk (fields as given), then the extra chunk bytes, then data. */
    private static byte[] wav(int format, int channels, int rate, int bits, int align, int byteRate, int dataBytes, byte[] extra) {
        // 44 bytes of header: 12 for RIFF, size and WAVE, 24 for the fmt chunk and 8 for the data
        // chunk header.
        ByteBuffer b = ByteBuffer.allocate(44 + extra.length + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the extra chunk and the data.
        b.put("RIFF".getBytes()).putInt(36 + extra.length + dataBytes).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) format).putShort((short) channels)
                .putInt(rate).putInt(byteRate).putShort((short) align).putShort((short) bits);
        b.put(extra).put("data".getBytes()).putInt(dataBytes);
        return b.array();
    }

    private static byte[] wav(int channels, int rate, int bits, int dataBytes) {
        // Block align is bytes per frame and byte rate is the sample rate times that; mono 16-bit
        // at 8000 Hz gives 2 and 16000.
        int align = channels * bits / 8;
        return wav(1, channels, rate, bits, align, rate * align, dataBytes, new byte[0]);
    }

    private static void rejected(String shape, byte[] b) {
        try {
            RecordingWave.validate(b);
            fail(shape);
        } catch (RecordingWave.InvalidAudio expected) {
        }
    }

    @Test
    public void validFilesPass() throws Exception {
        RecordingWave.validate(wav(1, 8000, 16, 1600));
        RecordingWave.validate(wav(2, 48000, 8, 4));
        // An odd-sized chunk before data is followed by its pad byte.
        byte[] list = {'L', 'I', 'S', 'T', 3, 0, 0, 0, 'a', 'b', 'c', 0};
        // The LIST chunk declares 3 bytes and is followed by one pad byte, which the parser must
        // skip to reach the data chunk.
        RecordingWave.validate(wav(1, 1, 8000, 16, 2, 16000, 8, list));
    }

    @Test
    public void eachMalformedShapeIsRejected() {
        byte[] good = wav(1, 8000, 16, 8);
        rejected("null", null);
        // 43 bytes is one short of the smallest header.
        rejected("short", Arrays.copyOf(good, 43));
        byte[] notRiff = good.clone();
        notRiff[0] = 'X';
        rejected("not RIFF", notRiff);
        byte[] notWave = good.clone();
        notWave[8] = 'X';
        rejected("not WAVE", notWave);
        // Dropping the last byte makes the declared RIFF size run past the end of the file.
        rejected("RIFF size past the file", Arrays.copyOf(good, good.length - 1));
        byte[] dataPastEnd = good.clone();
        // Offset 40 is the low byte of the data size (12 + 24 + 4); a value of 10 claims more than
        // the 8 data bytes present.
        dataPastEnd[40] = 10;
        rejected("data chunk past RIFF end", dataPastEnd);
        rejected("not PCM", wav(3, 1, 8000, 16, 2, 16000, 8, new byte[0]));
        rejected("three channels", wav(3, 8000, 16, 12));
        rejected("24 bits", wav(1, 8000, 24, 6));
        rejected("rate too low", wav(1, 4000, 16, 8));
        rejected("rate too high", wav(1, 96000, 16, 8));
        rejected("block align", wav(1, 1, 8000, 16, 4, 32000, 8, new byte[0]));
        rejected("byte rate", wav(1, 1, 8000, 16, 2, 8000, 8, new byte[0]));
        rejected("no data", wav(1, 8000, 16, 0));
        // Seven bytes is not a whole number of 2-byte frames.
        rejected("partial frame", wav(1, 8000, 16, 7));
        // Bytes 12 to 35 are the whole fmt chunk, inserted again as the extra chunk.
        byte[] fmt2 = Arrays.copyOfRange(good, 12, 36);
        rejected("second fmt", wav(1, 1, 8000, 16, 2, 16000, 8, fmt2));
        rejected("second data", wav(1, 1, 8000, 16, 2, 16000, 8, new byte[] {'d', 'a', 't', 'a', 2, 0, 0, 0, 0, 0}));
        byte[] noFmt = good.clone();
        // Offset 12 holds the fmt chunk id, so changing it leaves no fmt chunk.
        noFmt[12] = 'X';
        rejected("no fmt", noFmt);
    }
}
