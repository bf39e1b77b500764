/*
 * Holds a set of non-negative field ids as BigInteger bits, bit n meaning id n, and converts it to
 * and from id lists and Base64 text. Ids are packed into BigInteger's big-endian two's-complement
 * bytes, so fromBase64 reverses toBase64. Encoding gives an empty string for null, for bits of -1
 * (ALL_SET) or for the NEGATIVE_TWO instance.
 */
package app.columnids;

import android.util.Base64;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import common.BaseUtils;
import utils.Base64Codec;

public class FieldBitSet {
    public static final BigInteger NEGATIVE_ONE = BigInteger.valueOf(-1);

    public static final FieldBitSet EMPTY = new FieldBitSet(BigInteger.ZERO);
    public static final FieldBitSet NEGATIVE_TWO = new FieldBitSet(BigInteger.valueOf(-2));
    public static final FieldBitSet ALL_SET = new FieldBitSet(NEGATIVE_ONE);

    public final BigInteger bits;

    public FieldBitSet(BigInteger bits) {
        this.bits = bits;
    }

    public static FieldBitSet fromIds(Collection<Integer> ids) {
        int maxId = -1;
        for (Integer id : ids) {
            if (id > maxId) maxId = id;
        }
        // Empty input, or input holding only negative ids, yields the shared EMPTY.
        if (maxId < 0) return EMPTY;
        int m = maxId % 8;
        int n = maxId / 8;
        // The array is big-endian, its last byte holding ids 0 to 7. When maxId % 8 > 0, one extra
        // leading zero byte keeps the sign bit clear: maxId 7 gives len 2 and bytes {0, 0x80},
        // read as 128 rather than -128. For maxId 8, len is 2 and the top byte holds only bit 0.
        int len = (m > 0 ? n + 1 : n) + 1;
        byte[] bytes = new byte[len];

        for (Integer id : ids) {
            if (id < 0) continue;
            int i = id / 8;
            int j = id % 8;

            int k = len - 1 - i;
            bytes[k] = (byte) ( (1 << j) | bytes[k] );
        }

        return new FieldBitSet(new BigInteger(bytes));
    }

    public static FieldBitSet fromFieldSet(FlagSet fieldSet) {
        return fromIds(fieldSet.getItems());
    }

    public static FieldBitSet fromBase64(String base64) {
        if (BaseUtils.isEmpty(base64)) return null;

        byte[] decoded = Base64.decode(base64, Base64.NO_WRAP);
        return new FieldBitSet(new BigInteger(decoded));
    }

    public static List<Integer> toIds(FieldBitSet fieldSet) {
        List<Integer> fieldIds = new ArrayList<>();

        byte[] bytes = fieldSet.toBytes();
        // Walks from the last byte, so ids come out ascending: 256 gives bytes {1, 0} and the list
        // [8]. A negative set yields only the bits of its bytes, so ALL_SET gives 0 to 7.
        for (int i = bytes.length - 1; i > -1; i--) {
            for (byte j = 0; j < 8; j++) {
                if (((bytes[i]>>j) & 1) == 1) {
                    fieldIds.add(((bytes.length - i - 1) * 8) + j);
                }
            }
        }
        return fieldIds;
    }

    /**
     * NEGATIVE_TWO is matched by identity only, while any set whose bits equal -1 is refused.
     */
    public static boolean isValid(FieldBitSet fieldSet) {
        return fieldSet != null && fieldSet != ALL_SET && !NEGATIVE_ONE.equals(fieldSet.bits) && fieldSet != NEGATIVE_TWO;
    }

    public static String toBase64(FieldBitSet fieldSet) {
        return encode(fieldSet, true);
    }

    public static String encode(FieldBitSet fieldSet, boolean ignore) {
        if (!isValid(fieldSet)) return "";
        byte[] bytes = fieldSet.toBytes();
        byte[] encoded = ignore ? Base64.encode(bytes, Base64.NO_WRAP) : Base64Codec.encode(bytes);
        return new String(encoded);
    }

    public boolean isSet(int fieldId) {
        // For non-negative sets, checking bitLength first lets ids above the highest set bit return
        // false without calling testBit.
        if (fieldId < 0 || (bits.signum() >= 0 && bits.bitLength() < fieldId)) return false;
        return bits.testBit(fieldId);
    }

    @Override
    public boolean equals(Object that) {
        if (that == this) return true;
        if (!(that instanceof FieldBitSet)) return false;

        FieldBitSet thatSet = (FieldBitSet) that;
        return BaseUtils.equalObjects(bits, thatSet.bits);
    }

    public byte[] toBytes() {
        return bits.toByteArray();
    }
}
