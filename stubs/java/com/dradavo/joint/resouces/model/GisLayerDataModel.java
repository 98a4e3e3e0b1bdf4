/*
 * Stand-in for the sign-in and permission centre's client library (not part of this module):
 * a model class handed out by ResoucesClient.
 */
package com.dradavo.joint.resouces.model;

/** 图层权限，编号形如 "父编号_编号"，父编号 0 为图层组 */
public class GisLayerDataModel {
    private final String bh;

    public GisLayerDataModel(String bh) {
        this.bh = bh;
    }

    public String getBh() {
        return bh;
    }
}
