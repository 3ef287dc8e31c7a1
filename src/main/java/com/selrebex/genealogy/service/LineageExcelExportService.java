/*
 * Exports one lineage's active members to an xlsx workbook and returns the file name with the
 * bytes. export loads the members and drops those the output filter rejects, plus any partner
 * whose host is dropped. It then loads per-member profile maps, groups children by parent and
 * partners by host, and orders clan rows by generation and sibling order, with each host's
 * partners right after the host. It writes a summary row, a header row and one row per member.
 * writeMemberRow reads the lookup maps built in export to fill in relatives and the names of
 * children. Failures while building or writing the workbook are rethrown as IllegalStateException.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.dto.LineageStatisticsDto;
import com.selrebex.genealogy.entity.LineLineage;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.repository.LineLineageRepository;
import com.selrebex.genealogy.repository.LineMemberRepository;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 世系成员 Excel 导出：按世代与同辈顺序排列，婚配成员紧随本体。
 */
@Service
public class LineageExcelExportService {

    /**
     * Holds the suggested download file name and the complete xlsx content.
     */
    public record ExportFile(String filename, byte[] bytes) {}

    /**
     * The export date in the summary row and the file name uses this fixed zone, not the server
     * default.
     */
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy.MM.dd");

    /**
     * The order here must match the values array in writeMemberRow. Index 21 is the intro column,
     * which the width and wrap code refer to by number.
     */
    private static final String[] HEADERS = {
        "世数", "谱名", "类别", "性别", "婚配关系", "祖父", "父亲", "母亲", "夫/妻id", "排行",
        "常用名", "出生日期", "是否健在", "去世日期", "葬地", "享年", "学校", "学历", "工作单位", "职位",
        "赞语", "简介", "生子", "生女"
    };

    private final LineLineageRepository lineageRepository;
    private final LineMemberRepository memberRepository;
    private final MemberProfileLoader profileLoader;
    private final MemberOutputFilter outputFilter;
    private final MarriageMatchResolver marriageMatchResolver;
    private final LineageStatisticsService lineageStatisticsService;

    /**
     * A null id or an unknown lineage throws IllegalArgumentException before any workbook is
     * built.
     */
    @Transactional(readOnly = true)
    public ExportFile export(Long lineageId) {
        if (lineageId == null) {
            throw new IllegalArgumentException("lineageId 不能为空");
        }
        LineLineage lineage = lineageRepository.findById(lineageId)
            .orElseThrow(() -> new IllegalArgumentException("世系不存在"));
        List<LineMember> all = memberRepository.findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(
            lineageId,
            "active"
        );
        // byId holds every active member, including those filtered out below, so father,
        // grandfather, mother and host names still resolve when those relatives are not exported.
        Map<Long, LineMember> byId = new HashMap<>();
        for (LineMember m : all) {
            byId.put(m.getId(), m);
        }
        Set<Long> excludedDescendants = outputFilter.excludedDescendantIds(all);
        List<LineMember> exportable = new ArrayList<>();
        for (LineMember m : all) {
            if (excludedDescendants.contains(m.getId())) {
                continue;
            }
            if (!outputFilter.includeInLineageTable(m, byId)) {
                continue;
            }
            // A partner is exported only if its host exists, is not an excluded descendant and
            // passes the same table filter.
            if (m.getAttachedToMemberId() != null) {
                LineMember host = byId.get(m.getAttachedToMemberId());
                if (host == null || excludedDescendants.contains(host.getId())
                    || !outputFilter.includeInLineageTable(host, byId)) {
                    continue;
                }
            }
            exportable.add(m);
        }
        Map<Long, Map<String, Object>> profiles = profileLoader.loadProfiles(exportable);
        Map<Long, List<LineMember>> childrenByParent = new HashMap<>();
        Map<Long, List<LineMember>> partnersByHost = new HashMap<>();
        // childrenByParent holds only exported clan members, so filtered-out children never appear
        // in the sons and daughters columns; partnersByHost holds only attached members.
        for (LineMember m : exportable) {
            if (m.getParentMemberId() != null && m.getAttachedToMemberId() == null) {
                childrenByParent.computeIfAbsent(m.getParentMemberId(), k -> new ArrayList<>()).add(m);
            }
            if (m.getAttachedToMemberId() != null) {
                partnersByHost.computeIfAbsent(m.getAttachedToMemberId(), k -> new ArrayList<>()).add(m);
            }
        }
        for (List<LineMember> kids : childrenByParent.values()) {
            kids.sort(LineageDisplayOrderService.memberOrderComparator());
        }
        // Partners are ordered by siblingSort (null counts as 0) and then id, not by display
        // order.
        for (List<LineMember> partners : partnersByHost.values()) {
            partners.sort(Comparator.comparingInt((LineMember p) -> p.getSiblingSort() == null ? 0 : p.getSiblingSort())
                .thenComparingLong(LineMember::getId));
        }
        List<LineMember> ordered = orderForExport(exportable, partnersByHost);
        LineageStatisticsDto stats = lineageStatisticsService.statistics(lineageId);
        String exportDate = LocalDate.now(ZONE).format(DATE_FMT);
        Long familyId = lineage.getFamily() == null ? null : lineage.getFamily().getId();

        // try-with-resources closes both the workbook and the buffer, including on failure.
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("世系导出");
            CellStyle headerStyle = wb.createCellStyle();
            Font bold = wb.createFont();
            bold.setBold(true);
            headerStyle.setFont(bold);
            CellStyle wrapStyle = wb.createCellStyle();
            wrapStyle.setWrapText(true);

            writeSummaryRow(
                sheet,
                0,
                lineage.getLineageName(),
                stats,
                exportDate,
                headerStyle
            );
            writeColumnHeaderRow(sheet, 1, headerStyle);

            // Rows 0 and 1 are taken by the summary and the column headers.
            int rowIdx = 2;
            for (LineMember m : ordered) {
                // A member without a profile gets an empty map, so its profile cells come out
                // blank.
                Map<String, Object> profile = profiles.getOrDefault(m.getId(), Map.of());
                Row row = sheet.createRow(rowIdx++);
                writeMemberRow(row, m, profile, byId, profiles, childrenByParent, familyId, wrapStyle);
            }
            // Auto-sized widths are clamped to 2500..12000 in POI units (1/256 of a character
            // width), so short columns stay readable and long text does not stretch a column
            // without limit.
            for (int c = 0; c < HEADERS.length; c++) {
                sheet.autoSizeColumn(c);
                int width = sheet.getColumnWidth(c);
                if (width < 2500) {
                    sheet.setColumnWidth(c, 2500);
                } else if (width > 12000) {
                    sheet.setColumnWidth(c, 12000);
                }
            }
            // The intro column is set to a fixed width after the clamp loop, which overrides its
            // clamped width.
            sheet.setColumnWidth(21, 14000);
            wb.write(out);
            String safeName = sanitizeFilename(lineage.getLineageName());
            return new ExportFile(safeName + "_" + exportDate + ".xlsx", out.toByteArray());
        } catch (Exception ex) {
            // Checked IO errors and POI runtime errors are both wrapped, with the cause kept.
            throw new IllegalStateException("导出 Excel 失败：" + ex.getMessage(), ex);
        }
    }

    /** 宗族分支（本体）优先，婚配成员紧随其后 */
    private List<LineMember> orderForExport(
        List<LineMember> exportable,
        Map<Long, List<LineMember>> partnersByHost
    ) {
        // Only clan rows (not attached) drive the order. They sort by generation (null counts as
        // 0, so it comes first), then orderKey, then id, across the whole generation and not
        // grouped by parent. Example: generation 3 with keys 2 and 1 under different fathers sorts
        // key 1 first.
        List<LineMember> clan = new ArrayList<>();
        for (LineMember m : exportable) {
            if (m.getAttachedToMemberId() == null) {
                clan.add(m);
            }
        }
        clan.sort(Comparator.comparingInt((LineMember m) -> m.getGenerationNo() == null ? 0 : m.getGenerationNo())
            .thenComparingInt(LineageDisplayOrderService::orderKey)
            .thenComparingLong(LineMember::getId));

        Set<Long> seenPartners = new HashSet<>();
        List<LineMember> ordered = new ArrayList<>();
        for (LineMember host : clan) {
            ordered.add(host);
            for (LineMember partner : partnersByHost.getOrDefault(host.getId(), List.of())) {
                ordered.add(partner);
                seenPartners.add(partner.getId());
            }
        }
        // Partners whose host is not among the clan rows, for example a host that is itself
        // attached, are appended at the end in load order.
        for (LineMember m : exportable) {
            if (m.getAttachedToMemberId() != null && !seenPartners.contains(m.getId())) {
                ordered.add(m);
            }
        }
        return ordered;
    }

    private void writeSummaryRow(
        Sheet sheet,
        int rowIndex,
        String lineageName,
        LineageStatisticsDto stats,
        String exportDate,
        CellStyle style
    ) {
        Row row = sheet.createRow(rowIndex);
        // Label and value cells alternate, with three blank cells after the lineage name, so the
        // count labels start at column 5.
        Object[] cells = {
            "谱名", nullToEmpty(lineageName),
            "", "", "", "总人数", stats.getTotalCount(),
            "男性", stats.getMaleCount(),
            "女性", stats.getFemaleCount(),
            "红丁人数", stats.getRedDingCount(),
            "导出时间", exportDate
        };
        for (int i = 0; i < cells.length; i++) {
            Cell cell = row.createCell(i);
            Object v = cells[i];
            // Counts are written as numeric cells so Excel can calculate with them; any other
            // value becomes text, and null becomes empty.
            if (v instanceof Number n) {
                cell.setCellValue(n.doubleValue());
            } else {
                cell.setCellValue(v == null ? "" : String.valueOf(v));
            }
            cell.setCellStyle(style);
        }
    }

    private void writeColumnHeaderRow(Sheet sheet, int rowIndex, CellStyle style) {
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < HEADERS.length; i++) {
            Cell cell = row.createCell(i);
            cell.setCellValue(HEADERS[i]);
            cell.setCellStyle(style);
        }
    }

    private void writeMemberRow(
        Row row,
        LineMember m,
        Map<String, Object> profile,
        Map<Long, LineMember> byId,
        Map<Long, Map<String, Object>> profiles,
        Map<Long, List<LineMember>> childrenByParent,
        Long familyId,
        CellStyle wrapStyle
    ) {
        String kind = m.getNodeKind();
        String category = categoryOf(m);
        boolean partner = m.getAttachedToMemberId() != null;
        LineMember host = partner ? byId.get(m.getAttachedToMemberId()) : null;

        // A partner with no generation number shows its host's generation.
        Integer genNo = m.getGenerationNo();
        if (genNo == null && host != null) {
            genNo = host.getGenerationNo();
        }

        String grandfather = "";
        String father = "";
        String mother = "";
        String spouseId = "";
        // Father and grandfather come from the parent chain, and mother comes from the profile's
        // motherMemberId. Each stays empty when the id is missing or not in byId.
        if (!partner) {
            LineMember fatherMember = m.getParentMemberId() == null ? null : byId.get(m.getParentMemberId());
            if (fatherMember != null) {
                father = displayName(fatherMember);
                if (fatherMember.getParentMemberId() != null) {
                    LineMember gf = byId.get(fatherMember.getParentMemberId());
                    if (gf != null) {
                        grandfather = displayName(gf);
                    }
                }
            }
            Long motherId = longVal(profile.get("motherMemberId"));
            if (motherId != null) {
                LineMember motherMember = byId.get(motherId);
                if (motherMember != null) {
                    mother = displayName(motherMember);
                }
            }
        } else if (host != null) {
            spouseId = String.valueOf(host.getId());
        }

        // Only partners get a marriage label, which is resolved from the family id, the node kind
        // and the profile.
        String marriage = partner ? marriageMatchResolver.resolveLabel(familyId, m.getNodeKind(), profile) : "";

        String sons = "";
        String daughters = "";
        if (!partner) {
            List<LineMember> kids = childrenByParent.getOrDefault(m.getId(), List.of());
            sons = joinNames(kids, true);
            daughters = joinNames(kids, false);
        } else if ("FEMALE_SPOUSE_OF_MALE".equals(kind) && host != null) {
            List<LineMember> hostKids = childrenByParent.getOrDefault(host.getId(), List.of());
            List<LineMember> mine = filterByMother(hostKids, profiles, m.getId());
            List<LineMember> use = mine.isEmpty() ? hostKids : mine;
            sons = joinNames(use, true);
            daughters = joinNames(use, false);
        } else if ("SON_IN_LAW".equals(kind) && host != null) {
            List<LineMember> hostKids = childrenByParent.getOrDefault(host.getId(), List.of());
            sons = joinNames(hostKids, true);
            daughters = joinNames(hostKids, false);
        }

        String intro = str(profile.get("intro"));
        Object[] values = {
            genNo == null ? "" : String.valueOf(genNo),
            displayName(m),
            category,
            genderLabel(m),
            marriage,
            grandfather,
            father,
            mother,
            spouseId,
            str(profile.get("birthOrderLabel")),
            str(profile.get("commonName")),
            str(profile.get("birthDate")),
            livingLabel(m),
            str(profile.get("deathDate")),
            str(profile.get("burialPlace")),
            profile.get("ageAtDeath") == null ? "" : String.valueOf(profile.get("ageAtDeath")),
            str(profile.get("school")),
            str(profile.get("educationText")),
            str(profile.get("workUnit")),
            str(profile.get("positionTitle")),
            str(profile.get("praise")),
            intro,
            sons,
            daughters
        };
        for (int i = 0; i < values.length; i++) {
            Cell cell = row.createCell(i);
            cell.setCellValue(values[i] == null ? "" : String.valueOf(values[i]));
            // Only a multi-line intro gets the wrap style, so its line breaks show in the cell.
            if (i == 21 && intro.contains("\n")) {
                cell.setCellStyle(wrapStyle);
            }
        }
    }

    /**
     * A child without a parsable motherMemberId never matches.
     */
    private List<LineMember> filterByMother(
        List<LineMember> kids,
        Map<Long, Map<String, Object>> profiles,
        Long motherId
    ) {
        List<LineMember> out = new ArrayList<>();
        for (LineMember k : kids) {
            Map<String, Object> p = profiles.getOrDefault(k.getId(), Map.of());
            Long mid = longVal(p.get("motherMemberId"));
            if (motherId.equals(mid)) {
                out.add(k);
            }
        }
        return out;
    }

    /**
     * Sons are MALE_DING children and daughters are FEMALE_BIO children; other kinds are ignored,
     * blank names are dropped and the rest are joined with "/", for example "A/B".
     */
    private String joinNames(List<LineMember> kids, boolean sons) {
        return kids.stream()
            .filter(k -> sons
                ? "MALE_DING".equals(k.getNodeKind())
                : "FEMALE_BIO".equals(k.getNodeKind()))
            .map(this::displayName)
            .filter(s -> !s.isEmpty())
            .collect(Collectors.joining("/"));
    }

    private String categoryOf(LineMember m) {
        // Unknown kinds give an empty category.
        return switch (m.getNodeKind()) {
            case "MALE_DING", "FEMALE_BIO" -> "族丁";
            case "FEMALE_SPOUSE_OF_MALE" -> "配偶";
            case "SON_IN_LAW" -> "女婿";
            default -> "";
        };
    }

    private String genderLabel(LineMember m) {
        String kind = m.getNodeKind();
        if ("FEMALE_SPOUSE_OF_MALE".equals(kind) || "FEMALE_BIO".equals(kind)) {
            return "女";
        }
        if ("MALE_DING".equals(kind) || "SON_IN_LAW".equals(kind)) {
            return "男";
        }
        return "";
    }

    private String livingLabel(LineMember m) {
        Integer living = m.getIsLiving();
        // Only an explicit 0 gives "否"; null and any other value give "是".
        return living == null || living != 0 ? "是" : "否";
    }

    /**
     * The given name is preferred over the full name; both are trimmed, and a null member or
     * missing names give "".
     */
    private String displayName(LineMember m) {
        if (m == null) {
            return "";
        }
        String given = m.getDisplayGiven();
        if (given != null && !given.isBlank()) {
            return given.trim();
        }
        String full = m.getDisplayFullName();
        return full == null ? "" : full.trim();
    }

    private static String sanitizeFilename(String name) {
        String n = name == null || name.isBlank() ? "世系" : name.trim();
        // Characters that file systems reject, along with CR, LF and tab, become "_", so "a/b:c"
        // gives "a_b_c". The result is then cut to 80 characters.
        n = n.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
        if (n.length() > 80) {
            n = n.substring(0, 80);
        }
        return n;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * The literal text "null" is treated as empty, as is a null value.
     */
    private static String str(Object v) {
        if (v == null) {
            return "";
        }
        String s = String.valueOf(v).trim();
        return "null".equals(s) ? "" : s;
    }

    /**
     * Numbers are converted directly and other values are parsed as text, so " 42 " gives 42;
     * anything unparsable gives null.
     */
    private static Long longVal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        try {
            return Long.parseLong(String.valueOf(v).trim());
        } catch (Exception e) {
            return null;
        }
    }

    public LineageExcelExportService(
        final LineLineageRepository lineageRepository,
        final LineMemberRepository memberRepository,
        final MemberProfileLoader profileLoader,
        final MemberOutputFilter outputFilter,
        final MarriageMatchResolver marriageMatchResolver,
        final LineageStatisticsService lineageStatisticsService
    ) {
        this.lineageRepository = lineageRepository;
        this.memberRepository = memberRepository;
        this.profileLoader = profileLoader;
        this.outputFilter = outputFilter;
        this.marriageMatchResolver = marriageMatchResolver;
        this.lineageStatisticsService = lineageStatisticsService;
    }
}
