/*
 * Stand-in for the sign-in and permission centre's client library (not part of this module):
 * a model class handed out by ResoucesClient.
 */
package com.dradavo.joint.resouces.model;

public class UserDataModel {
    private final String userid;
    private final String username;
    private final String realname;

    public UserDataModel(String userid, String username, String realname) {
        this.userid = userid;
        this.username = username;
        this.realname = realname;
    }

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getRealname() {
        return realname;
    }
}
