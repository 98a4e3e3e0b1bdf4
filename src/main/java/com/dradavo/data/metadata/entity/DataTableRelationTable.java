/*
 * Spring component bound to the FS_DATA_TABLERELATION table; all behaviour comes from
 * MetadataEntityTable.
 */
package com.dradavo.data.metadata.entity;

import org.springframework.stereotype.Component;

/**
 * FS_DATA_TABLERELATION
 */
@Component
public class DataTableRelationTable extends MetadataEntityTable {

    public DataTableRelationTable() {
        super("FS_DATA_TABLERELATION");
    }
}
