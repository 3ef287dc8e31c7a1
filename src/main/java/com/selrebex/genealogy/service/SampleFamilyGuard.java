/*
 * Blocks writes to sample families. assertWritable loads the family and throws
 * IllegalArgumentException when its sample flag is 1, using a caller-chosen message for each data
 * area. isSampleFamily answers the same question without throwing.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.entity.FamFamily;
import com.selrebex.genealogy.repository.FamFamilyRepository;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * 示例家族只读门禁：is_sample=1 时拒绝写操作。
 */
@Service
@RequiredArgsConstructor
public class SampleFamilyGuard {

    public static final String MSG_DEFAULT = "示例家族为只读，无法修改数据";
    public static final String MSG_MEMBER = "示例家族为只读，无法修改族丁数据";
    public static final String MSG_LINEAGE = "示例家族为只读，无法修改世系数据";
    public static final String MSG_DOCUMENT = "示例家族为只读，无法保存文献数据";
    public static final String MSG_BOOK = "示例家族为只读，无法修改谱书数据";

    private final FamFamilyRepository famFamilyRepository;

    public void assertWritable(Long familyId) {
        assertWritable(familyId, MSG_DEFAULT);
    }

    public void assertWritable(Long familyId, String message) {
        if (familyId == null) {
            throw new IllegalArgumentException("familyId 不能为空");
        }
        // A missing family and a family whose status is not active raise the same not-found error,
        // so an inactive family fails here before the sample check runs.
        FamFamily family = famFamilyRepository.findById(familyId)
                .filter(f -> "active".equals(f.getStatus()))
                .orElseThrow(() -> new IllegalArgumentException("家族不存在"));
        if (Integer.valueOf(1).equals(family.getIsSample())) {
            // A null message falls back to the default text.
            throw new IllegalArgumentException(message != null ? message : MSG_DEFAULT);
        }
    }

    public boolean isSampleFamily(Long familyId) {
        if (familyId == null) {
            return false;
        }
        // Unlike assertWritable, this ignores status and returns false for an unknown id.
        return famFamilyRepository.findById(familyId)
                .map(f -> Integer.valueOf(1).equals(f.getIsSample()))
                .orElse(false);
    }
}
