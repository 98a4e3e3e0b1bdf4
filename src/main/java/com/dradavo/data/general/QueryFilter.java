/*
 * Parts of a select that DbTable turns into SQL, plus addCaptionField, which tells the caption
 * interceptor to add captions after the select. Only whereParams are bound as parameters; the
 * other strings are pasted into the statement.
 */
package com.dradavo.data.general;

public class QueryFilter implements IQueryFilter {
    private String whereString;
    private Object[] whereParams;
    /**
     * Null or blank selects every column (*).
     */
    private String selectFields;
    /**
     * Follows ORDER BY verbatim; null or blank means no ORDER BY clause.
     */
    private String orderByString;
    /**
     * Parenthesised and ANDed with whereString; interceptors may set it before the SQL is built.
     */
    private String securityFilter;
    private boolean addCaptionField;

    public String getWhereString() {
        return whereString;
    }

    public void setWhereString(String whereString) {
        this.whereString = whereString;
    }

    /** whereString 中 ? 的取值，依次绑定 */
    public Object[] getWhereParams() {
        return whereParams;
    }

    public void setWhereParams(Object[] whereParams) {
        this.whereParams = whereParams;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderByString() {
        return orderByString;
    }

    public void setOrderByString(String orderByString) {
        this.orderByString = orderByString;
    }

    public String getSecurityFilter() {
        return securityFilter;
    }

    @Override
    public void setSecurityFilter(String securityFilter) {
        this.securityFilter = securityFilter;
    }

    public boolean getAddCaptionField() {
        return addCaptionField;
    }

    public void setAddCaptionField(boolean addCaptionField) {
        this.addCaptionField = addCaptionField;
    }
}
