/*
 * Holds a history record's id, name and date for XML binding under the root element
 * HistoryProjectModel. Field access means the three private fields are bound directly, while the
 * yyyy-MM-dd text from getGdSJDesc is computed on demand and not bound.
 */
package com.dradavo.gis.history.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "HistoryProjectModel")
@XmlAccessorType(XmlAccessType.FIELD)
public class FsHistoryInfo {
	private long gdID;
	private String gdName;
	private Date gdSJ;

	public long getGdID() {
		return gdID;
	}

	public void setGdID(long gdID) {
		this.gdID = gdID;
	}

	public String getGdName() {
		return gdName;
	}

	public void setGdName(String gdName) {
		this.gdName = gdName;
	}

	public Date getGdSJ() {
		return gdSJ;
	}

	public void setGdSJ(Date gdSJ) {
		this.gdSJ = gdSJ;
	}

	public String getGdSJDesc() {
		// A new formatter per call avoids sharing a non-thread-safe SimpleDateFormat, and a null
		// gdSJ makes format throw.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String gdSJDesc = df.format(gdSJ);
		return gdSJDesc;
	}
}
