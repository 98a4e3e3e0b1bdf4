/*
 * Spring component bound to FS_DATA_TABLE; every operation is inherited from MetadataEntityTable.
 */
package com.dradavo.data.metadata.entity;

import org.springframework.stereotype.Component;

/**
 * FS_DATA_TABLE
 */
@Component
public class DataTableTable extends MetadataEntityTable {

    public DataTableTable() {
        super("FS_DATA_TABLE");
    }
}
