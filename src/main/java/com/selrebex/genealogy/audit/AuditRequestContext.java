/*
 * Keeps the current request's user id, client IP, user agent and read-only flag in a thread-local,
 * so code on the same thread can read them without passing them along. The values are visible only
 * on the thread that set them and last until clear removes them.
 */
package com.selrebex.genealogy.audit;

public final class AuditRequestContext {
    private static final ThreadLocal<Holder> HOLDER = new ThreadLocal<>();

    private AuditRequestContext() {
    }

    /**
     * readOnly defaults to false.
     */
    public static void set(Long userId, String clientIp, String userAgent) {
        set(userId, clientIp, userAgent, false);
    }

    public static void set(Long userId, String clientIp, String userAgent, boolean readOnly) {
        HOLDER.set(new Holder(userId, clientIp, userAgent, readOnly));
    }

    public static Long getUserId() {
        Holder holder = HOLDER.get();
        return holder == null ? null : holder.userId;
    }

    public static String getClientIp() {
        Holder holder = HOLDER.get();
        return holder == null ? null : holder.clientIp;
    }

    public static String getUserAgent() {
        Holder holder = HOLDER.get();
        return holder == null ? null : holder.userAgent;
    }

    public static boolean isReadOnly() {
        Holder holder = HOLDER.get();
        // When nothing has been set, every getter returns null and this one returns false.
        return holder != null && holder.readOnly;
    }

    public static void clear() {
        HOLDER.remove();
    }

    private record Holder(Long userId, String clientIp, String userAgent, boolean readOnly) {
    }

}
