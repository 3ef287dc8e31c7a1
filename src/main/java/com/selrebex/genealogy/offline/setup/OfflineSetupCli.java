/*
 * Command-line wrapper that reads all of standard input as one JSON object and requires a
 * non-blank dataDir. It passes the request to OfflineSetup and prints the response as a single
 * UTF-8 JSON line. The exit code is 0 only when the response's ok is true, and 1 otherwise,
 * including for unreadable input.
 */
package com.selrebex.genealogy.offline.setup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** 启动器调用的命令行入口：从标准输入读一个 JSON 请求，向标准输出写一行 JSON 应答，退出码表示成败。 */
public final class OfflineSetupCli {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private OfflineSetupCli() {
    }

    public static void main(String[] args) throws IOException {
        int exitCode = run(System.in, System.out);
        // Exits explicitly so that the code from run reaches the launcher.
        System.exit(exitCode);
    }

    static int run(InputStream in, OutputStream out) throws IOException {
        PrintStream writer = new PrintStream(out, true, StandardCharsets.UTF_8);
        ObjectNode response;
        try {
            // Empty input yields null or a missing node, and non-object JSON such as an array is
            // refused by the check below.
            JsonNode request = MAPPER.readTree(in.readAllBytes());
            if (request == null || request.isMissingNode() || !request.isObject()) {
                response = error("标准输入里没有读到有效的请求");
            } else {
                String dataDir = request.path("dataDir").asText("");
                if (dataDir.isBlank()) {
                    response = error("请求里缺少 dataDir");
                } else {
                    // A missing appVersion becomes dev. The whole request, dataDir included, is
                    // passed on to handle.
                    String appVersion = request.path("appVersion").asText("dev");
                    response = new OfflineSetup(Path.of(dataDir), appVersion).handle(request);
                }
            }
        } catch (IOException e) {
            // Only read and parse errors land here, because handle reports its own failures inside
            // the response.
            response = error("请求不是合法的 JSON：" + e.getMessage());
        }
        writer.println(MAPPER.writeValueAsString(response));
        writer.flush();
        // A response without ok counts as failure and gives exit code 1.
        return response.path("ok").asBoolean(false) ? 0 : 1;
    }

    private static ObjectNode error(String message) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("ok", false);
        node.put("error", message);
        return node;
    }
}
