/*
 * Stand-in for the sign-in and permission centre's client library (not part of this module):
 * a model class handed out by ResoucesClient.
 */
package com.dradavo.joint.resouces.model;

/** 一张表的数据权限：表编码与过滤 SQL */
public class DataresourcesDataModel {
    private final String code;
    private final String sql;

    public DataresourcesDataModel(String code, String sql) {
        this.code = code;
        this.sql = sql;
    }

    public String getCode() {
        return code;
    }

    public String getSql() {
        return sql;
    }
}
