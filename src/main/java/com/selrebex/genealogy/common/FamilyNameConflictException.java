/*
 * Unchecked error for a family name the user already has. The handler turns it into a 409 response
 * that carries the name.
 */
package com.selrebex.genealogy.common;

public class FamilyNameConflictException extends RuntimeException {
    private final String conflictFamilyName;

    public FamilyNameConflictException(String conflictFamilyName) {
        super("您已有同名家族「" + conflictFamilyName + "」，请修改名称后再导入");
        this.conflictFamilyName = conflictFamilyName;
    }

    public String getConflictFamilyName() { return conflictFamilyName; }
}
