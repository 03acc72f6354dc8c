/*
 * Computes the MD5 digest of a byte array and its 32-character uppercase hex string. digest resets
 * the four chaining words and the bit counter, then feeds the input through updateFromStream,
 * which runs each full 64-byte block through transformBlock. finish then appends the padding and
 * the 64-bit little-endian bit length, and writes the state out as 16 bytes. state, count, buffer
 * and digest are shared mutable fields, so one instance cannot hash on two threads at once. The
 * returned array is the instance's own digest field, which the next call overwrites.
 */
package com.android.soulsense.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Md5Hasher {

    /**
     * A 0x80 byte followed by zeros; finish takes only the number of bytes it needs from it,
     * between 1 and 64.
     */
    static final byte[] PADDING = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public Md5Hasher () {
        reset();
    }

    /**
     * state holds the four chaining words, count holds the processed length in bits as a low and a
     * high part, and buffer holds the unprocessed tail of fewer than 64 bytes; only the low 32
     * bits of each state word matter.
     */
    private long[] state = new long[4];
    private long[] count = new long[2];
    private byte[] buffer = new byte[64];
    private byte[] digest = new byte[16];

    public byte[] digest(byte[] data) {
        reset();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        // An empty array still produces a full digest, from the padding and the zero length alone.
        updateFromStream(in, data.length);
        finish();
        return digest;
    }

    private void reset() {
        // buffer is not cleared; because count restarts at zero, the next message fills buffer
        // from index 0 before any block of it is transformed.
        count[0] = 0;
        count[1] = 0;

        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }

    /**
     * The mixing functions work bitwise on longs, and ~ can set bits above 32; the step methods
     * cast the sum to int, so those high bits never reach the rotation.
     */
    private long roundF(long x, long y, long z) {
        return (x & y) | (~x & z);
    }

    private long roundG(long x, long y, long z) {
        return (x & z) | (y & ~z);
    }

    private long roundH(long x, long y, long z) {
        return x ^ y ^ z;
    }

    private long roundI(long x, long y, long z) {
        return y ^ (x | ~z);
    }

    // 在低32位上循环左移s位后加上b
    private long stepF(long a, long b, long c, long d, long x, long s, long t) {
        // Casting to int keeps the low 32 bits, so the shift pair forms a true 32-bit rotation;
        // for example, with s = 7 the value 0x80000001 becomes 0x000000C0.
        long sum = roundF(b, c, d) + x + t + a;
        return ((int) sum >>> (int) (32L - s) | (int) sum << (int) s) + b;
    }

    private long stepG(long a, long b, long c, long d, long x, long s, long t) {
        long sum = roundG(b, c, d) + x + t + a;
        return ((int) sum >>> (int) (32L - s) | (int) sum << (int) s) + b;
    }

    private long stepH(long a, long b, long c, long d, long x, long s, long t) {
        long sum = roundH(b, c, d) + x + t + a;
        return ((int) sum >>> (int) (32L - s) | (int) sum << (int) s) + b;
    }

    private long stepI(long a, long b, long c, long d, long x, long s, long t) {
        long sum = roundI(b, c, d) + x + t + a;
        return ((int) sum >>> (int) (32L - s) | (int) sum << (int) s) + b;
    }

    private boolean updateFromStream(InputStream inputStream, long data_length) {
        byte[] data_buf = new byte[64];

        // The byte offset already filled in buffer, taken from the bit count modulo 64 bytes: 70
        // bytes processed gives count 560, 560 >>> 3 = 70, and 70 & 0x3f = 6.
        int bufferIndex = (int) ((count[0] >>> 3) & 0x3f);

        // Adds the length in bits to the low word and carries into count[1] if the sum wraps; the
        // >>> 29 adds the length bits that are pushed out when the length is multiplied by 8.
        if ((count[0] += (data_length << 3)) < (data_length << 3)) {
            count[1]++;
        }
        count[1] += (data_length >>> 29);

        int partLen = 64 - bufferIndex;

        int i = 0;

        // When the input can complete the partial block, the first partLen bytes top up buffer and
        // that block is transformed; each later full 64 bytes is transformed straight from
        // data_buf.
        if (data_length >= partLen) {

            byte[] first_buf = new byte[partLen];
            try {
                inputStream.read(first_buf, 0, partLen);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            copyBytes(buffer, first_buf, bufferIndex, 0, partLen);

            transformBlock(buffer);

            // i counts input bytes consumed and the loop stops when fewer than 64 remain; with
            // data_length 150 and an empty buffer, blocks at 0 and 64 are transformed, leaving i =
            // 128 and 22 bytes.
            for (i = partLen; i + 63 < data_length; i += 64) {

                try {
                    inputStream.read(data_buf);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                transformBlock(data_buf);
            }
            bufferIndex = 0;
        } else {
            i = 0;
        }

        // The fewer than 64 leftover bytes are stored after any earlier tail and wait for the next
        // update or for finish.
        byte[] remain_buf = new byte[(int) (data_length - i)];
        try {
            inputStream.read(remain_buf);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        copyBytes(buffer, remain_buf, bufferIndex, 0, remain_buf.length);

        return true;
    }

    /**
     * Same block logic as updateFromStream, but it reads straight from an array; finish uses it to
     * add the padding and length bytes.
     */
    private void update(byte[] src, int length) {

        byte[] data_buf = new byte[64];
        int i = 0;

        int bufferIndex = (int) ((count[0] >>> 3) & 0x3f);

        if ((count[0] += (length << 3)) < (length << 3)) {
            count[1]++;
        }
        count[1] += (length >>> 29);

        int partLen = 64 - bufferIndex;

        if (length >= partLen) {

            copyBytes(buffer, src, bufferIndex, 0, partLen);
            transformBlock(buffer);

            for (i = partLen; i + 63 < length; i += 64) {

                copyBytes(data_buf, src, 0, i, 64);
                transformBlock(data_buf);
            }
            bufferIndex = 0;
        } else {
            i = 0;
        }

        copyBytes(buffer, src, bufferIndex, i, length - i);
    }

    // Padd的方式让数据能整除512
    private void finish() {

        // Takes a snapshot of the bit count before padding, because the update calls below
        // increase count.
        byte[] bits = new byte[8];

        /*
         * bits存放的是已处理数据的位数
         */
        encodeWords(bits, count, 8);

        int index = (int) ((count[0] >>> 3) & 0x3f);

        // Pads the message to 8 bytes short of a 64-byte boundary, leaving room for the length:
        // index 10 gives 46 pad bytes, and index 60 gives 60, which carries the data into a second
        // block.
        int padLen = (index < 56) ? (56 - index) : (120 - index); // 判断需要pad的byte数

        update(PADDING, padLen);

        // These 8 length bytes complete the final block, so state holds the final value after this
        // call.
        update(bits, 8);

        encodeWords(digest, state, 16);
    }

    private void copyBytes(byte[] dest, byte[] src, int destStart, int srcStart,
                           int length) {
        for (int i = 0; i < length; i++) {
            dest[destStart + i] = src[srcStart + i];
        }
    }

    // 512bit为一组 每组拆分16个四字节来进行以下运算
    private void transformBlock(byte[] src) {
        // The steps work on copies of the state, which are added back at the end, so state changes
        // only after all 64 steps.
        long a = state[0], b = state[1], c = state[2], d = state[3];
        long[] x = new long[16];

        decodeWords(x, src, 64);

        /* Round 1 */
        {

            // Each round rotates which variable is updated (a, d, c, b) and has its own mixing
            // function, word order, shift amounts and constants; all of these are fixed by the
            // algorithm.
            a = stepF(a, b, c, d, x[0], 7L, 3614090360L); // 1

            d = stepF(d, a, b, c, x[1], 12L, 3905402710L); // 2

            c = stepF(c, d, a, b, x[2], 17L, 606105819L); // 3

            b = stepF(b, c, d, a, x[3], 22L, 3250441966L); // 4

            a = stepF(a, b, c, d, x[4], 7L, 4118548399L); // 5

            d = stepF(d, a, b, c, x[5], 12L, 1200080426L); // 6

            c = stepF(c, d, a, b, x[6], 17L, 2821735955L); // 7

            b = stepF(b, c, d, a, x[7], 22L, 4249261313L); // 8

            a = stepF(a, b, c, d, x[8], 7L, 1770035416L); // 9

            d = stepF(d, a, b, c, x[9], 12L, 2336552879L); // 10

            c = stepF(c, d, a, b, x[10], 17L, 4294925233L); // 11

            b = stepF(b, c, d, a, x[11], 22L, 2304563134L); // 12

            a = stepF(a, b, c, d, x[12], 7L, 1804603682L); // 13

            d = stepF(d, a, b, c, x[13], 12L, 4254626195L); // 14

            c = stepF(c, d, a, b, x[14], 17L, 2792965006L); // 15

            b = stepF(b, c, d, a, x[15], 22L, 1236535329L); // 16

        }
        /* Round 2 */
        {

            a = stepG(a, b, c, d, x[1], 5L, 4129170786L); // 17

            d = stepG(d, a, b, c, x[6], 9L, 3225465664L); // 18

            c = stepG(c, d, a, b, x[11], 14L, 643717713L); // 19

            b = stepG(b, c, d, a, x[0], 20L, 3921069994L); // 20

            a = stepG(a, b, c, d, x[5], 5L, 3593408605L); // 21

            d = stepG(d, a, b, c, x[10], 9L, 38016083L); // 22

            c = stepG(c, d, a, b, x[15], 14L, 3634488961L); // 23

            b = stepG(b, c, d, a, x[4], 20L, 3889429448L); // 24

            a = stepG(a, b, c, d, x[9], 5L, 568446438L); // 25

            d = stepG(d, a, b, c, x[14], 9L, 3275163606L); // 26

            c = stepG(c, d, a, b, x[3], 14L, 4107603335L); // 27

            b = stepG(b, c, d, a, x[8], 20L, 1163531501L); // 28

            a = stepG(a, b, c, d, x[13], 5L, 2850285829L); // 29

            d = stepG(d, a, b, c, x[2], 9L, 4243563512L); // 30

            c = stepG(c, d, a, b, x[7], 14L, 1735328473L); // 31

            b = stepG(b, c, d, a, x[12], 20L, 2368359562L); // 32

        }
        /* Round 3 */
        {

            a = stepH(a, b, c, d, x[5], 4L, 4294588738L); // 33

            d = stepH(d, a, b, c, x[8], 11L, 2272392833L); // 34

            c = stepH(c, d, a, b, x[11], 16L, 1839030562L); // 35

            b = stepH(b, c, d, a, x[14], 23L, 4259657740L); // 36

            a = stepH(a, b, c, d, x[1], 4L, 2763975236L); // 37

            d = stepH(d, a, b, c, x[4], 11L, 1272893353L); // 38

            c = stepH(c, d, a, b, x[7], 16L, 4139469664L); // 39

            b = stepH(b, c, d, a, x[10], 23L, 3200236656L); // 40

            a = stepH(a, b, c, d, x[13], 4L, 681279174L); // 41

            d = stepH(d, a, b, c, x[0], 11L, 3936430074L); // 42

            c = stepH(c, d, a, b, x[3], 16L, 3572445317L); // 43

            b = stepH(b, c, d, a, x[6], 23L, 76029189L); // 44

            a = stepH(a, b, c, d, x[9], 4L, 3654602809L); // 45

            d = stepH(d, a, b, c, x[12], 11L, 3873151461L); // 46

            c = stepH(c, d, a, b, x[15], 16L, 530742520L); // 47

            b = stepH(b, c, d, a, x[2], 23L, 3299628645L); // 48

        }
        /* Round 4 */
        {

            a = stepI(a, b, c, d, x[0], 6L, 4096336452L); // 49

            d = stepI(d, a, b, c, x[7], 10L, 1126891415L); // 50

            c = stepI(c, d, a, b, x[14], 15L, 2878612391L); // 51

            b = stepI(b, c, d, a, x[5], 21L, 4237533241L); // 52

            a = stepI(a, b, c, d, x[12], 6L, 1700485571L); // 53

            d = stepI(d, a, b, c, x[3], 10L, 2399980690L); // 54

            c = stepI(c, d, a, b, x[10], 15L, 4293915773L); // 55

            b = stepI(b, c, d, a, x[1], 21L, 2240044497L); // 56

            a = stepI(a, b, c, d, x[8], 6L, 1873313359L); // 57

            d = stepI(d, a, b, c, x[15], 10L, 4264355552L); // 58

            c = stepI(c, d, a, b, x[6], 15L, 2734768916L); // 59

            b = stepI(b, c, d, a, x[13], 21L, 1309151649L); // 60

            a = stepI(a, b, c, d, x[4], 6L, 4149444226L); // 61

            d = stepI(d, a, b, c, x[11], 10L, 3174756917L); // 62

            c = stepI(c, d, a, b, x[2], 15L, 718787259L); // 63

            b = stepI(b, c, d, a, x[9], 21L, 3951481745L); // 64

        }
        // Adding the block's result to state, rather than assigning it, chains this block to every
        // earlier one.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    private void encodeWords(byte[] dest, long[] src, int length) {
        for (int i = 0, k = 0; i < length; i += 4, k++) {
            /*
             * 将每个值的低32位按低字节在前的顺序依次存入dest
             */
            dest[i] = (byte) ((src[k]) & 0xff);

            dest[i + 1] = (byte) ((src[k] >>> 8) & 0xff);

            dest[i + 2] = (byte) ((src[k] >>> 16) & 0xff);

            dest[i + 3] = (byte) ((src[k] >>> 24) & 0xff);

        }
    }

    private void decodeWords(long[] dest, byte[] src, int length) {
        /*
         * 将字节按低字节在前的顺序每四个拼成一个值
         */
        for (int i = 0, j = 0; j < length; i++, j += 4) {
            dest[i] = toUnsigned(src[j]) | (toUnsigned(src[j + 1]) << 8)
                    | (toUnsigned(src[j + 2]) << 16)
                    | (toUnsigned(src[j + 3]) << 24);
        }
    }

    /**
     * Maps a signed byte to 0..255, for example (byte) 0xF0, which is -16, to 240, so that
     * shifting it into higher positions does not spread sign bits.
     */
    public static long toUnsigned(byte b) {
        return b < 0 ? b & 0xFF : b;
    }

    public static String toHex(byte b) {
        char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F' };
        // Gives the high nibble and then the low nibble as uppercase digits, for example (byte)
        // 0xA5 gives "A5"; the & 0x0f drops the sign-extended bits of a negative byte.
        char[] array = { hexDigit[(b >>> 4) & 0x0f], hexDigit[b & 0x0f] };
        return new String(array);
    }

    public static String md5Hex(String data) {

        byte[] btInput;
        try {
            // ISO-8859-1 turns each char up to 255 into one byte; chars above 255 are replaced by
            // the charset's replacement byte.
            btInput = data.getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            btInput = data.getBytes();
        }

        Md5Hasher g2h = new Md5Hasher();
        btInput = g2h.digest(btInput);

        String result = "";
        // The 16 digest bytes make a 32-character uppercase hex string.
        for (int i = 0; i < 16; i++) {
            result += Md5Hasher.toHex(btInput[i]);
        }
        return result;
    }
}
