// Stand-in for the native "simhash" library's ISimHashAlgorithm under Robolectric: a 64-bit
// SimHash. Each token is hashed with its hash function, each bit of the hash adds or takes the
// token's weight, and the result has a bit set where the sum is positive. Two hashes are equal
// when they differ in at most `threshold` bits.
package natives;

import com.ixlevan.simhash.ISimHashAlgorithm;
import com.ixlevan.simhash.ShHashType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@Implements(value = ISimHashAlgorithm.class, isInAndroidSdk = false)
public class ShadowISimHashAlgorithm {
    @Implementation
    protected static long toHash(ArrayList<String> tokens, ArrayList<Integer> weights, ArrayList<ShHashType> types) {
        int[] sums = new int[64];
        for (int i = 0; i < tokens.size(); i++) {
            long hash = hash(tokens.get(i).getBytes(StandardCharsets.UTF_8), types.get(i));
            int weight = weights.get(i);
            for (int bit = 0; bit < 64; bit++) {
                sums[bit] += ((hash >>> bit) & 1) != 0 ? weight : -weight;
            }
        }
        long result = 0;
        for (int bit = 0; bit < 64; bit++) {
            if (sums[bit] > 0) {
                result |= 1L << bit;
            }
        }
        return result;
    }

    @Implementation
    protected static long hammingDistance(long first, long second) {
        return Long.bitCount(first ^ second);
    }

    @Implementation
    protected static boolean isEqual(long first, long second, int threshold) {
        return hammingDistance(first, second) <= threshold;
    }

    /** The classic general-purpose string hashes, in 64 bits. */
    static long hash(byte[] s, ShHashType type) {
        long h;
        switch (type) {
            case HASH_TYPE_FNV:
                h = 0xcbf29ce484222325L;
                for (byte c : s) { h *= 0x100000001b3L; h ^= (c & 0xff); }
                return h;
            case HASH_TYPE_FNV1:
                h = 0xcbf29ce484222325L;
                for (byte c : s) { h ^= (c & 0xff); h *= 0x100000001b3L; }
                return h;
            case HASH_TYPE_RS: {
                long a = 63689, b = 378551;
                h = 0;
                for (byte c : s) { h = h * a + (c & 0xff); a *= b; }
                return h;
            }
            case HASH_TYPE_JS:
                h = 1315423911L;
                for (byte c : s) { h ^= ((h << 5) + (c & 0xff) + (h >>> 2)); }
                return h;
            case HASH_TYPE_ELF:
                h = 0;
                for (byte c : s) {
                    h = (h << 4) + (c & 0xff);
                    long x = h & 0xF000000000000000L;
                    if (x != 0) { h ^= (x >>> 56); }
                    h &= ~x;
                }
                return h;
            case HASH_TYPE_BKDR:
                h = 0;
                for (byte c : s) { h = h * 131 + (c & 0xff); }
                return h;
            case HASH_TYPE_SDBM:
                h = 0;
                for (byte c : s) { h = (c & 0xff) + (h << 6) + (h << 16) - h; }
                return h;
            case HASH_TYPE_DJB:
                h = 5381;
                for (byte c : s) { h = ((h << 5) + h) + (c & 0xff); }
                return h;
            case HASH_TYPE_DEK:
                h = s.length;
                for (byte c : s) { h = ((h << 5) ^ (h >>> 59)) ^ (c & 0xff); }
                return h;
            case HASH_TYPE_BP:
                h = 0;
                for (byte c : s) { h = (h << 7) ^ (c & 0xff); }
                return h;
            case HASH_TYPE_AP:
            default:
                h = 0xAAAAAAAAAAAAAAAAL;
                for (int i = 0; i < s.length; i++) {
                    int c = s[i] & 0xff;
                    h ^= (i & 1) == 0 ? ((h << 7) ^ c * (h >>> 3)) : (~((h << 11) + (c ^ (h >>> 5))));
                }
                return h;
        }
    }
}
