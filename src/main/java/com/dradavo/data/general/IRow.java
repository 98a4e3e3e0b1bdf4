/*
 * Row contract used by DbTable.save: read values mark an existing row, current values are what
 * gets written.
 */
package com.dradavo.data.general;

import java.util.HashMap;

public interface IRow {

    /** 从表中读出的值，列名大写 */
    HashMap getOriginalObjects();

    /** 待写入或附加的值 */
    HashMap getCurrentObjects();
}
