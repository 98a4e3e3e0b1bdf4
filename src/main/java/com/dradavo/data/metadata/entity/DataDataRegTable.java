/*
 * Spring component bound to FS_DATA_DATAREG; every operation is inherited from
 * MetadataEntityTable.
 */
package com.dradavo.data.metadata.entity;

import org.springframework.stereotype.Component;

/**
 * FS_DATA_DATAREG
 */
@Component
public class DataDataRegTable extends MetadataEntityTable {

    public DataDataRegTable() {
        super("FS_DATA_DATAREG");
    }
}
