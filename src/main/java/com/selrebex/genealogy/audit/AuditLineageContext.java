/*
 * Builds a lineage id-and-name snapshot for audit records, either by looking it up in the
 * repository or by reading the lineage already attached to a member.
 */
package com.selrebex.genealogy.audit;

import com.selrebex.genealogy.entity.LineLineage;
import com.selrebex.genealogy.entity.LineMember;
import com.selrebex.genealogy.repository.LineLineageRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Resolves 世系 snapshot for audit records. */
@Component
@RequiredArgsConstructor
public class AuditLineageContext {

    private final LineLineageRepository lineageRepository;

    /**
     * A null id and an id with no stored lineage both give the all-null snapshot instead of
     * throwing.
     */
    public LineageSnapshot resolve(Long lineageId) {
        if (lineageId == null) {
            return LineageSnapshot.empty();
        }
        return lineageRepository.findById(lineageId)
                .map(l -> new LineageSnapshot(l.getId(), l.getLineageName()))
                .orElse(LineageSnapshot.empty());
    }

    public LineageSnapshot fromMember(LineMember member) {
        if (member == null) {
            return LineageSnapshot.empty();
        }
        // Reads the attached lineage directly, with no repository query. A member without a
        // lineage gets the empty snapshot.
        if (member.getLineage() != null) {
            LineLineage lineage = member.getLineage();
            return new LineageSnapshot(lineage.getId(), lineage.getLineageName());
        }
        return resolve(null);
    }

    public record LineageSnapshot(Long lineageId, String lineageName) {
        /**
         * Both fields are null, meaning no lineage is known.
         */
        static LineageSnapshot empty() {
            return new LineageSnapshot(null, null);
        }
    }
}
