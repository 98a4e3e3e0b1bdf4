/*
 * Spring component bound to the FS_DATA_TABLEMETADATA table; all behaviour comes from
 * MetadataEntityTable.
 */
package com.dradavo.data.metadata.entity;

import org.springframework.stereotype.Component;

/**
 * FS_DATA_TABLEMETADATA
 */
@Component
public class DataTableMetadataTable extends MetadataEntityTable {

    public DataTableMetadataTable() {
        super("FS_DATA_TABLEMETADATA");
    }
}
