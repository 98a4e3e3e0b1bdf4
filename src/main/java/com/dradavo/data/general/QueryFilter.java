package com.dradavo.data.general;

public class QueryFilter implements IQueryFilter {
    private String whereString;
    private String selectFields;
    private String orderByString;
    private String securityFilter;
    private boolean addCaptionField;

    public String getWhereString() {
        return whereString;
    }

    public void setWhereString(String whereString) {
        this.whereString = whereString;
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
