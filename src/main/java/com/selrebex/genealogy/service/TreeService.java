/*
 * Builds the flat node list for a lineage's tree view. It loads active, non-deleted members
 * ordered by parent id then sibling sort, and keeps that order in the output. It then batch-loads
 * rank and generation-gap labels from the male-ding and female-bio profile tables and attaches
 * them per member. Nodes refer to parents by id, so the caller assembles any nesting. Each stage's
 * duration is logged at info level.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.dto.TreeNodeDto;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.repository.LineMemberRepository;
import com.selrebex.genealogy.repository.LineProfileFemaleBioDaughterRepository;
import com.selrebex.genealogy.repository.LineProfileMaleDingRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TreeService {
    private static final Logger log = LoggerFactory.getLogger(TreeService.class);

    private final LineMemberRepository lineMemberRepository;
    private final LineProfileMaleDingRepository maleDingRepository;
    private final LineProfileFemaleBioDaughterRepository daughterRepository;

    /**
     * Rejects a null lineage id before any query. An empty lineage returns an empty list.
     */
    public List<TreeNodeDto> tree(Long lineageId) {
        if (lineageId == null) {
            throw new IllegalArgumentException("lineageId 不能为空");
        }
        // Checkpoints in nanoseconds. The logged durations are integer-divided to milliseconds, so
        // a stage shorter than 1 ms logs 0.
        long t0 = System.nanoTime();
        var members = lineMemberRepository.findByLineage_IdAndDeletedAtIsNullAndRecordStatusOrderByParentMemberIdAscSiblingSortAsc(lineageId, "active");
        long tLoad = System.nanoTime();
        // At most two extra queries, one per profile kind, whatever the member count.
        Map<Long, ProfileExtras> extrasMap = loadProfileExtras(members);
        long tExtras = System.nanoTime();
        List<TreeNodeDto> nodes = members.stream().map(m -> toNode(m, extrasMap)).collect(Collectors.toList());
        long tEnd = System.nanoTime();
        log.info("[MemberCreateTiming][TreeAPI] lineageId={} nodeCount={} loadMembersMs={} loadExtrasMs={} mapDtoMs={} totalMs={}",
                lineageId,
                nodes.size(),
                (tLoad - t0) / 1_000_000,
                (tExtras - tLoad) / 1_000_000,
                (tEnd - tExtras) / 1_000_000,
                (tEnd - t0) / 1_000_000);
        return nodes;
    }

    /** 从男丁与女儿的 profile 读取排行与代际标签。 */
    private Map<Long, ProfileExtras> loadProfileExtras(List<LineMember> members) {
        Map<Long, ProfileExtras> map = new HashMap<>();
        // Profiles are fetched by member id, and results are keyed by each profile's memberId.
        // Members of any other node kind get no labels.
        List<Long> maleIds = members.stream()
                .filter(m -> "MALE_DING".equals(m.getNodeKind()))
                .map(LineMember::getId)
                .toList();
        // Skips the query entirely when there are no members of this kind.
        if (!maleIds.isEmpty()) {
            maleDingRepository.findAllById(maleIds).forEach(p -> putExtras(
                    map,
                    p.getMemberId(),
                    p.getBirthOrderLabel(),
                    p.getGenerationGapLabelText()));
        }
        List<Long> daughterIds = members.stream()
                .filter(m -> "FEMALE_BIO".equals(m.getNodeKind()))
                .map(LineMember::getId)
                .toList();
        if (!daughterIds.isEmpty()) {
            daughterRepository.findAllById(daughterIds).forEach(p -> putExtras(
                    map,
                    p.getMemberId(),
                    p.getBirthOrderLabel(),
                    p.getGenerationGapLabelText()));
        }
        return map;
    }

    private void putExtras(Map<Long, ProfileExtras> map, Long memberId, String birthOrderLabel, String gapLabel) {
        // A blank rank becomes null, and a kept rank is not trimmed. The gap label is trimmed.
        String rank = birthOrderLabel != null && !birthOrderLabel.isBlank() ? birthOrderLabel : null;
        String gap = gapLabel != null && !gapLabel.isBlank() ? gapLabel.trim() : null;
        // A member is added only when at least one label has text, so absence from the map means
        // both labels are null.
        if (rank != null || gap != null) {
            map.put(memberId, new ProfileExtras(rank, gap));
        }
    }

    private TreeNodeDto toNode(LineMember m, Map<Long, ProfileExtras> extrasMap) {
        // A missing entry yields null for both label fields.
        ProfileExtras extras = extrasMap.get(m.getId());
        return TreeNodeDto.builder()
                .id(m.getId())
                .lineageId(m.getLineage().getId())
                .parentMemberId(m.getParentMemberId())
                .generationNo(m.getGenerationNo())
                .siblingSort(m.getSiblingSort())
                .nodeKind(m.getNodeKind())
                .displayFullName(m.getDisplayFullName())
                .isLiving(m.getIsLiving())
                .attachedToMemberId(m.getAttachedToMemberId())
                .attachmentRole(m.getAttachmentRole())
                .birthOrderLabel(extras != null ? extras.birthOrderLabel() : null)
                .generationGapLabelText(extras != null ? extras.generationGapLabelText() : null)
                .build();
    }

    private record ProfileExtras(String birthOrderLabel, String generationGapLabelText) {
    }
}
