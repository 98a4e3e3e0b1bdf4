/*
 * Spring component bound to the FS_DATA_CONNECTION table; all behaviour comes from
 * MetadataEntityTable.
 */
package com.dradavo.data.metadata.entity;

import org.springframework.stereotype.Component;

/**
 * FS_DATA_CONNECTION
 */
@Component
public class DataConnectionTable extends MetadataEntityTable {

    public DataConnectionTable() {
        super("FS_DATA_CONNECTION");
    }
}
