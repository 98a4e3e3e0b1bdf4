/*
 * select converts any QueryFilter into a FeatureQueryFilter, runs the before-select interceptors,
 * sends the query parameters to an ArcGIS REST, GeoServer WFS or Mapzone endpoint chosen by
 * queryType, turns the JSON or XML reply into Feature objects and runs the after-select
 * interceptors on that list. Field metadata and interceptor dispatch are inherited from DbTable.
 * Every call is a single HTTP GET with form-encoded parameters; non-200 replies, XML parse errors
 * and ArcGIS error members become ServiceException.
 */
package com.dradavo.data.gis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.PageInfo;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.gis.ogc.FeatureQueryFilter;
import com.dradavo.data.interceptor.DbSelectType;
import com.dradavo.data.metadata.DbTable;
import com.dradavo.data.metadata.MetadataWorkspace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 注册的地图服务图层。S_SERVICEURL 对 ArcGIS 为图层地址（.../MapServer/0），对 GeoServer 为 WFS 地址，
 * 对 Mapzone 为 mapzone 地址；后两者以表名为图层名。查询参数取自 FeatureQueryFilter 的 queryParams。
 */
public class LayerTable extends DbTable {

    /**
     * Values of queryType; any other value, not only MAPZONE, takes the Mapzone branch of select.
     */
    public static final int ARCGIS = 1;
    public static final int GEOSERVER = 3;
    public static final int MAPZONE = 4;

    private final String aliasName;
    private final String serviceUrl;
    private final int queryType;

    public LayerTable(MetadataWorkspace workspace, String tableName, String aliasName, String serviceUrl, int queryType) {
        // No system table is passed, so inherited metadata comes from the metadata table or
        // catalogue; the super call also upper-cases tableName, which is what WFS typeName and
        // Mapzone TABLENAME receive.
        super(workspace, tableName, null);
        this.aliasName = aliasName;
        this.serviceUrl = serviceUrl;
        this.queryType = queryType;
    }

    /** 服务返回的全部要素，由调用方分页 */
    @Override
    public List pageSelect(QueryFilter queryFilter, PageInfo pageInfo) throws ServiceException {
        // Unlike DbTable.pageSelect there is no slicing and pageInfo's row count is left
        // untouched; pageInfo reaches only the interceptors.
        return select(queryFilter, DbSelectType.PageSelect, pageInfo);
    }

    @Override
    protected List select(QueryFilter queryFilter, DbSelectType selectType, PageInfo pageInfo) throws ServiceException {
        FeatureQueryFilter filter;
        if (queryFilter instanceof FeatureQueryFilter) {
            // Used as given: its queryParams are edited in place, so the caller sees where set to
            // "" when it was absent.
            filter = (FeatureQueryFilter) queryFilter;
        } else {
            // Only the caption flag and whereString carry over; select fields, ordering,
            // whereParams and the security filter are not sent.
            filter = new FeatureQueryFilter();
            filter.setAddCaptionField(queryFilter != null && queryFilter.getAddCaptionField());
            filter.getQueryParams().put("where", queryFilter == null ? null : queryFilter.getWhereString());
        }
        Map<String, Object> params = filter.getQueryParams();
        // where must be a string because request() drops null entries and arcgis and wfs call trim
        // on it.
        if (params.get("where") == null) {
            params.put("where", "");
        }
        // Interceptors run before any request is built, so they can still change queryParams.
        beforeSelect(filter, selectType, pageInfo);
        // The queryType parameter, not the field, chooses identify over query, ignoring case.
        boolean identify = "IDENTIFY".equalsIgnoreCase((String) params.get("queryType"));
        if (queryType == ARCGIS) {
            return after(filter, selectType, arcgis(params, identify), pageInfo);
        }
        if (queryType == GEOSERVER) {
            return after(filter, selectType, wfs(params, identify), pageInfo);
        }
        // Mapzone count request: the root element's text must be an integer; the one-element list
        // skips the after-select interceptors.
        if ("GetFeatureCount".equals(params.get("OPERATION"))) {
            Document doc = get(serviceUrl, mapzoneRequest(params, identify));
            List<Object> count = new ArrayList<Object>();
            count.add(Integer.valueOf(doc.getRootElement().getTextTrim()));
            return count;
        }
        return after(filter, selectType, mapzone(params, identify), pageInfo);
    }

    private List after(FeatureQueryFilter filter, DbSelectType selectType, List features, PageInfo pageInfo) {
        // Interceptors get the list that is returned, so keys they add to its features reach the
        // caller.
        afterSelect(filter, selectType, features, pageInfo);
        return features;
    }

    /** 发给服务的参数：去掉本模块自用的参数，值转为字符串 */
    private static Map<String, String> request(Map<String, Object> params) {
        Map<String, String> request = new HashMap<String, String>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // GIS_TYPE and queryType only steer this class and null values are dropped; non-string
            // values are sent as fastjson text, e.g. a Map {x=1} as {"x":1}.
            if (param.getValue() != null && !"GIS_TYPE".equals(param.getKey()) && !"queryType".equals(param.getKey())) {
                request.put(param.getKey(), param.getValue() instanceof String
                        ? (String) param.getValue() : JSON.toJSONString(param.getValue()));
            }
        }
        return request;
    }

    private List<Feature> arcgis(Map<String, Object> params, boolean identify) throws ServiceException {
        Map<String, String> request = request(params);
        request.put("f", "json");
        String url;
        if (identify) {
            // Identify is called on the service, not the layer: .../MapServer/0 becomes
            // .../MapServer/identify.
            url = serviceUrl.substring(0, serviceUrl.lastIndexOf('/')) + "/identify";
            if (!request.containsKey("layers")) {
                request.put("layers", "all");
            }
        } else {
            url = serviceUrl + "/query";
            // These two overwrite any caller value, so every attribute and the geometry always
            // come back.
            request.put("outFields", "*");
            request.put("returnGeometry", "true");
            // An empty where becomes 1=1, which matches every feature.
            if (request.get("where").trim().equals("")) {
                request.put("where", "1=1");
            }
        }
        JSONObject result = JSON.parseObject(text(url, request));
        // A 200 reply can still carry an error member; its text becomes the exception message.
        if (result.get("error") != null) {
            throw new ServiceException(result.get("error").toString());
        }
        JSONObject spatialReference = result.getJSONObject("spatialReference");
        List<Feature> features = new ArrayList<Feature>();
        // Identify lists matches under results, query under features; a missing array gives an
        // empty list.
        JSONArray items = result.getJSONArray(identify ? "results" : "features");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            Feature feature = new Feature();
            feature.setAttributes(new HashMap<String, Object>(item.getJSONObject("attributes")));
            HashMap<String, Object> geometry = new HashMap<String, Object>(item.getJSONObject("geometry"));
            // Removed from the geometry copy; when present its wkid wins over the reply-level
            // spatialReference.
            Object geometryReference = geometry.remove("spatialReference");
            feature.setGeometry(geometry);
            feature.setWkid(((JSONObject) (geometryReference != null ? geometryReference : spatialReference)).get("wkid"));
            if (identify) {
                // Identify results name their own layer; query results take the id after the URL's
                // last '/', e.g. "0", and this table's alias.
                feature.setLayerId(String.valueOf(item.get("layerId")));
                feature.setLayerName(item.getString("layerName"));
            } else {
                feature.setLayerId(serviceUrl.substring(serviceUrl.lastIndexOf('/') + 1));
                feature.setLayerName(aliasName);
            }
            features.add(feature);
        }
        return features;
    }

    private List<Feature> wfs(Map<String, Object> params, boolean identify) throws ServiceException {
        Map<String, String> request = request(params);
        request.put("service", "WFS");
        request.put("version", "1.0.0");
        request.put("request", "GetFeature");
        // Always present, since select sets it to at least "", and moved to CQL_FILTER only when
        // non-blank.
        String where = request.remove("where");
        if (!where.trim().equals("")) {
            request.put("CQL_FILTER", where);
        }
        // A geometry parameter is passed on as BBOX unchanged, so it must already be in BBOX text
        // form.
        if (request.containsKey("geometry")) {
            request.put("BBOX", request.remove("geometry"));
        }
        if (!identify) {
            // Identify sends no typeName; a query names this table as the feature type.
            request.put("typeName", tableName);
        }
        Element root = get(serviceUrl, request).getRootElement();
        List<Feature> features = new ArrayList<Feature>();
        for (Object member : root.elements("featureMember")) {
            // The first child of each featureMember is the feature element, kept whole as the
            // attributes.
            Element element = (Element) ((Element) member).elements().get(0);
            // the_geom is the only geometry element name looked for; features without it get null
            // geometry and wkid.
            Element geometry = element.element("the_geom");
            Feature feature = new Feature();
            feature.setAttributes(element);
            // getStringValue joins all descendant text, i.e. the coordinates of the GML geometry.
            feature.setGeometry(geometry == null ? null : geometry.getStringValue().trim());
            String srsName = geometry == null ? null : ((Element) geometry.elements().get(0)).attributeValue("srsName");
            // The wkid is the text after the last ':' of the first geometry child's srsName, e.g.
            // "EPSG:4326" gives "4326".
            feature.setWkid(srsName == null ? null : srsName.substring(srsName.lastIndexOf(':') + 1));
            feature.setLayerId(element.getName());
            feature.setLayerName(identify ? element.getName() : aliasName);
            features.add(feature);
        }
        return features;
    }

    private Map<String, String> mapzoneRequest(Map<String, Object> params, boolean identify) {
        Map<String, String> request = request(params);
        // A caller's OPERATION, e.g. GetFeatureCount, is kept; GetFeature is the default.
        if (!request.containsKey("OPERATION")) {
            request.put("OPERATION", "GetFeature");
        }
        // Identify leaves TABLENAME to the caller; a query defaults it to this table.
        if (!identify && !request.containsKey("TABLENAME")) {
            request.put("TABLENAME", tableName);
        }
        request.put("VERSION", "1.0.0");
        request.put("Session", "");
        return request;
    }

    private List<Feature> mapzone(Map<String, Object> params, boolean identify) throws ServiceException {
        Element root = get(serviceUrl, mapzoneRequest(params, identify)).getRootElement();
        List<Feature> features = new ArrayList<Feature>();
        // Each Feature child of the root is one feature, kept whole as the attributes; GEOMETRY
        // text is the geometry and the LAYER attribute the layer id.
        for (Object item : root.elements("Feature")) {
            Element element = (Element) item;
            Feature feature = new Feature();
            feature.setAttributes(element);
            feature.setGeometry(element.elementText("GEOMETRY"));
            feature.setWkid(root.attributeValue("SRID"));
            feature.setLayerId(element.attributeValue("LAYER"));
            feature.setLayerName(identify ? element.attributeValue("LAYER") : aliasName);
            features.add(feature);
        }
        return features;
    }

    private static Document get(String url, Map<String, String> request) throws ServiceException {
        try {
            // Only the parser's message is carried into the ServiceException.
            return DocumentHelper.parseText(text(url, request));
        } catch (DocumentException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Parameters are form-encoded as UTF-8 and appended after '?', or after '&' when the URL
     * already has a query: "svc?map=a" with service=WFS gives "svc?map=a&service=WFS". Parameter
     * order follows the map's iteration.
     */
    private static String text(String url, Map<String, String> request) throws ServiceException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> param : request.entrySet()) {
            pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            String query = EntityUtils.toString(new UrlEncodedFormEntity(pairs, "UTF-8"));
            HttpResponse response = client.execute(new HttpGet(url + (url.contains("?") ? "&" : "?") + query));
            // The body is read before the status check so a non-200 reply's body goes into the
            // message.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new ServiceException(url + ": " + response.getStatusLine() + " " + body);
            }
            return body;
        } catch (IOException e) {
            // Connection and read failures become ServiceException with the URL prepended.
            throw new ServiceException(url + ": " + e.getMessage());
        }
    }
}
