/*
 * Contract for a system table defined in code: its fields keyed by name, base info, relation node
 * and ID field name.
 */
package com.dradavo.data.metadata.systable;

import com.dradavo.data.metadata.MetadataField;
import com.dradavo.data.metadata.RelationNode;

import java.util.HashMap;

/**
 * 代码中定义的系统表
 */
public interface ISystemTable {

    HashMap<String, MetadataField> getTableFields();

    String getBaseInfo();

    RelationNode getTableRelation();

    String getIDFieldName();
}
