/*
 * Builds and changes the collaborator memberships that a family owner grants on their own
 * families. listManagedCollaborators gathers the families returned by listOwnedNonSample for the
 * operator, loads their active memberships, and joins each membership with its user and family
 * into display rows. addCollaborator checks the operator, the target user and every requested
 * family, upserts one membership per family, and writes one audit entry per family. It then
 * returns the full refreshed list, so callers get every collaborator across all of the operator's
 * families, not only the ones just added.
 */
package com.selrebex.genealogy.service;

import com.selrebex.genealogy.audit.AuditEvent;
import com.selrebex.genealogy.audit.AuditModules;
import com.selrebex.genealogy.dto.CollaboratorAddRequest;
import com.selrebex.genealogy.dto.CollaboratorRowDto;
import com.selrebex.genealogy.entity.FamFamily;
import com.selrebex.genealogy.entity.IamFamilyMembership;
import com.selrebex.genealogy.entity.IamUser;
import com.selrebex.genealogy.repository.FamFamilyRepository;
import com.selrebex.genealogy.repository.IamFamilyMembershipRepository;
import com.selrebex.genealogy.repository.IamUserRepository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class CollaboratorService {

    private final FamFamilyRepository famFamilyRepository;
    private final IamFamilyMembershipRepository membershipRepository;
    private final IamUserRepository userRepository;
    private final AuditService auditService;

    /**
     * A missing or non-positive operator id yields an empty list rather than an error, so
     * anonymous callers simply see no rows.
     */
    public List<CollaboratorRowDto> listManagedCollaborators(Long operatorUserId) {
        if (operatorUserId == null || operatorUserId <= 0) {
            return List.of();
        }
        List<FamFamily> ownedFamilies = famFamilyRepository.listOwnedNonSample(operatorUserId);
        if (ownedFamilies.isEmpty()) {
            return List.of();
        }
        List<Long> familyIds = ownedFamilies.stream().map(FamFamily::getId).collect(Collectors.toList());
        // Looking families up by id in this map avoids one repository call per membership when the
        // rows are assembled below.
        var familyById = ownedFamilies.stream().collect(Collectors.toMap(FamFamily::getId, f -> f));
        List<IamFamilyMembership> memberships = membershipRepository.findByFamilyIdInAndStatus(familyIds, "active");
        if (memberships.isEmpty()) {
            return List.of();
        }
        Set<Long> userIds = memberships.stream().map(IamFamilyMembership::getUserId).collect(Collectors.toSet());
        // Each distinct user is fetched once; several memberships of the same user across families
        // share one IamUser from this map.
        var usersById = userRepository.findAllById(userIds).stream()
                .collect(Collectors.toMap(IamUser::getId, u -> u));
        List<CollaboratorRowDto> rows = new ArrayList<>();
        // Rows follow the order in which the repository returned the memberships, one row per
        // family a user belongs to.
        for (IamFamilyMembership m : memberships) {
            IamUser u = usersById.get(m.getUserId());
            FamFamily family = familyById.get(m.getFamilyId());
            // A membership whose user or family is not in the loaded maps is skipped silently
            // instead of producing a partial row.
            if (u == null || family == null) {
                continue;
            }
            rows.add(CollaboratorRowDto.builder()
                    .membershipId(m.getId())
                    .userId(u.getId())
                    .account(u.getAccount())
                    .nickname(u.getNickname())
                    .familyId(family.getId())
                    .familyName(family.getFamilyName())
                    .roleCode(m.getRoleCode())
                    .status(m.getStatus())
                    .build());
        }
        return rows;
    }

    /**
     * Spring rolls back on the IllegalArgumentException thrown for any later family, so a request
     * with one foreign or sample family saves no membership at all.
     */
    @Transactional
    public List<CollaboratorRowDto> addCollaborator(Long operatorUserId, CollaboratorAddRequest req) {
        if (operatorUserId == null || operatorUserId <= 0) {
            throw new IllegalArgumentException("请先登录");
        }
        // The comparison assumes a non-null target user id in the request.
        if (req.getUserId().equals(operatorUserId)) {
            throw new IllegalArgumentException("不能将自己添加为协作者");
        }
        // The target must exist and have status "active"; an unknown user and an inactive user
        // both give the same "account does not exist" error.
        IamUser targetUser = userRepository.findById(req.getUserId())
                .filter(u -> "active".equals(u.getStatus()))
                .orElseThrow(() -> new IllegalArgumentException("协作者账号不存在"));

        String roleCode = normalizeRoleCode(req.getRoleCode());
        // Duplicate ids collapse here, so a request for families [5, 5, 7] saves two memberships
        // and writes two audit entries. HashSet iteration order is unspecified, so families are
        // processed in no fixed order.
        Set<Long> familyIds = new HashSet<>(req.getFamilyIds());
        LocalDateTime now = LocalDateTime.now();

        for (Long fid : familyIds) {
            FamFamily family = famFamilyRepository.findById(fid)
                    .filter(f -> "active".equals(f.getStatus()))
                    .orElseThrow(() -> new IllegalArgumentException("家族不存在"));
            // A null isSample passes this check; only the exact value 1 blocks a family.
            if (Integer.valueOf(1).equals(family.getIsSample())) {
                throw new IllegalArgumentException("示例家族不可分配协作权限");
            }
            // Only the family owner may add collaborators, and the error names the family so the
            // caller can tell which requested id failed.
            if (!operatorUserId.equals(family.getOwnerUserId())) {
                throw new IllegalArgumentException("仅族谱管理员可为家族「" + family.getFamilyName() + "」添加协作者");
            }
            // An existing membership for this family and user is reused, whatever its status, so
            // re-adding reactivates it and overwrites its role instead of creating a duplicate
            // row.
            IamFamilyMembership membership = membershipRepository
                    .findFirstByFamilyIdAndUserId(fid, targetUser.getId())
                    .orElseGet(IamFamilyMembership::new);
            membership.setFamilyId(fid);
            membership.setUserId(targetUser.getId());
            membership.setRoleCode(roleCode);
            membership.setStatus("active");
            // createdAt is kept on a reused membership; only updatedAt moves to the shared
            // timestamp taken before the loop.
            if (membership.getCreatedAt() == null) {
                membership.setCreatedAt(now);
            }
            membership.setUpdatedAt(now);
            membershipRepository.save(membership);

            String collaboratorLabel = AuditService.formatOperator(targetUser);
            auditService.log(AuditEvent.builder()
                    .familyId(fid)
                    .moduleCode(AuditModules.COLLABORATOR)
                    .action("添加")
                    .entityType("collaborator")
                    .entityId(targetUser.getId())
                    .entityNameSnapshot(collaboratorLabel)
                    .summaryZh("添加 协作者 " + collaboratorLabel + "（" + roleCode + "）")
                    .build());
        }
        // Reloads from the repositories so the response reflects the saved state across all of the
        // operator's families.
        return listManagedCollaborators(operatorUserId);
    }

    /**
     * Any non-blank text is accepted as a role after trimming; no list of allowed codes is checked
     * here.
     */
    private String normalizeRoleCode(String roleCode) {
        if (!StringUtils.hasText(roleCode)) {
            throw new IllegalArgumentException("协作权限不能为空");
        }
        return roleCode.trim();
    }
}
