package com.ralbetor.edu.android.util;

import java.util.Random;

public class RandomStringUtils {

    private static final Random random = new Random();

    /**
     * Creates a random string of the given length.
     *
     * @param count      the length of random string to create
     * @param letters    if {@code true}, generated string may include
     *                   alphabetic characters
     * @param characters if {@code true}, generated string may include
     *                   numeric characters
     * @return the random string
     */
    public static String randomString(int count, boolean letters, boolean characters) {
        // Start and end of 0 select the default range in the main overload.
        return randomString(count, 0, 0, letters, characters);
    }

    /**
     * Creates a random string based on a variety of options, using
     * default source of randomness.
     * <p>
     * <p>This method has exactly the same semantics as
     * {@link #randomString(int, int, int, boolean, boolean, char[], Random)}, but
     * instead of using an externally supplied source of randomness, it uses
     * the internal static {@link Random} instance.</p>
     *
     * @param count      the length of random string to create
     * @param start      the position in set of chars to start at
     * @param end        the position in set of chars to end before
     * @param letters    if {@code true}, generated string may include
     *                   alphabetic characters
     * @param characters if {@code true}, generated string may include
     *                   numeric characters
     * @return the random string
     */
    public static String randomString(int count, int start, int end, boolean letters, boolean characters) {
        return randomString(count, start, end, letters, characters, null, random);
    }

    /**
     * Creates a random string based on a variety of options, using
     * supplied source of randomness.
     * <p>
     * 如果 start 与 end 都为 0：{@code letters} 或 {@code characters} 为真时使用 32(' ') 至 122('z') 的字符，
     * 两者都为假时使用全部字符值
     *
     * @param count      将创建的随机字符串长度
     * @param start      将使用的字符集中字符的最小值（包括）
     * @param end        将使用的字符集中字符的最大值（不包括）
     * @param letters    如果为 {@code true}, 生成的字符串可能包含字母
     * @param characters 如果为 {@code true}, 生成的字符串可能包括数值字符
     * @param chars      要从中选择的字符集; 如果 {@code null}, 则直接使用 start 至 end 之间的字符值
     * @param rng        随机数的来源
     * @return 随机字符串
     * @throws IllegalArgumentException if {@code count} < 0.
     */
    public static String randomString(int count, int start, int end, boolean letters, boolean characters,
                                      char[] chars, Random rng) {
        // A count of 0 returns an empty string before any other argument is checked.
        if (count == 0) {
            return "";
        } else if (count < 0) {
            throw new IllegalArgumentException(
                    "Requested random string length " + count + " is less than 0.");
        }
        // With letters or digits requested, candidates are ' ' through 'z', and end is exclusive.
        // Otherwise every int value is a candidate and is cast to char.
        if ((start == 0) && (end == 0)) {
            end = 'z' + 1;
            start = ' ';
            if (!letters && !characters) {
                start = 0;
                end = Integer.MAX_VALUE;
            }
        }

        char[] buffer = new char[count];
        // rng.nextInt throws if gap is not positive, for example when end is less than or equal to
        // start.
        int gap = end - start;

        // The buffer is filled from the end backwards, and "count++" retries a position whose
        // candidate was rejected.
        while (count-- != 0) {
            char ch;
            if (chars == null) {
                ch = (char) (rng.nextInt(gap) + start);
            } else {
                ch = chars[rng.nextInt(gap) + start];
            }
            if ((letters && Character.isLetter(ch))
                    || (characters && Character.isDigit(ch))
                    || (!letters && !characters)) {
                // A low surrogate needs a high surrogate before it. At index 0 there is no room,
                // so that position is retried.
                if (ch >= 56320 && ch <= 57343) {
                    if (count == 0) {
                        count++;
                    } else {
                        // low surrogate, insert high surrogate after putting it in
                        buffer[count] = ch;
                        count--;
                        buffer[count] = (char) (55296 + rng.nextInt(128));
                    }
                } else if (ch >= 55296 && ch <= 56191) {
                    if (count == 0) {
                        count++;
                    } else {
                        // high surrogate, insert low surrogate before putting it in
                        buffer[count] = (char) (56320 + rng.nextInt(128));
                        count--;
                        buffer[count] = ch;
                    }
                } else if (ch >= 56192 && ch <= 56319) {
                    // private high surrogate, skip it
                    count++;
                } else {
                    buffer[count] = ch;
                }
            } else {
                // The candidate did not match the requested letters or digits, so the same
                // position is retried. If the range holds no such characters, this loops forever.
                count++;
            }
        }
        return new String(buffer);
    }
}
