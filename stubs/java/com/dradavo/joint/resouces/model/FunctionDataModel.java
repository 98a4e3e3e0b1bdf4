/*
 * Stand-in for the sign-in and permission centre's client library (not part of this module):
 * a model class handed out by ResoucesClient.
 */
package com.dradavo.joint.resouces.model;

/** 功能权限：功能编号与状态（0 无限制，1 隐藏，2 禁用） */
public class FunctionDataModel {
    private final String bh;
    private final String state;

    public FunctionDataModel(String bh, String state) {
        this.bh = bh;
        this.state = state;
    }

    public String getBh() {
        return bh;
    }

    public String getState() {
        return state;
    }
}
