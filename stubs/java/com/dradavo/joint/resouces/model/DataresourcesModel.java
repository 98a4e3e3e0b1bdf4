/*
 * Stand-in for the sign-in and permission centre's client library (not part of this module):
 * a model class handed out by ResoucesClient.
 */
package com.dradavo.joint.resouces.model;

import java.util.List;

/** 一组数据权限 */
public class DataresourcesModel {
    private final List<DataresourcesDataModel> resourcesData;

    public DataresourcesModel(List<DataresourcesDataModel> resourcesData) {
        this.resourcesData = resourcesData;
    }

    public List<DataresourcesDataModel> getResourcesData() {
        return resourcesData;
    }
}
