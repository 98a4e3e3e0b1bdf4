package com.dradavo.gis.history.model;

/**
 * 历史工程中的表，字段与注册表相同
 */
public class FsHistoryProject extends FsDataDataReg {
}
