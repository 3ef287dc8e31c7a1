/*
 * Builds a per-machine identifying string once, when the class is loaded, and hands the same value
 * to every caller in the process. It uses the first non-empty machine-id file and otherwise joins
 * host name, user name and OS name. Read errors are swallowed so that a missing or unreadable
 * source only moves on to the next one.
 */
package com.selrebex.genealogy.offline.crypto;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 本机因子：同一台电脑上每次运行都相同、换一台电脑就不同的字符串，掺进口令派生的盐和机器指纹。
 *
 * <p>Linux 用 systemd/dbus 的 machine-id；读不到时（Windows、macOS）退回到主机名、用户名和操作系统名。
 * 这些值改了（如改主机名）口令就打不开，只能用恢复密钥。</p>
 */
final class MachineFactor {

    /**
     * Tried in this order; the first file whose trimmed content is non-empty wins, so the dbus
     * path is used only when the first one is absent, empty or unreadable.
     */
    private static final String[] MACHINE_ID_FILES = {"/etc/machine-id", "/var/lib/dbus/machine-id"};

    // Computed once per process: the host name lookup can be slow, and the value must not change
    // between the two uses in one keystore operation.
    private static final String CURRENT = compute();

    private MachineFactor() {
    }

    static String current() {
        return CURRENT;
    }

    private static String compute() {
        for (String file : MACHINE_ID_FILES) {
            try {
                String id = Files.readString(Path.of(file)).trim();
                if (!id.isEmpty()) {
                    // The prefix keeps a machine-id value from ever equalling a fallback value
                    // that starts with "host:".
                    return "machine-id:" + id;
                }
            } catch (IOException | RuntimeException ignored) {
                // 没有这个文件就试下一个来源。
            }
        }
        // System properties are concatenated as they are, so a missing property becomes the text
        // "null" rather than an error; the result changes whenever host name, user name or OS name
        // changes.
        return "host:" + hostName() + "|" + System.getProperty("user.name") + "|" + System.getProperty("os.name");
    }

    private static String hostName() {
        // Windows always sets COMPUTERNAME; elsewhere ask the system.
        String name = System.getenv("COMPUTERNAME");
        // A blank COMPUTERNAME counts as missing, so the code falls through to the network lookup.
        if (name != null && !name.isBlank()) {
            return name;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            // A failed lookup yields an empty host name, so the fallback string still forms, just
            // without that part.
            return "";
        }
    }
}
