/*
 * An unchecked exception for a refused membership-gated feature: the message goes to
 * RuntimeException and the feature key is kept beside it.
 */
package com.selrebex.genealogy.common;

/**
 * Carries the locked feature key, which the handler returns with upgradeRequired under code 403.
 */
public class MembershipFeatureLockedException extends RuntimeException {
    private final String feature;

    public MembershipFeatureLockedException(String feature, String message) {
        super(message);
        this.feature = feature;
    }

    public String getFeature() { return feature; }
}
