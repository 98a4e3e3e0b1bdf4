-- Registers the map-server stand-in's layers (stubs/mapserver-data.json) with the data layer:
-- ArcGIS ZONES and PARCELS, GeoServer GS_ZONES and GS_PARCELS, Mapzone MZ_ZONES and MZ_PARCELS.
-- It runs at every start, so it first removes what it registered before.
DELETE FROM FS_DATA_CONNECTION WHERE S_URL_CONNECTIONID IN ('STUB_ARCGIS_0', 'STUB_ARCGIS_1', 'STUB_GEOSERVER', 'STUB_MAPZONE');
DELETE FROM FS_DATA_DATAREG WHERE S_CONNECTIONID = 'STUB';
DELETE FROM FS_DATA_TABLE WHERE S_TABLEGROUP = 'STUB';
DELETE FROM FS_DATA_TABLEMETADATA WHERE S_TABLEID IN ('ZONES', 'PARCELS', 'GS_ZONES', 'GS_PARCELS', 'MZ_ZONES', 'MZ_PARCELS');

INSERT INTO FS_DATA_CONNECTION (S_URL_CONNECTIONID, S_SERVICENAME, I_QUERYTYPE, S_SERVICEURL) VALUES
    ('STUB_ARCGIS_0', '行政区', 1, 'http://127.0.0.1:8091/arcgis/rest/services/Demo/MapServer/0'),
    ('STUB_ARCGIS_1', '宗地', 1, 'http://127.0.0.1:8091/arcgis/rest/services/Demo/MapServer/1'),
    ('STUB_GEOSERVER', 'GeoServer', 3, 'http://127.0.0.1:8091/geoserver/wfs'),
    ('STUB_MAPZONE', 'Mapzone', 4, 'http://127.0.0.1:8091/mapzone/mapzone');

INSERT INTO FS_DATA_DATAREG (S_TABLEID, S_TABLENAME, S_TABLEALIASNAME, I_GROUPNAME, S_CONNECTIONID, S_SERVICEID) VALUES
    ('ZONES', 'ZONES', '行政区', 'STUB', 'STUB', 'STUB_ARCGIS_0'),
    ('PARCELS', 'PARCELS', '宗地', 'STUB', 'STUB', 'STUB_ARCGIS_1'),
    ('GS_ZONES', 'GS_ZONES', '行政区', 'STUB', 'STUB', 'STUB_GEOSERVER'),
    ('GS_PARCELS', 'GS_PARCELS', '宗地', 'STUB', 'STUB', 'STUB_GEOSERVER'),
    ('MZ_ZONES', 'MZ_ZONES', '行政区', 'STUB', 'STUB', 'STUB_MAPZONE'),
    ('MZ_PARCELS', 'MZ_PARCELS', '宗地', 'STUB', 'STUB', 'STUB_MAPZONE');

INSERT INTO FS_DATA_TABLE (S_TABLEID, S_TABLENAME, S_TABLEALIASNAME, I_TABLETYPE, S_TABLEGROUP) VALUES
    ('ZONES', 'ZONES', '行政区', 2, 'STUB'), ('PARCELS', 'PARCELS', '宗地', 2, 'STUB'),
    ('GS_ZONES', 'GS_ZONES', '行政区', 2, 'STUB'), ('GS_PARCELS', 'GS_PARCELS', '宗地', 2, 'STUB'),
    ('MZ_ZONES', 'MZ_ZONES', '行政区', 2, 'STUB'), ('MZ_PARCELS', 'MZ_PARCELS', '宗地', 2, 'STUB');

-- the parcels' land use is coded; the map server gives it under the short name LANDUSE_TY
INSERT INTO FS_DATA_TABLEMETADATA (S_TABLEID, S_FIELDNAME, S_FIELDALIASNAME, I_FIELDID, I_CANSHOW, S_CODELIST) VALUES
    ('ZONES', 'CODE', '区划编码', 1, 1, NULL), ('ZONES', 'NAME', '区划名称', 2, 1, NULL),
    ('PARCELS', 'PARCEL_NO', '宗地号', 1, 1, NULL), ('PARCELS', 'OWNER', '权利人', 2, 1, NULL),
    ('PARCELS', 'LANDUSE_TY', '用地类型', 3, 1, '1=住宅用地,2=商业用地'),
    ('GS_ZONES', 'CODE', '区划编码', 1, 1, NULL), ('GS_ZONES', 'NAME', '区划名称', 2, 1, NULL),
    ('GS_PARCELS', 'PARCEL_NO', '宗地号', 1, 1, NULL), ('GS_PARCELS', 'OWNER', '权利人', 2, 0, NULL),
    ('GS_PARCELS', 'LANDUSE_TYPE', '用地类型', 3, 1, '1=住宅用地,2=商业用地'),
    ('MZ_ZONES', 'CODE', '区划编码', 1, 1, NULL), ('MZ_ZONES', 'NAME', '区划名称', 2, 1, NULL),
    ('MZ_PARCELS', 'PARCEL_NO', '宗地号', 1, 1, NULL), ('MZ_PARCELS', 'OWNER', '权利人', 2, 1, NULL),
    ('MZ_PARCELS', 'LANDUSE_TYPE', '用地类型', 3, 1, '1=住宅用地,2=商业用地');

-- the stand-in's map services as layer configuration (groups 901 and 902), and the zones'
-- extents for the scope a user may see
DELETE FROM FS_ZT_SERVICE WHERE OBJECTID BETWEEN 901 AND 999;
DELETE FROM FS_ZT_SERVICE_GROUP WHERE OBJECTID BETWEEN 901 AND 999;
DELETE FROM FS_GIS_ZQEXTENT WHERE I_ZQCODE IN ('360200', '360201', '360202', '360203');
INSERT INTO FS_ZT_SERVICE_GROUP (OBJECTID, S_NAME, S_LAYER_TYPE, S_LEVEL_NO) VALUES
    (901, '专题图层', 'SERVICES', '1'), (902, '底图', 'BASEGROUP', '2');
INSERT INTO FS_ZT_SERVICE (OBJECTID, G_ID, S_NAME, S_TYPE, S_LAYERNAME, S_URL, S_VISIBILITY, S_WKID, S_MAXEXTENT) VALUES
    (911, 901, '行政区与宗地', 'ESRI_DYNAMIC_SERVICE', 'Demo', 'http://127.0.0.1:8091/arcgis/rest/services/Demo/MapServer', 'true', '4326', '116.0,28.0,118.0,30.0'),
    (912, 901, 'GeoServer 宗地', 'OGC_WMS', 'GS_PARCELS', 'http://127.0.0.1:8091/geoserver/wms', 'false', '4326', '116.0,28.0,118.0,30.0'),
    (921, 902, '底图', 'ESRI_TILE', 'Basemap', 'http://127.0.0.1:8091/arcgis/rest/services/Basemap/MapServer', 'true', '4326', '116.0,28.0,118.0,30.0');
INSERT INTO FS_GIS_ZQEXTENT (I_ZQID, I_PARID, I_ZQCODE, I_ZQNAME, C_EXTENT, I_VERSION, I_LEVEL) VALUES
    (10, 0, '360200', '景德镇市', '{"rings":[[[116,28],[116,30],[118,30],[118,28],[116,28]]],"spatialReference":{"wkid":4326}}', 1, 2),
    (1, 0, '360201', '昌江区', '{"rings":[[[116,28],[116,29],[117,29],[117,28],[116,28]]],"spatialReference":{"wkid":4326}}', 1, 3),
    (2, 0, '360202', '珠山区', '{"rings":[[[117,28],[117,29],[118,29],[118,28],[117,28]]],"spatialReference":{"wkid":4326}}', 1, 3),
    (3, 0, '360203', '浮梁县', '{"rings":[[[116,29],[116,30],[118,30],[118,29],[116,29]]],"spatialReference":{"wkid":4326}}', 1, 3);
