/*
 * Holds a 20-byte random recovery key and converts it to and from a 36-character human form: 35
 * base-29 digits of the key as an unsigned integer plus one weighted checksum character, printed
 * in dash-separated groups of four. Instances come only from generate or parse; bytes hands out
 * copies for key derivation and wipe clears the held array.
 */
package com.selrebex.genealogy.offline.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * 离线版的恢复密钥：20 字节随机数，用下面的 29 字符字母表编码。
 *
 * <p>忘记口令、换电脑时，它是不靠口令的那把钥匙。字符集去掉了易混的字符，
 * 另加一个校验字符，手抄错一个字符能立刻拒绝，而不是到打不开文件才发现抄错了。</p>
 */
public final class RecoveryKey {

    // 去掉 0/O 和 1/I/L 等容易认错的字符，共 29 个字符；35 位足以容纳 160 bit。
    private static final char[] ALPHABET = "23456789ABCDEFGHJKMNPQRSTVWXY".toCharArray();
    private static final BigInteger BASE = BigInteger.valueOf(ALPHABET.length);
    public static final int KEY_BYTES = 20;
    /**
     * 29^35 is about 2^170, which covers every 160-bit value but also larger ones that decode must
     * reject.
     */
    private static final int ENCODED_LENGTH = 35;
    private static final int GROUP_SIZE = 4;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] key;

    private RecoveryKey(byte[] key) {
        // The array is kept, not copied; generate and decode each pass a fresh one.
        this.key = key;
    }

    public static RecoveryKey generate() {
        byte[] key = new byte[KEY_BYTES];
        RANDOM.nextBytes(key);
        return new RecoveryKey(key);
    }

    /** 原始字节的副本。调用方用完后最好 {@link #wipe()}。 */
    public byte[] bytes() {
        return key.clone();
    }

    /** 给人看的格式：每四个字符一组，用短横分隔，末尾带一个校验字符。 */
    public String formatted() {
        String body = encode(key);
        String raw = body + checksumChar(body);
        // 36 characters gain 8 dashes, giving 44, e.g. nine groups ABCD-EFGH-...; the capacity of
        // 36 + 9 covers that.
        StringBuilder out = new StringBuilder(raw.length() + raw.length() / GROUP_SIZE);
        for (int i = 0; i < raw.length(); i++) {
            if (i > 0 && i % GROUP_SIZE == 0) {
                out.append('-');
            }
            out.append(raw.charAt(i));
        }
        return out.toString();
    }

    /** 格式化后的末四位。 */
    public String lastFour() {
        String formatted = formatted();
        // The last group is three key digits plus the checksum character.
        return formatted.substring(formatted.length() - GROUP_SIZE);
    }

    /**
     * 解析用户输入的恢复密钥：忽略大小写、短横和空白，校验长度、字符和校验位。
     */
    public static RecoveryKey parse(String input) {
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("恢复密钥不能为空");
        }
        String cleaned = stripSeparators(input);
        // Expects 36 characters once dashes and whitespace are gone; upper-casing first lets
        // lowercase input match the alphabet.
        if (cleaned.length() != ENCODED_LENGTH + 1) {
            throw new IllegalArgumentException("恢复密钥应有 " + (ENCODED_LENGTH + 1)
                    + " 个字符（不计短横），实为 " + cleaned.length() + " 个");
        }
        String body = cleaned.substring(0, ENCODED_LENGTH);
        char given = cleaned.charAt(ENCODED_LENGTH);
        // Checked before decoding; checksumChar already rejects any character outside the
        // alphabet.
        if (given != checksumChar(body)) {
            throw new IllegalArgumentException("恢复密钥校验位不对，请核对是否有字符抄错或顺序写反");
        }
        return new RecoveryKey(decode(body));
    }

    private static String stripSeparators(String input) {
        StringBuilder out = new StringBuilder(input.length());
        // Locale.ROOT keeps upper-casing independent of locale-specific rules such as the Turkish
        // dotted i.
        for (char c : input.toUpperCase(Locale.ROOT).toCharArray()) {
            if (c != '-' && !Character.isWhitespace(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String encode(byte[] data) {
        // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more still gives a
        // positive value.
        BigInteger value = new BigInteger(1, data);
        char[] out = new char[ENCODED_LENGTH];
        // Fills from the least significant digit backwards; once the value reaches 0, leading
        // positions become ALPHABET[0], '2'.
        for (int i = ENCODED_LENGTH - 1; i >= 0; i--) {
            out[i] = ALPHABET[value.mod(BASE).intValue()];
            value = value.divide(BASE);
        }
        return new String(out);
    }

    private static byte[] decode(String encoded) {
        BigInteger value = BigInteger.ZERO;
        for (char c : encoded.toCharArray()) {
            int index = indexOf(c);
            if (index < 0) {
                throw new IllegalArgumentException("恢复密钥里不该出现字符「" + c
                        + "」。密钥只用 " + new String(ALPHABET) + " 这些字符");
            }
            // Horner accumulation, e.g. "23" gives 0*29 + 1 = 1.
            value = value.multiply(BASE).add(BigInteger.valueOf(index));
        }
        // A string that passes the checksum can still encode up to about 170 bits, more than 20
        // bytes hold.
        if (value.bitLength() > KEY_BYTES * 8) {
            throw new IllegalArgumentException("恢复密钥的值超出范围，应是抄写有误");
        }
        byte[] raw = value.toByteArray();
        // BigInteger.toByteArray() 可能多出符号位字节或更短，统一左填充到固定长度。
        byte[] out = new byte[KEY_BYTES];
        int copy = Math.min(raw.length, KEY_BYTES);
        // Right-aligns the value: a 160-bit value with top bit set gives 21 bytes with a leading
        // 0, and the last 20 are kept; value 1 gives one byte placed at out[19].
        System.arraycopy(raw, raw.length - copy, out, KEY_BYTES - copy, copy);
        return out;
    }

    private static int indexOf(char c) {
        for (int i = 0; i < ALPHABET.length; i++) {
            if (ALPHABET[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 校验字符：各位按位置加权累加，对字符集长度取模。
     * 拦得住单个字符抄错和相邻字符写反，但不防有意伪造。
     */
    private static char checksumChar(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            int index = indexOf(body.charAt(i));
            if (index < 0) {
                throw new IllegalArgumentException("恢复密钥里不该出现字符「" + body.charAt(i)
                        + "」。密钥只用 " + new String(ALPHABET) + " 这些字符");
            }
            // Weights cycle 1..28 and are never 0 mod 29; since 29 is prime, changing any one
            // character shifts the sum by a nonzero amount mod 29 and so changes the checksum.
            sum += (i % (ALPHABET.length - 1) + 1) * index;
        }
        return ALPHABET[Math.floorMod(sum, ALPHABET.length)];
    }

    /** 把内存中的原始字节清零。 */
    public void wipe() {
        // Clears only this instance's array; copies already returned by bytes are untouched.
        Arrays.fill(key, (byte) 0);
    }
}
