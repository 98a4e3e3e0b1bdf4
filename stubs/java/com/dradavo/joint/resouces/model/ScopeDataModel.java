/*
 * Stand-in for the sign-in and permission centre's client library (not part of this module):
 * a model class handed out by ResoucesClient.
 */
package com.dradavo.joint.resouces.model;

/** 行政区划范围 */
public class ScopeDataModel {
    private String code;
    private String name;
    private String geometry;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGeometry() {
        return geometry;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }
}
