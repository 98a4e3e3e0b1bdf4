package com.dradavo.data.general;

/**
 * DbTable.select ANDs the security filter with the where string, each in its own parentheses.
 */
public interface IQueryFilter {

    /** SQL that the select must also satisfy */
    void setSecurityFilter(String securityFilter);
}
