/*
 * LayerTable fills the attributes, geometry, wkid and layer fields per service and leaves the
 * RowBase value maps empty, so field values are reached through the attributes (see
 * ConvertCaptionDbSelectInterceptor.valueOf) unless a caller sets current values.
 */
package com.dradavo.data.gis;

import com.dradavo.data.general.Field;
import com.dradavo.data.general.RowBase;

/**
 * 地图服务返回的要素。attributes 对 ArcGIS 图层为 Map，对 Mapzone 与 WFS 图层为要素的 dom4j Element。
 */
public class Feature extends RowBase<Object> {
    private static final long serialVersionUID = 1L;

    private Object attributes;
    /**
     * ArcGIS: a Map of geometry members without spatialReference; WFS: the geometry's text;
     * Mapzone: the GEOMETRY child's text; null for a WFS feature lacking the_geom.
     */
    private Object geometry;
    /**
     * The wkid from ArcGIS JSON, the part of a WFS srsName after its last ':', or a Mapzone root
     * SRID attribute.
     */
    private Object wkid;
    private Field[] fields;
    private String layerId;
    private String layerName;
    private String tableName;

    public Object getAttributes() {
        return attributes;
    }

    public void setAttributes(Object attributes) {
        this.attributes = attributes;
    }

    public Object getGeometry() {
        return geometry;
    }

    public void setGeometry(Object geometry) {
        this.geometry = geometry;
    }

    public Object getWkid() {
        return wkid;
    }

    public void setWkid(Object wkid) {
        this.wkid = wkid;
    }

    public Field[] getFields() {
        return fields;
    }

    public void setFields(Field[] fields) {
        this.fields = fields;
    }

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public String gettableName() {
        return tableName;
    }

    public void settableName(String tableName) {
        this.tableName = tableName;
    }
}
