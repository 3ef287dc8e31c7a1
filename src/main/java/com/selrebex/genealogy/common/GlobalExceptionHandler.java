/*
 * Turns exceptions thrown by controllers into HTTP responses, usually a JSON ApiResponse whose
 * code mirrors the status. Spring sends each exception to the handler with the closest matching
 * type, so the Exception catch-all at the end sees only what no other handler takes. Client
 * disconnects are found by walking the cause chain and get no body and only a debug log. Other
 * failures are logged at warn, and their text is filtered before it reaches the client.
 */
package com.selrebex.genealogy.common;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolationException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@RestControllerAdvice
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * A static resource that does not exist gets a bare 404 with no JSON body.
     */
    @ExceptionHandler(NoResourceFoundException.class)
    public ResponseEntity<Void> notFound(NoResourceFoundException ex) {
        return ResponseEntity.notFound().build();
    }

    @ExceptionHandler(UnauthorizedException.class)
    public ResponseEntity<ApiResponse<Void>> unauthorized(UnauthorizedException ex) {
        return jsonResponse(HttpStatus.UNAUTHORIZED, ApiResponse.fail(401, ex.getMessage()));
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ApiResponse<Void>> badRequest(IllegalArgumentException ex) {
        return jsonResponse(HttpStatus.BAD_REQUEST, ApiResponse.fail(400, ex.getMessage()));
    }

    /**
     * Application code 40901 differs from HTTP 409, so the client can tell a duplicate name apart
     * from other conflicts. The name is echoed in data.
     */
    @ExceptionHandler(FamilyNameConflictException.class)
    public ResponseEntity<ApiResponse<ObjectNode>> familyNameConflict(FamilyNameConflictException ex) {
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        data.put("nameConflict", true);
        data.put("familyName", ex.getConflictFamilyName());
        ApiResponse<ObjectNode> body = ApiResponse.<ObjectNode>builder()
                .code(40901)
                .message(ex.getMessage())
                .data(data)
                .build();
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    /**
     * The exception's mismatch array goes into data unchanged, next to a needsSizeMismatchConfirm
     * flag that is always true here.
     */
    @ExceptionHandler(LayoutSizeMismatchException.class)
    public ResponseEntity<ApiResponse<ObjectNode>> layoutSizeMismatch(LayoutSizeMismatchException ex) {
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        data.put("needsSizeMismatchConfirm", true);
        data.set("sizeMismatches", ex.getSizeMismatches());
        ApiResponse<ObjectNode> body = ApiResponse.<ObjectNode>builder()
                .code(409)
                .message(ex.getMessage())
                .data(data)
                .build();
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    /**
     * Returns a 403 with the locked feature's name and an upgradeRequired flag that is always
     * true.
     */
    @ExceptionHandler(MembershipFeatureLockedException.class)
    public ResponseEntity<ApiResponse<ObjectNode>> membershipFeatureLocked(MembershipFeatureLockedException ex) {
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        data.put("feature", ex.getFeature());
        data.put("upgradeRequired", true);
        ApiResponse<ObjectNode> body = ApiResponse.<ObjectNode>builder()
                .code(403)
                .message(ex.getMessage())
                .data(data)
                .build();
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    @ExceptionHandler(UnsupportedOperationException.class)
    public ResponseEntity<ApiResponse<Void>> notImplemented(UnsupportedOperationException ex) {
        return jsonResponse(HttpStatus.NOT_IMPLEMENTED, ApiResponse.fail(501, ex.getMessage()));
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ApiResponse<Void>> validation(MethodArgumentNotValidException ex) {
        // Only the first field error is reported, as "field: message", for example "name: must not
        // be blank". If there are only object-level errors, the generic validation-failed text is
        // used.
        String msg = ex.getBindingResult().getFieldErrors().stream()
                .findFirst()
                .map(e -> e.getField() + ": " + e.getDefaultMessage())
                .orElse("参数校验失败");
        return jsonResponse(HttpStatus.BAD_REQUEST, ApiResponse.fail(400, msg));
    }

    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<ApiResponse<Void>> constraint(ConstraintViolationException ex) {
        return jsonResponse(HttpStatus.BAD_REQUEST, ApiResponse.fail(400, ex.getMessage()));
    }

    /**
     * MaxUploadSizeExceededException is a MultipartException subclass, so it reaches this more
     * specific handler and not the one below.
     */
    @ExceptionHandler(MaxUploadSizeExceededException.class)
    public ResponseEntity<ApiResponse<Void>> maxUpload(MaxUploadSizeExceededException ex) {
        return jsonResponse(HttpStatus.PAYLOAD_TOO_LARGE,
                ApiResponse.fail(413, "上传文件过大，视频请不超过 500MB（若走 Nginx 请同步调大 client_max_body_size）"));
    }

    @ExceptionHandler(MultipartException.class)
    public ResponseEntity<ApiResponse<Void>> multipart(MultipartException ex) {
        String msg = rootMessage(ex);
        // The keyword match on the root-cause text is case-sensitive. A message like "its size
        // exceeds the configured maximum" contains "size" and maps to 413. Any other failure
        // becomes a 400 with the root message appended.
        if (msg != null && (msg.contains("SizeLimit") || msg.contains("size")
                || msg.contains("exceed") || msg.contains("过大"))) {
            return jsonResponse(HttpStatus.PAYLOAD_TOO_LARGE,
                    ApiResponse.fail(413, "上传文件过大，视频请不超过 500MB"));
        }
        return jsonResponse(HttpStatus.BAD_REQUEST, ApiResponse.fail(400, "上传失败：" + msg));
    }

    /** 客户端中止请求，勿返回 500 */
    @ExceptionHandler(AsyncRequestNotUsableException.class)
    public void clientDisconnected(AsyncRequestNotUsableException ex, HttpServletRequest request) {
        // A void handler writes nothing to the dead connection.
        logClientDisconnect(request, ex);
    }

    /** 客户端已断开时不再尝试写错误体 */
    @ExceptionHandler(HttpMessageNotWritableException.class)
    public ResponseEntity<ApiResponse<Void>> responseNotWritable(HttpMessageNotWritableException ex,
            HttpServletRequest request) {
        // A null ResponseEntity leaves the response without a body. A write failure not traced to
        // a disconnect becomes a logged 500.
        if (isClientAbort(ex)) {
            logClientDisconnect(request, ex);
            return null;
        }
        log.warn("Response write failed: {} {} — {}", request.getMethod(), request.getRequestURI(), rootMessage(ex));
        return jsonResponse(HttpStatus.INTERNAL_SERVER_ERROR, ApiResponse.fail(500, "Response write failed"));
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ApiResponse<Void>> other(Exception ex, HttpServletRequest request) {
        if (isClientAbort(ex)) {
            logClientDisconnect(request, ex);
            return null;
        }
        log.warn("Request failed: {} {} — {}", request.getMethod(), request.getRequestURI(), rootMessage(ex));
        // The log records the root cause, but the client's message comes from the top-level
        // exception through publicErrorMessage.
        return jsonResponse(HttpStatus.INTERNAL_SERVER_ERROR, ApiResponse.fail(500, publicErrorMessage(ex)));
    }

    private static ResponseEntity<ApiResponse<Void>> jsonResponse(HttpStatus status, ApiResponse<Void> body) {
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    private static void logClientDisconnect(HttpServletRequest request, Throwable ex) {
        // Checking the level first skips walking the cause chain when debug logging is off.
        if (!log.isDebugEnabled()) {
            return;
        }
        log.debug("Client disconnected: {} {} — {}", request.getMethod(), request.getRequestURI(), rootMessage(ex));
    }

    /**
     * Walks from the exception down its causes and returns true at the first one that looks like a
     * closed connection. The container's abort exception is matched by its simple class name, so
     * no compile-time dependency on it is needed. A plain IOException counts only if its message
     * contains one of the listed phrases. For example, IOException "Broken pipe" wrapped in
     * HttpMessageNotWritableException gives true.
     */
    private static boolean isClientAbort(Throwable ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof AsyncRequestNotUsableException) {
                return true;
            }
            if ("ClientAbortException".equals(t.getClass().getSimpleName())) {
                return true;
            }
            if (t instanceof IOException io) {
                String msg = io.getMessage();
                if (msg != null && (msg.contains("中止")
                        || msg.contains("Connection reset")
                        || msg.contains("Broken pipe")
                        || msg.contains("Connection aborted"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides which failure text a client may see. A null or blank message, or one that names the
     * external library source, SPARQL, a timeout or a connection, is replaced by the fixed
     * cannot-connect text. For example, "Read timeout" lowercases to contain "timeout" and is
     * replaced, while "Unknown family" passes through unchanged.
     */
    private static String publicErrorMessage(Exception ex) {
        String msg = ex.getMessage();
        if (msg == null || msg.isBlank()) {
            return "无法连接服务器";
        }
        // Chinese terms are matched on the original text and Latin terms on a lowercased copy, so
        // "SPARQL" and "sparql" both match.
        String lowerMsg = msg.toLowerCase();
        if (msg.contains("上海图书馆")
                || msg.contains("上图")
                || lowerMsg.contains("sparql")
                || lowerMsg.contains("library.sh.cn")
                || lowerMsg.contains("timeout")
                || msg.contains("超时")
                || msg.contains("连接")) {
            return "无法连接服务器";
        }
        return msg;
    }

    /**
     * Follows getCause to the deepest throwable and returns its message. If that message is null
     * or blank it returns the simple class name instead, so the result is never null.
     */
    private static String rootMessage(Throwable ex) {
        Throwable root = ex;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String msg = root.getMessage();
        return msg != null && !msg.isBlank() ? msg : root.getClass().getSimpleName();
    }
}
