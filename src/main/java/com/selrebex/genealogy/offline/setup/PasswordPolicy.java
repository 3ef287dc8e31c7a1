/*
 * Rejection rules run in a fixed order, and the first that fails gives the message. Only a
 * password that passes them all is checked for weak but allowed patterns, which become a warning.
 * Result carries either an error or an optional warning.
 */
package com.selrebex.genealogy.offline.setup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 数据口令的最低要求：拒绝空的、只有空格的、太短或太长的、同一字符重复的和太常见的口令；
 * 全是数字或连续字符的口令放行，但附上提醒。
 */
public final class PasswordPolicy {

    /**
     * Both bounds are inclusive and counted in code points.
     */
    public static final int MIN_LENGTH = 8;
    public static final int MAX_LENGTH = 128;

    /** 太常见、一猜就中的口令。 */
    private static final Set<String> TOO_COMMON = Set.of(
            "12345678", "123456789", "1234567890",
            "password", "passw0rd", "qwertyui",
            "11111111", "00000000", "abcd1234",
            "a1234567", "88888888", "iloveyou");

    private PasswordPolicy() {
    }

    /**
     * 一次校验的结论。{@code accepted} 为 {@code false} 时，{@code error} 里是拒绝的理由；
     * 放行时，{@code warning} 里可能带一句提醒。
     */
    public record Result(boolean accepted, String error, String warning) {

        static Result reject(String error) {
            return new Result(false, error, null);
        }

        static Result acceptWith(String warning) {
            return new Result(true, null, warning);
        }

        static Result accept() {
            return new Result(true, null, null);
        }
    }

    /** 判定一条口令：先查各项拒绝条件，放行时再收集提醒。 */
    public static Result check(String password) {
        if (password == null || password.isEmpty()) {
            return Result.reject("请设置数据口令");
        }
        if (password.isBlank()) {
            return Result.reject("口令不能只有空格");
        }
        // Counting code points means a character stored as two chars, outside the Basic
        // Multilingual Plane, counts once toward the length.
        int length = password.codePointCount(0, password.length());
        if (length < MIN_LENGTH) {
            return Result.reject("口令至少 " + MIN_LENGTH + " 位，当前 " + length + " 位");
        }
        if (length > MAX_LENGTH) {
            return Result.reject("口令最长 " + MAX_LENGTH + " 位");
        }
        // This runs before the common-list check, so 11111111 and 88888888 are refused with this
        // message instead.
        if (isSingleRepeatedCharacter(password)) {
            return Result.reject("口令不能是同一个字符重复，这和没设一样");
        }
        // Matching ignores case, so PASSWORD or Iloveyou is refused as well.
        if (TOO_COMMON.contains(password.toLowerCase(Locale.ROOT))) {
            return Result.reject("这个口令太常见了，换一个只有您想得到的");
        }

        List<String> notes = new ArrayList<>(2);
        if (password.chars().allMatch(Character::isDigit)) {
            notes.add("全是数字的口令比较容易被猜到");
        }
        if (isSequential(password)) {
            notes.add("连续的字符（如 abcdefgh）比较容易被猜到");
        }
        // For 23456789 both notes apply, and the warning is the two sentences joined by a
        // full-width semicolon.
        return notes.isEmpty() ? Result.accept() : Result.acceptWith(String.join("；", notes));
    }

    /** 整条口令是否只由同一个字符组成。 */
    private static boolean isSingleRepeatedCharacter(String password) {
        return password.chars().distinct().count() == 1;
    }

    /** 是否是逐个加一或逐个减一的连续字符，如 abcdefgh、87654321。 */
    private static boolean isSequential(String password) {
        if (password.length() < 3) {
            return false;
        }
        // The first step fixes the direction, +1 for abc and -1 for 876, and every later step must
        // equal it.
        int direction = password.charAt(1) - password.charAt(0);
        if (direction != 1 && direction != -1) {
            return false;
        }
        for (int i = 2; i < password.length(); i++) {
            if (password.charAt(i) - password.charAt(i - 1) != direction) {
                return false;
            }
        }
        return true;
    }
}
