/*
 * Stand-in for the map servers this module calls over HTTP (ArcGIS REST with its geometry
 * service, OGC WMS/WFS as GeoServer serves them, Mapzone, and the platform's
 * RestService/transShape). None of them is part of this module or can be had here. Every answer
 * is computed with JTS from the layers of the data file that the setting stub.mapserver.data
 * names (stubs/mapserver-data.json); it listens on 127.0.0.1 at the port stub.mapserver.port.
 */
package mapserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.core.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.gml2.GMLWriter;

public class MapServerStub {

    static final GeometryFactory FACTORY = new GeometryFactory();

    /** a layer of the data file: fields and features */
    static class Layer {
        String name;
        int srid;
        JSONArray fields;
        List<Map<String, Object>> attributes = new ArrayList<Map<String, Object>>();
        List<Geometry> geometries = new ArrayList<Geometry>();

        Envelope extent() {
            Envelope envelope = new Envelope();
            for (Geometry geometry : geometries) {
                envelope.expandToInclude(geometry.getEnvelopeInternal());
            }
            return envelope;
        }
    }

    final JSONObject data;
    final Map<String, Layer> layers = new LinkedHashMap<String, Layer>();
    final Path shapeDir;

    MapServerStub(Path dataFile, Path shapeDir) throws Exception {
        this.data = JSON.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        this.shapeDir = shapeDir;
        WKTReader reader = new WKTReader();
        for (Object item : data.getJSONArray("layers")) {
            JSONObject json = (JSONObject) item;
            Layer layer = new Layer();
            layer.name = json.getString("name");
            layer.srid = json.getIntValue("srid");
            layer.fields = json.getJSONArray("fields");
            for (Object feature : json.getJSONArray("features")) {
                layer.attributes.add(((JSONObject) feature).getJSONObject("attributes"));
                layer.geometries.add(reader.read(((JSONObject) feature).getString("wkt")));
            }
            layers.put(layer.name, layer);
        }
    }

    /** starts the stand-in on 127.0.0.1 at the given port */
    public static HttpServer start(int port, String dataFile, String shapeDir) throws Exception {
        final MapServerStub stub = new MapServerStub(Paths.get(dataFile), Paths.get(shapeDir));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> stub.handle(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(Config.get("stub.mapserver.port")), Config.get("stub.mapserver.data"),
                Config.get("stub.shape.dir"));
        System.out.println("map-server stand-in on http://127.0.0.1:" + Config.get("stub.mapserver.port"));
    }

    void handle(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        String type = "text/xml;charset=UTF-8";
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            // Every request to these paths gets the capabilities document, whatever its REQUEST
            // parameter says, so GetMap never returns an image here as it would from a WMS server.
            if (path.endsWith("/WMSServer") || path.endsWith("/wms")) {
                body = wmsCapabilities(path);
            } else if (path.startsWith("/geoserver/")) {
                body = wfsGetFeature(params);
            } else if (path.endsWith("/mapzone")) {
                body = mapzone(params);
            } else if (path.endsWith("/map_tile_server")) {
                type = "application/json;charset=UTF-8";
                body = mapzoneTiles(params.get("tile_name"));
            } else if (path.startsWith("/ws/RestService/transShape/")) {
                type = "text/plain;charset=UTF-8";
                String wkt = exchange.getRequestURI().getRawPath().substring("/ws/RestService/transShape/".length());
                body = Shapefile.write(shapeDir, new WKTReader().read(URLDecoder.decode(wkt, "UTF-8")));
            } else if (path.startsWith("/arcgis/")) {
                type = "application/json;charset=UTF-8";
                body = arcgis(path, params);
            } else {
                status = 404;
                body = "not found: " + path;
            }
        } catch (Exception e) {
            status = 400;
            type = "text/plain;charset=UTF-8";
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** the query string and a form body, with the names as sent */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        for (String part : new String[]{query, body.toString("UTF-8")}) {
            for (String pair : part == null ? new String[0] : part.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
        }
        return params;
    }

    /** a parameter by name, whatever its case */
    static String param(Map<String, String> params, String name) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().equalsIgnoreCase(name)) {
                return param.getValue();
            }
        }
        return null;
    }

    Layer layer(String name) {
        Layer layer = layers.get(name);
        if (layer == null) {
            throw new IllegalArgumentException("no layer " + name);
        }
        return layer;
    }

    /** layer names of a service entry, "name" or "alias:layer" */
    List<String[]> serviceLayers(JSONArray entries) {
        List<String[]> result = new ArrayList<String[]>();
        for (Object entry : entries) {
            String[] names = ((String) entry).split(":");
            result.add(new String[]{names[0], names.length > 1 ? names[1] : names[0]});
        }
        return result;
    }

    JSONObject service(String group, String name) {
        for (Object item : data.getJSONObject(group).getJSONArray("services")) {
            if (((JSONObject) item).getString("name").equals(name)) {
                return (JSONObject) item;
            }
        }
        throw new IllegalArgumentException("no service " + name);
    }

    Envelope extent(List<String[]> names) {
        Envelope envelope = new Envelope();
        for (String[] name : names) {
            envelope.expandToInclude(layer(name[1]).extent());
        }
        return envelope;
    }

    static JSONObject extentJson(Envelope e, int srid) {
        JSONObject json = new JSONObject(true);
        json.put("xmin", e.getMinX());
        json.put("ymin", e.getMinY());
        json.put("xmax", e.getMaxX());
        json.put("ymax", e.getMaxY());
        json.put("spatialReference", wkid(srid));
        return json;
    }

    static JSONObject wkid(int srid) {
        JSONObject json = new JSONObject();
        json.put("wkid", srid);
        return json;
    }

    /** indexes of the features of a layer that satisfy a where clause and a geometry */
    static List<Integer> select(Layer layer, String where, Geometry filter) {
        Where clause = new Where(where);
        List<Integer> selected = new ArrayList<Integer>();
        for (int i = 0; i < layer.geometries.size(); i++) {
            if (clause.test(layer.attributes.get(i)) && (filter == null || filter.intersects(layer.geometries.get(i)))) {
                selected.add(i);
            }
        }
        return selected;
    }

    // ---------------------------------------------------------------- ArcGIS REST

    String arcgis(String path, Map<String, String> params) throws Exception {
        String[] parts = path.split("/");
        if (path.endsWith("/GeometryServer/Union")) {
            Geometry union = null;
            for (Geometry geometry : Esri.geometries(params.get("geometries"))) {
                union = union == null ? geometry : union.union(geometry);
            }
            JSONObject result = new JSONObject(true);
            result.put("geometryType", "esriGeometryPolygon");
            result.put("geometry", Esri.toJson(union));
            return result.toJSONString();
        }
        if (path.endsWith("/GeometryServer/difference")) {
            Geometry geometry = Esri.geometry(Esri.lenient(params.get("geometry")).getJSONObject("geometry"));
            JSONArray geometries = new JSONArray();
            for (Geometry item : Esri.geometries(params.get("geometries"))) {
                geometries.add(Esri.toJson(item.difference(geometry)));
            }
            JSONObject result = new JSONObject();
            result.put("geometries", geometries);
            return result.toJSONString();
        }
        if (parts.length == 4) {
            JSONArray services = new JSONArray();
            for (Object item : data.getJSONObject("arcgis").getJSONArray("services")) {
                JSONObject service = new JSONObject(true);
                service.put("name", ((JSONObject) item).getString("name"));
                service.put("type", ((JSONObject) item).getString("type"));
                services.add(service);
            }
            JSONObject result = new JSONObject();
            result.put("services", services);
            return result.toJSONString();
        }
        JSONObject service = service("arcgis", parts[4]);
        List<String[]> names = serviceLayers(service.getJSONArray("layers"));
        int srid = layer(names.get(0)[1]).srid;
        if (parts.length == 6) {
            return serviceInfo(service, names, srid).toJSONString();
        }
        if (parts[6].equals("identify")) {
            return identify(names, params, srid).toJSONString();
        }
        // Any other segment after the service type is read as a layer index, and the rest of the
        // path is ignored. So a layer's own URL answers as a query, and export or tile requests
        // fail with 400, where ArcGIS would return a layer description, a map image or a tile.
        Layer layer = layer(names.get(Integer.parseInt(parts[6]))[1]);
        JSONArray features = new JSONArray();
        // Features are tested only for intersection. spatialRel, outFields, returnGeometry and
        // output spatial references are ignored, so every field and geometry of each match comes
        // back, unlike an ArcGIS query, which honours them.
        for (int i : select(layer, params.get("where"), Esri.filter(params.get("geometry"), 0))) {
            JSONObject feature = new JSONObject(true);
            feature.put("attributes", layer.attributes.get(i));
            feature.put("geometry", Esri.toJson(layer.geometries.get(i)));
            features.add(feature);
        }
        JSONObject result = new JSONObject(true);
        result.put("fields", layer.fields);
        result.put("spatialReference", wkid(layer.srid));
        result.put("features", features);
        return result.toJSONString();
    }

    JSONObject serviceInfo(JSONObject service, List<String[]> names, int srid) {
        Envelope extent = extent(names);
        JSONObject info = new JSONObject(true);
        info.put("name", service.getString("name"));
        info.put("spatialReference", wkid(srid));
        info.put("initialExtent", extentJson(extent, srid));
        info.put("fullExtent", extentJson(extent, srid));
        if (service.getString("type").equals("MapServer")) {
            JSONArray layerList = new JSONArray();
            for (int i = 0; i < names.size(); i++) {
                JSONObject layer = new JSONObject(true);
                layer.put("id", i);
                layer.put("name", names.get(i)[0]);
                layerList.add(layer);
            }
            info.put("layers", layerList);
        } else {
            info.put("extent", extentJson(extent, srid));
        }
        if (service.getBooleanValue("tiled")) {
            // 256-pixel tiles at 96 dpi; level 0 holds the whole extent in one tile
            double resolution = Math.max(extent.getWidth(), extent.getHeight()) / 256;
            JSONArray lods = new JSONArray();
            for (int level = 0; level < service.getIntValue("levels"); level++) {
                JSONObject lod = new JSONObject(true);
                lod.put("level", level);
                lod.put("resolution", resolution / (1 << level));
                lod.put("scale", resolution / (1 << level) * 96 / 0.0254 * (srid == 4326 ? 111319.49 : 1));
                lods.add(lod);
            }
            JSONObject origin = new JSONObject(true);
            origin.put("x", extent.getMinX());
            origin.put("y", extent.getMaxY());
            JSONObject tileInfo = new JSONObject(true);
            tileInfo.put("rows", 256);
            tileInfo.put("cols", 256);
            tileInfo.put("dpi", 96);
            tileInfo.put("origin", origin);
            tileInfo.put("spatialReference", wkid(srid));
            tileInfo.put("lods", lods);
            info.put("tileInfo", tileInfo);
        }
        return info;
    }

    JSONObject identify(List<String[]> names, Map<String, String> params, int srid) throws Exception {
        // A layers value without ids, such as top or visible, searches every layer here, unlike
        // ArcGIS, where top keeps only the topmost layer.
        String layersParam = params.get("layers") == null ? "all" : params.get("layers");
        String ids = layersParam.contains(":") ? layersParam.substring(layersParam.indexOf(':') + 1) : "";
        // The tolerance is taken in map units and widens the geometry by a buffer. In ArcGIS it is
        // a distance in screen pixels, read against mapExtent and imageDisplay, which are ignored
        // here.
        double tolerance = params.get("tolerance") == null ? 0 : Double.parseDouble(params.get("tolerance"));
        Geometry filter = Esri.filter(params.get("geometry"), tolerance);
        JSONArray results = new JSONArray();
        for (int id = 0; id < names.size(); id++) {
            if (!ids.isEmpty() && !("," + ids + ",").contains("," + id + ",")) {
                continue;
            }
            Layer layer = layer(names.get(id)[1]);
            // identify takes no where clause
            for (int i : select(layer, null, filter)) {
                JSONObject result = new JSONObject(true);
                result.put("layerId", id);
                result.put("layerName", names.get(id)[0]);
                result.put("attributes", layer.attributes.get(i));
                JSONObject geometry = Esri.toJson(layer.geometries.get(i));
                geometry.put("spatialReference", wkid(layer.srid));
                result.put("geometry", geometry);
                results.add(result);
            }
        }
        JSONObject result = new JSONObject();
        result.put("results", results);
        return result;
    }

    // ---------------------------------------------------------------- OGC WMS and WFS

    String wmsCapabilities(String path) {
        List<String[]> names;
        String title;
        if (path.startsWith("/geoserver/")) {
            names = serviceLayers(data.getJSONObject("geoserver").getJSONArray("layers"));
            title = "GeoServer";
        } else {
            String[] parts = path.split("/");
            JSONObject service = service("arcgis", parts[parts.length - 3]);
            names = serviceLayers(service.getJSONArray("layers"));
            title = service.getString("name");
        }
        // The root has neither the WMS namespace nor a Service section, both of which a WMS 1.3.0
        // capabilities document carries. Only the GetMap formats and the layer tree are written.
        Element root = DocumentHelper.createElement("WMS_Capabilities").addAttribute("version", "1.3.0");
        Element getMap = root.addElement("Capability").addElement("Request").addElement("GetMap");
        getMap.addElement("Format").setText("image/png");
        getMap.addElement("Format").setText("image/jpeg");
        Element top = root.element("Capability").addElement("Layer");
        top.addElement("Name").setText(title);
        top.addElement("Title").setText(title);
        int srid = layer(names.get(0)[1]).srid;
        top.addElement("CRS").setText("EPSG:" + srid);
        bounds(top, extent(names), srid);
        for (String[] name : names) {
            Element layer = top.addElement("Layer");
            layer.addElement("Name").setText(name[0]);
            layer.addElement("Title").setText(name[0]);
            layer.addElement("CRS").setText("EPSG:" + layer(name[1]).srid);
            bounds(layer, layer(name[1]).extent(), layer(name[1]).srid);
        }
        return root.asXML();
    }

    static void bounds(Element layer, Envelope e, int srid) {
        Element box = layer.addElement("EX_GeographicBoundingBox");
        // These bounds are written in the layer's own coordinates, whereas WMS 1.3.0 gives
        // EX_GeographicBoundingBox in degrees, so the two agree only for 4326 layers.
        box.addElement("westBoundLongitude").setText(String.valueOf(e.getMinX()));
        box.addElement("eastBoundLongitude").setText(String.valueOf(e.getMaxX()));
        box.addElement("southBoundLatitude").setText(String.valueOf(e.getMinY()));
        box.addElement("northBoundLatitude").setText(String.valueOf(e.getMaxY()));
        layer.addElement("BoundingBox").addAttribute("CRS", "EPSG:" + srid)
                .addAttribute("minx", String.valueOf(e.getMinX())).addAttribute("miny", String.valueOf(e.getMinY()))
                .addAttribute("maxx", String.valueOf(e.getMaxX())).addAttribute("maxy", String.valueOf(e.getMaxY()));
    }

    String wfsGetFeature(Map<String, String> params) throws Exception {
        List<String[]> names = serviceLayers(data.getJSONObject("geoserver").getJSONArray("layers"));
        String typeName = param(params, "typeName");
        Geometry bbox = Esri.filter(param(params, "BBOX"), 0);
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("wfs:FeatureCollection", "http://www.opengis.net/wfs");
        root.addNamespace("gml", "http://www.opengis.net/gml");
        GMLWriter gml = new GMLWriter();
        gml.setNamespace(true);
        for (String[] name : names) {
            if (typeName != null && !("," + typeName + ",").contains("," + name[0] + ",")) {
                continue;
            }
            Layer layer = layer(name[1]);
            gml.setSrsName("EPSG:" + layer.srid);
            for (int i : select(layer, param(params, "CQL_FILTER"), bbox)) {
                Element feature = root.addElement("gml:featureMember", "http://www.opengis.net/gml").addElement(name[0]);
                feature.addAttribute("fid", name[0] + "." + (i + 1));
                for (Map.Entry<String, Object> attribute : layer.attributes.get(i).entrySet()) {
                    feature.addElement(attribute.getKey()).setText(String.valueOf(attribute.getValue()));
                }
                feature.addElement("the_geom").add(DocumentHelper.parseText(gml.write(layer.geometries.get(i))).getRootElement());
            }
        }
        return doc.asXML();
    }

    // ---------------------------------------------------------------- Mapzone

    String mapzone(Map<String, String> params) throws Exception {
        String operation = param(params, "OPERATION");
        Element root;
        if ("ENUMMAPNAME".equalsIgnoreCase(operation)) {
            root = DocumentHelper.createElement("MapNames");
            for (JSONObject map : mapzoneServices("DynamicService")) {
                root.addElement("MapNameGroup").addElement("MapAlias").setText(map.getString("name"));
            }
        } else if ("Getlayers".equalsIgnoreCase(operation)) {
            List<String[]> names = serviceLayers(service("mapzone", param(params, "MapName")).getJSONArray("layers"));
            Envelope e = extent(names);
            root = DocumentHelper.createElement("Map");
            root.addElement("SRID").setText(String.valueOf(layer(names.get(0)[1]).srid));
            root.addElement("Bound").setText(e.getMinX() + "," + e.getMinY() + "," + e.getMaxX() + "," + e.getMaxY());
            Element layerList = root.addElement("Layers");
            for (String[] name : names) {
                layerList.addElement("Layer").addElement("Name").setText(name[0]);
            }
        } else if ("Buffer".equalsIgnoreCase(operation)) {
            Geometry geometry = new WKTReader().read(param(params, "GEOMETRY"));
            root = DocumentHelper.createElement("Geometry");
            root.setText(geometry.buffer(Double.parseDouble(param(params, "DISTANCE"))).toText());
        } else {
            String tableName = param(params, "TABLENAME");
            Geometry filter = Esri.filter(param(params, "geometry"), 0);
            String start = param(params, "StartFeature");
            String max = param(params, "MAXFEATURE");
            int skip = start == null || start.isEmpty() ? 0 : Integer.parseInt(start);
            int limit = max == null || max.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(max);
            int count = 0;
            root = DocumentHelper.createElement("Features");
            for (JSONObject map : mapzoneServices("DynamicService")) {
                for (String[] name : serviceLayers(map.getJSONArray("layers"))) {
                    if (tableName != null && !tableName.equals(name[0])) {
                        continue;
                    }
                    Layer layer = layer(name[1]);
                    root.addAttribute("SRID", String.valueOf(layer.srid));
                    for (int i : select(layer, param(params, "where"), filter)) {
                        if (count++ < skip || count > skip + limit) {
                            continue;
                        }
                        Element feature = root.addElement("Feature").addAttribute("LAYER", name[0]);
                        for (Map.Entry<String, Object> attribute : layer.attributes.get(i).entrySet()) {
                            feature.addElement(attribute.getKey()).setText(String.valueOf(attribute.getValue()));
                        }
                        feature.addElement("GEOMETRY").setText(layer.geometries.get(i).toText());
                    }
                }
            }
            if ("GetFeatureCount".equalsIgnoreCase(operation)) {
                root = DocumentHelper.createElement("FeatureCount");
                root.setText(String.valueOf(count));
            }
        }
        return root.asXML();
    }

    List<JSONObject> mapzoneServices(String type) {
        List<JSONObject> services = new ArrayList<JSONObject>();
        for (Object item : data.getJSONObject("mapzone").getJSONArray("services")) {
            if (((JSONObject) item).getString("type").equals(type)) {
                services.add((JSONObject) item);
            }
        }
        return services;
    }

    String mapzoneTiles(String tileName) {
        JSONObject result = new JSONObject(true);
        if (tileName == null) {
            List<String> names = new ArrayList<String>();
            for (JSONObject tile : mapzoneServices("TileService")) {
                names.add(tile.getString("name"));
            }
            result.put("Server", names);
            return result.toJSONString();
        }
        JSONObject tile = service("mapzone", tileName);
        List<String[]> names = serviceLayers(tile.getJSONArray("layers"));
        Envelope e = extent(names);
        result.put("FirstDPI", 96);
        result.put("OrginX", e.getMinX());
        result.put("OrginY", e.getMaxY());
        result.put("SRID", layer(names.get(0)[1]).srid);
        result.put("BeginLevel", tile.getIntValue("beginLevel"));
        result.put("EndLevel", tile.getIntValue("endLevel"));
        result.put("MinX", e.getMinX());
        result.put("MinY", e.getMinY());
        result.put("MaxX", e.getMaxX());
        result.put("MaxY", e.getMaxY());
        return result.toJSONString();
    }

    // ---------------------------------------------------------------- ESRI JSON geometry

    static class Esri {

        /** ArcGIS accepts bare words such as esriGeometryPolygon as values */
        static JSONObject lenient(String json) {
            return JSON.parseObject(json.replaceAll(":\\s*(esriGeometry\\w+)", ":\"$1\""));
        }

        static List<Geometry> geometries(String json) {
            List<Geometry> result = new ArrayList<Geometry>();
            for (Object item : lenient(json).getJSONArray("geometries")) {
                result.add(geometry((JSONObject) item));
            }
            return result;
        }

        /** rings: each ring inside an earlier outer ring is its hole */
        static Geometry geometry(JSONObject json) {
            // Only points, envelopes and rings are read here. ArcGIS JSON also has paths for
            // polylines and points for multipoints, and neither is built by this code.
            if (json.containsKey("x")) {
                return FACTORY.createPoint(new Coordinate(json.getDoubleValue("x"), json.getDoubleValue("y")));
            }
            if (json.containsKey("xmin")) {
                return FACTORY.toGeometry(new Envelope(json.getDoubleValue("xmin"), json.getDoubleValue("xmax"),
                        json.getDoubleValue("ymin"), json.getDoubleValue("ymax")));
            }
            List<LinearRing> shells = new ArrayList<LinearRing>();
            Map<LinearRing, List<LinearRing>> holes = new LinkedHashMap<LinearRing, List<LinearRing>>();
            for (Object ring : json.getJSONArray("rings")) {
                JSONArray points = (JSONArray) ring;
                Coordinate[] coordinates = new Coordinate[points.size()];
                for (int i = 0; i < points.size(); i++) {
                    coordinates[i] = new Coordinate(points.getJSONArray(i).getDoubleValue(0), points.getJSONArray(i).getDoubleValue(1));
                }
                LinearRing linearRing = FACTORY.createLinearRing(coordinates);
                LinearRing outer = null;
                // A ring becomes a hole when a ring read earlier contains it, and ring direction
                // is not looked at, unlike ArcGIS, which takes clockwise rings as outer and
                // counter-clockwise rings as holes. A hole listed before its outer ring therefore
                // becomes a polygon of its own.
                for (LinearRing shell : shells) {
                    if (FACTORY.createPolygon(shell).contains(linearRing)) {
                        outer = shell;
                    }
                }
                if (outer == null) {
                    shells.add(linearRing);
                    holes.put(linearRing, new ArrayList<LinearRing>());
                } else {
                    holes.get(outer).add(linearRing);
                }
            }
            Polygon[] polygons = new Polygon[shells.size()];
            for (int i = 0; i < polygons.length; i++) {
                polygons[i] = FACTORY.createPolygon(shells.get(i), holes.get(shells.get(i)).toArray(new LinearRing[0]));
            }
            return polygons.length == 1 ? polygons[0] : FACTORY.createMultiPolygon(polygons);
        }

        static JSONObject toJson(Geometry geometry) {
            JSONObject json = new JSONObject(true);
            // A MultiPoint also has dimension 0, so only its first coordinate is written as x and
            // y, unlike the points array that ArcGIS uses for multipoints.
            if (geometry.getDimension() == 0) {
                json.put("x", geometry.getCoordinate().x);
                json.put("y", geometry.getCoordinate().y);
                return json;
            }
            JSONArray parts = new JSONArray();
            for (int g = 0; g < geometry.getNumGeometries(); g++) {
                Geometry part = geometry.getGeometryN(g);
                if (part instanceof Polygon) {
                    Polygon polygon = (Polygon) part;
                    // Rings are written in the direction JTS holds them and are not reoriented,
                    // while ArcGIS reads clockwise rings as outer rings.
                    parts.add(points(polygon.getExteriorRing().getCoordinates()));
                    for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                        parts.add(points(polygon.getInteriorRingN(h).getCoordinates()));
                    }
                } else {
                    parts.add(points(part.getCoordinates()));
                }
            }
            json.put(geometry.getDimension() == 2 ? "rings" : "paths", parts);
            return json;
        }

        static JSONArray points(Coordinate[] coordinates) {
            JSONArray points = new JSONArray();
            for (Coordinate c : coordinates) {
                JSONArray point = new JSONArray();
                point.add(c.x);
                point.add(c.y);
                points.add(point);
            }
            return points;
        }

        /** a point or envelope as JSON, "x,y" or "xmin,ymin,xmax,ymax", grown by the tolerance */
        static Geometry filter(String value, double tolerance) {
            if (value == null || value.trim().isEmpty()) {
                return null;
            }
            Geometry geometry;
            if (value.trim().startsWith("{")) {
                geometry = geometry(lenient(value));
            } else {
                String[] n = value.split(",");
                geometry = n.length == 2
                        ? FACTORY.createPoint(new Coordinate(Double.parseDouble(n[0]), Double.parseDouble(n[1])))
                        : FACTORY.toGeometry(new Envelope(Double.parseDouble(n[0]), Double.parseDouble(n[2]),
                        Double.parseDouble(n[1]), Double.parseDouble(n[3])));
            }
            return tolerance > 0 ? geometry.buffer(tolerance) : geometry;
        }
    }
}
