/*
 * Holds one history item for XML binding under the same root element name, HistoryProjectModel,
 * that FsHistoryInfo uses. Field access binds every private field directly, so gdzt is marshalled
 * even though it has no getter or setter. gdID has the same name and type as FsHistoryInfo's id
 * field. Four fields (tableName, url, tableAliasName, tableId) each have an o-prefixed
 * counterpart. All other members are plain accessors.
 */
package com.dradavo.gis.history.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "HistoryProjectModel")
@XmlAccessorType(XmlAccessType.FIELD)
public class FsHistoryItem {
	private long I_ID;
	private long gdID;
	private String tableName;
	private String url;
	private String urlGroup;
	private String tableAliasName;
	private String tableId;
	private String oTableName;
	private String oUrl;
	private String oTableAliasName;
	private String oTableId;
	private String fwlx;
	private String fwfl;
	private String identifyId;
	private String queryId;
	/**
	 * Only the XML binder reads or writes this field, since no accessor exists; its default is 0.
	 */
	private int gdzt;

	public long getI_ID() {
		return I_ID;
	}

	/**
	 * The parameter name differs from the field, but the value is stored unchanged as I_ID.
	 */
	public void setI_ID(long objectID) {
		this.I_ID = objectID;
	}

	public long getGdID() {
		return gdID;
	}

	public void setGdID(long gdID) {
		this.gdID = gdID;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrlGroup() {
		return urlGroup;
	}

	public void setUrlGroup(String urlGroup) {
		this.urlGroup = urlGroup;
	}

	public String getTableAliasName() {
		return tableAliasName;
	}

	public void setTableAliasName(String tableAliasName) {
		this.tableAliasName = tableAliasName;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getoTableName() {
		return oTableName;
	}

	public void setoTableName(String oTableName) {
		this.oTableName = oTableName;
	}

	public String getoUrl() {
		return oUrl;
	}

	public void setoUrl(String oUrl) {
		this.oUrl = oUrl;
	}

	public String getoTableAliasName() {
		return oTableAliasName;
	}

	public void setoTableAliasName(String oTableAliasName) {
		this.oTableAliasName = oTableAliasName;
	}

	public String getoTableId() {
		return oTableId;
	}

	public void setoTableId(String oTableId) {
		this.oTableId = oTableId;
	}

	public String getFwlx() {
		return fwlx;
	}

	public void setFwlx(String fwlx) {
		this.fwlx = fwlx;
	}

	public String getFwfl() {
		return fwfl;
	}

	public void setFwfl(String fwfl) {
		this.fwfl = fwfl;
	}

	public String getIdentifyId() {
		return identifyId;
	}

	public void setIdentifyId(String identifyId) {
		this.identifyId = identifyId;
	}

	public String getQueryId() {
		return queryId;
	}

	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}
}
