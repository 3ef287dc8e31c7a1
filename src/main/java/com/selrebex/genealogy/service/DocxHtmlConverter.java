/*
 * Converts a .docx stream into an HTML fragment wrapped in a tutorial-docx div and writes its
 * pictures as files into imageDir. convert walks the body in order, rendering paragraphs directly
 * and tables as rows of cells whose paragraphs go through the same appendParagraph. A running
 * imageIndex is threaded through every call so pictures are numbered img_1, img_2 and so on across
 * the whole document. If that walk wrote no picture at all, every picture stored in the document
 * is appended at the end instead.
 */
package com.selrebex.genealogy.service;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlink;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class DocxHtmlConverter {

    public String convert(InputStream docxStream, Path imageDir, String imageUrlPrefix) throws Exception {
        // The directory is created before parsing so writePicture can write files straight into
        // it; existing files with the same img_N names are overwritten.
        Files.createDirectories(imageDir);
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"tutorial-docx\">");

        // try-with-resources closes the POI document even when a picture write throws.
        try (XWPFDocument doc = new XWPFDocument(docxStream)) {
            int imageIndex = 0;
            for (IBodyElement element : doc.getBodyElements()) {
                if (element instanceof XWPFParagraph p) {
                    imageIndex = appendParagraph(html, p, doc, imageDir, imageUrlPrefix, imageIndex);
                } else if (element instanceof XWPFTable table) {
                    html.append("<table class=\"tutorial-table\">");
                    for (XWPFTableRow row : table.getRows()) {
                        html.append("<tr>");
                        for (XWPFTableCell cell : row.getTableCells()) {
                            html.append("<td>");
                            for (XWPFParagraph p : cell.getParagraphs()) {
                                imageIndex = appendParagraph(html, p, doc, imageDir, imageUrlPrefix, imageIndex);
                            }
                            html.append("</td>");
                        }
                        html.append("</tr>");
                    }
                    html.append("</table>");
                }
            }
            List<XWPFPictureData> allPics = doc.getAllPictures();
            // This fallback runs only when imageIndex is still 0, so a document whose pictures
            // were all reached through runs never gets them written twice.
            if (allPics != null && !allPics.isEmpty() && imageIndex == 0) {
                for (XWPFPictureData pic : allPics) {
                    imageIndex = writePicture(html, pic, imageDir, imageUrlPrefix, imageIndex);
                }
            }
        }

        html.append("</div>");
        return html.toString();
    }

    private int appendParagraph(StringBuilder html, XWPFParagraph p, XWPFDocument doc, Path imageDir, String imageUrlPrefix, int imageIndex) throws Exception {
        String style = p.getStyle();
        // Style ids beginning with "Heading" or "标题", and the bare ids "1", "2" and "3", are all
        // rendered as h3; every other paragraph becomes p.
        boolean heading = style != null && (style.startsWith("Heading") || style.startsWith("标题") || "1".equals(style) || "2".equals(style) || "3".equals(style));
        html.append(heading ? "<h3>" : "<p>");

        // inline holds HTML not yet flushed, while plainFromRuns holds the matching plain text
        // used later to compare against the paragraph's full text.
        StringBuilder inline = new StringBuilder();
        StringBuilder plainFromRuns = new StringBuilder();
        boolean any = false;
        for (XWPFRun run : p.getRuns()) {
            if (run.getEmbeddedPictures() != null && !run.getEmbeddedPictures().isEmpty()) {
                for (XWPFPicture emb : run.getEmbeddedPictures()) {
                    XWPFPictureData data = emb.getPictureData();
                    if (data != null) {
                        // Pending text is flushed before the image so the picture appears at its
                        // place in the paragraph rather than after all of its text.
                        html.append(inline);
                        inline.setLength(0);
                        imageIndex = writePicture(html, data, imageDir, imageUrlPrefix, imageIndex);
                        any = true;
                    }
                }
            }

            String t = run.text();
            String hyperlinkUrl = resolveHyperlinkUrl(run, doc);
            if (StringUtils.hasText(hyperlinkUrl)) {
                String display = chooseHyperlinkDisplay(t, hyperlinkUrl);
                if (StringUtils.hasText(display)) {
                    any = true;
                    plainFromRuns.append(display);
                    inline.append("<a class=\"tutorial-link\" href=\"")
                            .append(escapeHtml(hyperlinkUrl))
                            .append("\" target=\"_blank\" rel=\"noopener noreferrer\">")
                            .append(escapeHtml(display).replace("\n", "<br/>"))
                            .append("</a>");
                }
                // Link runs skip the bold handling below, so a bold hyperlink is rendered as a
                // plain link.
                continue;
            }

            // 把 run 拼回段落用于展示，并处理加粗
            if (!StringUtils.hasText(t)) {
                continue;
            }
            any = true;
            plainFromRuns.append(t);
            String escaped = escapeHtml(t).replace("\n", "<br/>");
            if (run.isBold()) {
                inline.append("<strong>").append(escaped).append("</strong>");
            } else {
                inline.append(escaped);
            }
        }

        // 兜底：当 run 拼接结果只剩省略号或缺少尾部文本时，用段落完整文本 getText() 补全展示。
        String fullText = p.getText();
        if (StringUtils.hasText(fullText)) {
            String runsPlain = plainFromRuns.toString();
            // For example, runs that yield only "..." while getText returns "See chapter 3..." are
            // replaced by the full escaped text. This drops any bold or link markup already built
            // for the paragraph.
            if (isEllipsisOnly(runsPlain) && !isEllipsisOnly(fullText)) {
                inline.setLength(0);
                inline.append(escapeHtml(fullText).replace("\n", "<br/>"));
                any = true;
            } else if (fullText.length() > runsPlain.length() && fullText.startsWith(runsPlain)
                    && StringUtils.hasText(fullText.substring(runsPlain.length()))) {
                String suffix = fullText.substring(runsPlain.length());
                inline.append(escapeHtml(suffix).replace("\n", "<br/>"));
                any = true;
            }
        }

        html.append(inline);
        if (!any) {
            // A non-breaking space keeps an empty paragraph visible as a blank line instead of
            // collapsing.
            html.append("&nbsp;");
        }
        html.append(heading ? "</h3>" : "</p>");
        return imageIndex;
    }

    private static String resolveHyperlinkUrl(XWPFRun run, XWPFDocument doc) {
        // Only hyperlink runs can carry a URL; ordinary runs always return null and fall through
        // to plain text handling.
        if (!(run instanceof XWPFHyperlinkRun hyperlinkRun)) {
            return null;
        }
        try {
            XWPFHyperlink link = hyperlinkRun.getHyperlink(doc);
            if (link == null || !StringUtils.hasText(link.getURL())) {
                return null;
            }
            String url = link.getURL().trim();
            // Only web and mail links become clickable; a target with any other scheme (such as a
            // script) is dropped and the run is shown as plain text.
            String lower = url.toLowerCase(Locale.ROOT);
            return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("mailto:") ? url : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String chooseHyperlinkDisplay(String text, String url) {
        String t = text == null ? "" : text.trim();
        // The untrimmed text is returned so its spacing survives. Blank text or text of only dots
        // falls back to showing the URL itself.
        if (StringUtils.hasText(t) && !isEllipsisOnly(t)) {
            return text;
        }
        return url;
    }

    private static boolean isEllipsisOnly(String s) {
        if (!StringUtils.hasText(s)) {
            return false;
        }
        // Matches one to eight dots or ellipsis characters after trimming: "..." and "……" match,
        // "a..." and nine dots do not.
        return s.trim().matches("^[.\\u2026…]{1,8}$");
    }

    private int writePicture(StringBuilder html, XWPFPictureData pic, Path imageDir, String imageUrlPrefix, int imageIndex) throws Exception {
        // POI's suggested extension names the file; when none is given, png is used.
        String ext = pic.suggestFileExtension();
        if (!StringUtils.hasText(ext)) {
            ext = "png";
        }
        String fileName = "img_" + (imageIndex + 1) + "." + ext;
        Path target = imageDir.resolve(fileName);
        Files.write(target, pic.getData());
        String url = imageUrlPrefix + "/" + fileName;
        html.append("<p><img src=\"").append(escapeHtml(url)).append("\" alt=\"教程配图\" style=\"max-width:100%;height:auto;\"/></p>");
        // The returned index is what later calls receive, so numbering continues across
        // paragraphs, tables and the trailing fallback.
        return imageIndex + 1;
    }

    private static String escapeHtml(String raw) {
        if (raw == null) {
            return "";
        }
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return raw.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
