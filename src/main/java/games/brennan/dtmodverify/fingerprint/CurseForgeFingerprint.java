package games.brennan.dtmodverify.fingerprint;

import java.io.IOException;
import java.io.InputStream;

/**
 * The CurseForge fingerprint: 32-bit MurmurHash2, seed 1, over a file's bytes
 * with the whitespace bytes 9, 10, 13 and 32 left out.
 */
public final class CurseForgeFingerprint {
    private static final int M = 0x5bd1e995;
    private static final int SEED = 1;

    private CurseForgeFingerprint() {}

    /** True for the bytes the fingerprint strips. */
    public static boolean isWhitespace(int b) {
        return b == 9 || b == 10 || b == 13 || b == 32;
    }

    /**
     * The fingerprint of {@code in}, streamed; {@code normalizedLength} is the
     * number of non-whitespace bytes it holds. Unsigned, 0 to 2^32-1.
     */
    public static long hash(InputStream in, long normalizedLength) throws IOException {
        int h = SEED ^ (int) normalizedLength;
        int chunk = 0;
        int shift = 0;
        byte[] buf = new byte[1 << 16];
        int read;
        while ((read = in.read(buf)) >= 0) {
            for (int i = 0; i < read; i++) {
                int b = buf[i] & 0xff;
                if (isWhitespace(b)) {
                    continue;
                }
                chunk |= b << shift;
                shift += 8;
                if (shift == 32) {
                    int k = chunk * M;
                    k ^= k >>> 24;
                    k *= M;
                    h = h * M ^ k;
                    chunk = 0;
                    shift = 0;
                }
            }
        }
        if (shift > 0) {
            // The 1 to 3 trailing bytes, already placed little-endian in chunk.
            h = (h ^ chunk) * M;
        }
        h ^= h >>> 13;
        h *= M;
        h ^= h >>> 15;
        return h & 0xffffffffL;
    }
}
