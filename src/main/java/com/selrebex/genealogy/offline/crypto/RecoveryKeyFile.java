/*
 * Writes and reads the recovery key as a small UTF-8 text file: write puts the formatted key on
 * its own labelled line among human-readable lines, and read scans for the first line carrying
 * that label and parses the rest. sitsNextToData lets callers detect a key file saved in the same
 * folder as the database.
 */
package com.selrebex.genealogy.offline.crypto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 用户自己保管的 .zykey 恢复密钥文件：UTF-8 纯文本，记事本就能打开抄写。
 *
 * <p>读取时只认「恢复密钥：」开头的那一行，其余几行是写给捡到文件的人看的说明。</p>
 */
public final class RecoveryKeyFile {

    private static final String KEY_LABEL = "恢复密钥：";

    private RecoveryKeyFile() {
    }

    /** 写出恢复密钥文件，必要时建好上级目录；同名文件会被覆盖。 */
    public static void write(Path file, RecoveryKey key, String familyName, String appVersion) throws IOException {
        // The platform line separator is used for writing, while read splits on any line
        // terminator through String.lines, so a file moved between systems still reads.
        String nl = System.lineSeparator();
        // The key line comes before the family name, so a name containing the label cannot
        // shadow it when read() takes the first match.
        String text = "家谱离线版恢复密钥" + nl
                + KEY_LABEL + key.formatted() + nl
                + "家族：" + (familyName == null ? "" : familyName) + nl
                + "软件版本：" + appVersion + nl
                + "生成时间：" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + nl
                + nl
                + "忘记数据口令或换了电脑时，凭这把密钥重新设置口令。" + nl
                + "请把本文件和数据文件分开存放（如 U 盘或打印出来），不要交给他人。" + nl;
        // A bare file name in the working directory still has an absolute parent; the null check
        // covers only a path at the file-system root.
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    /** 读出文件里的恢复密钥；不是恢复密钥文件或密钥抄坏了时抛 {@link IllegalArgumentException}。 */
    public static RecoveryKey read(Path file) throws IOException {
        // Lenient decoding: a wrongly chosen binary file yields no key line rather than a
        // charset exception.
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Lines are stripped before matching, so leading or trailing spaces around the label line
        // do not hide it; any exception from RecoveryKey.parse propagates to the caller unchanged.
        return text.lines()
                .map(String::strip)
                .filter(line -> line.startsWith(KEY_LABEL))
                .findFirst()
                .map(line -> RecoveryKey.parse(line.substring(KEY_LABEL.length())))
                .orElseThrow(() -> new IllegalArgumentException("这不是恢复密钥文件，请选择建立数据时保存的 .zykey 文件"));
    }

    /** 恢复密钥文件是否和数据库文件放在同一个文件夹里。 */
    public static boolean sitsNextToData(Path recoveryFile, Path databaseFile) {
        // Paths are compared after making them absolute and normalizing, so "a/../b/x" and "b/x"
        // count as the same folder; symbolic links are not resolved, and a file at the root yields
        // false.
        Path a = recoveryFile.toAbsolutePath().normalize().getParent();
        Path b = databaseFile.toAbsolutePath().normalize().getParent();
        return a != null && a.equals(b);
    }
}
