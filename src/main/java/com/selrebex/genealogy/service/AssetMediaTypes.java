/*
 * Decides which MIME type an asset is served with and which uploads are accepted, using one
 * ordered table of image extensions and types. Stored types and names are first reduced to a
 * lower-case base type or extension by baseType and extension, then looked up; anything not in the
 * table becomes application/octet-stream or is rejected. The same table also picks the extension
 * used when a stored file is named.
 */
package com.selrebex.genealogy.service;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 资源文件的 MIME 判断：只有已知图片类型按原类型内联输出，其余一律 octet-stream 下载。
 * SVG 内联输出是安全的，因为 AssetController 总是附带 nosniff 与 sandbox CSP。
 */
public final class AssetMediaTypes {

    /** 可上传、可内联的图片类型，扩展名 → MIME；同一 MIME 的第一个扩展名用于存储文件名。 */
    private static final Map<String, String> IMAGE_TYPES = new LinkedHashMap<>();

    static {
        // Order matters: extensionFor returns the first key for a type, so image/jpeg maps to
        // ".jpg" because it is inserted before ".jpeg".
        IMAGE_TYPES.put(".png", "image/png");
        IMAGE_TYPES.put(".jpg", "image/jpeg");
        IMAGE_TYPES.put(".jpeg", "image/jpeg");
        IMAGE_TYPES.put(".gif", "image/gif");
        IMAGE_TYPES.put(".webp", "image/webp");
        IMAGE_TYPES.put(".bmp", "image/bmp");
        IMAGE_TYPES.put(".svg", "image/svg+xml");
    }

    private AssetMediaTypes() {
    }

    /** 已知图片类型原样返回；为空时按文件名扩展名推断；其余返回 application/octet-stream。 */
    public static String safeMimeType(String storedMime, String url) {
        // A stored type such as "Image/PNG; charset=x" becomes "image/png"; only a missing or
        // blank stored type makes the code look at the URL's extension.
        String base = baseType(storedMime);
        if (base.isEmpty()) {
            base = IMAGE_TYPES.getOrDefault(extension(url), "");
        }
        // A non-empty stored type outside the table, such as "text/html", gives octet-stream even
        // if the URL ends in ".png", because the URL is not consulted then.
        return IMAGE_TYPES.containsValue(base) ? base : "application/octet-stream";
    }

    /** 非已知图片类型的内容只允许作为附件下载。 */
    public static boolean isDownloadOnly(String mediaType) {
        // Null or empty input has an empty base type, which is not in the table, so it counts as
        // download-only.
        return !IMAGE_TYPES.containsValue(baseType(mediaType));
    }

    /** 上传文件的图片类型：先看文件名扩展名，再看声明的 Content-Type；不支持时返回 null。 */
    static String imageTypeOf(String fileName, String contentType) {
        // The extension wins over the declared type: "photo.png" sent as image/jpeg is recorded as
        // image/png.
        String byName = IMAGE_TYPES.get(extension(fileName));
        if (byName != null) {
            return byName;
        }
        String declared = baseType(contentType);
        return IMAGE_TYPES.containsValue(declared) ? declared : null;
    }

    /** MIME 对应的存储扩展名（如 ".png"），未知类型返回空串。 */
    static String extensionFor(String mimeType) {
        // Parameters and case are ignored, so "IMAGE/JPEG; q=1" gives ".jpg"; an unknown type
        // gives an empty string, producing a stored name with no extension.
        String base = baseType(mimeType);
        return IMAGE_TYPES.entrySet().stream()
                .filter(e -> e.getValue().equals(base))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse("");
    }

    private static String baseType(String mime) {
        if (mime == null) {
            return "";
        }
        int semi = mime.indexOf(';');
        // Cuts at the first semicolon, trims and lower-cases with a fixed locale, so the result
        // never depends on the system language.
        return (semi >= 0 ? mime.substring(0, semi) : mime).trim().toLowerCase(Locale.ROOT);
    }

    private static String extension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // A dot counts only after the last slash: "/files/a.b/c" yields "" and "x.tar.PNG" yields
        // ".png"; a name with no dot gives -1, which never exceeds lastIndexOf('/'), so it also
        // yields "".
        return dot > name.lastIndexOf('/') ? name.substring(dot).toLowerCase(Locale.ROOT) : "";
    }
}
