/*
 * Type names passed to RowBase.getValue, which reads the value the same way for each.
 */
package com.dradavo.data.general;

/**
 * 数据类型
 */
public enum GlobalDataType {
    String, Int32, Date, DateTime
}
