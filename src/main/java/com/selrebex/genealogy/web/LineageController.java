/*
 * Serves the lineage endpoints: listing a family's lineages, reading one, computing its
 * statistics, exporting it as an Excel workbook, and creating, updating, deleting and reordering.
 * Each handler passes path ids, query parameters or validated bodies straight to LineageService,
 * LineageStatisticsService or LineageExcelExportService. Results are wrapped in ApiResponse,
 * except the export, which returns raw bytes. No request user is resolved here, so services
 * receive only ids and request bodies.
 */
package com.selrebex.genealogy.web;

import com.selrebex.genealogy.common.ApiResponse;
import com.selrebex.genealogy.dto.DocReorderRequest;
import com.selrebex.genealogy.dto.LineageCreateRequest;
import com.selrebex.genealogy.dto.LineageDetailDto;
import com.selrebex.genealogy.dto.LineageRowDto;
import com.selrebex.genealogy.dto.LineageStatisticsDto;
import com.selrebex.genealogy.dto.LineageUpdateRequest;
import com.selrebex.genealogy.service.LineageExcelExportService;
import com.selrebex.genealogy.service.LineageService;
import com.selrebex.genealogy.service.LineageStatisticsService;

import jakarta.validation.Valid;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@AllArgsConstructor
public class LineageController {

    private final LineageService lineageService;
    private final LineageStatisticsService lineageStatisticsService;
    private final LineageExcelExportService lineageExcelExportService;

    @GetMapping("/lineages")
    public ApiResponse<List<LineageRowDto>> lineages(@RequestParam("familyId") Long familyId) {
        return ApiResponse.ok(lineageService.listByFamily(familyId));
    }

    @GetMapping("/lineages/{id}")
    public ApiResponse<LineageDetailDto> lineageDetail(@PathVariable("id") Long id) {
        return ApiResponse.ok(lineageService.getLineageDetail(id));
    }

    @GetMapping("/lineages/{id}/statistics")
    public ApiResponse<LineageStatisticsDto> lineageStatistics(@PathVariable("id") Long id,
                                                               @RequestParam(value = "fromGeneration", required = false) Integer fromGeneration,
                                                               @RequestParam(value = "toGeneration", required = false) Integer toGeneration,
                                                               @RequestParam(value = "includeDaughterCount", required = false, defaultValue = "false") boolean includeDaughterCount) {
        // fromGeneration and toGeneration are optional and arrive as null when omitted, while
        // includeDaughterCount defaults to false. For example, ?fromGeneration=3 calls
        // statistics(id, 3, null, false).
        return ApiResponse.ok(lineageStatisticsService.statistics(id, fromGeneration, toGeneration, includeDaughterCount));
    }

    @GetMapping("/lineages/{id}/export.xlsx")
    public ResponseEntity<byte[]> exportLineageExcel(@PathVariable("id") Long id) {
        // The whole workbook is held in memory as a byte array and returned as one body, and
        // Spring derives Content-Length from the array.
        LineageExcelExportService.ExportFile file = lineageExcelExportService.export(id);
        // This uses the same encoding as the family backup download: spaces are turned from + into
        // %20 so the filename* parameter decodes correctly.
        String filename = URLEncoder.encode(file.filename(), StandardCharsets.UTF_8).replace("+", "%20");
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + filename)
                .body(file.bytes());
    }

    @PostMapping("/lineages")
    public ApiResponse<LineageRowDto> createLineage(@Valid @RequestBody LineageCreateRequest request) {
        return ApiResponse.ok(lineageService.createLineage(request));
    }

    @PutMapping("/lineages/{id}")
    public ApiResponse<LineageDetailDto> updateLineage(@PathVariable("id") Long id,
                                                        @Valid @RequestBody LineageUpdateRequest request) {
        // Update returns the full detail DTO, whereas create returns only the row DTO.
        return ApiResponse.ok(lineageService.updateLineage(id, request));
    }

    /**
     * Reordering is scoped by the familyId path segment rather than a lineage id, and the new
     * order comes in the validated DocReorderRequest.
     */
    @PutMapping("/families/{familyId}/lineages/reorder")
    public ApiResponse<Void> reorderLineages(@PathVariable("familyId") Long familyId,
                                             @Valid @RequestBody DocReorderRequest request) {
        lineageService.reorderLineages(familyId, request);
        return ApiResponse.ok();
    }

    @DeleteMapping("/lineages/{id}")
    public ApiResponse<Void> deleteLineage(@PathVariable("id") Long id) {
        lineageService.deleteLineage(id);
        return ApiResponse.ok();
    }
}
