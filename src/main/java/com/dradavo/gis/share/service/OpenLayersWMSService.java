/*
 * Turns a WMS GetCapabilities XML response into JSON layer and map settings for an OpenLayers WMS
 * layer, limited to the layers named in the request. The constructor does all the work up front:
 * it reads the LAYERS and CRS request parameters, parses the XML, collects the geographic bounding
 * boxes of the matching layers, merges them into one extent and picks the first image output
 * format. getConfig and getMapConfig only read the fields set there. The order inside the
 * constructor matters: rootElement must be set before parsing starts, and parseXMlToLayers must
 * fill ExtentList before getMaxExtent merges it.
 */
package com.dradavo.gis.share.service;

import com.alibaba.fastjson.JSON;
import com.dradavo.gis.http.HttpRequest;
import com.dradavo.gis.http.HttpRespons;
import com.dradavo.gis.util.Extent;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class OpenLayersWMSService {

	Logger log = Logger.getLogger(OpenLayersWMSService.class);
	
	static final String SERVICE_TYPE = "OpenLayers.Layer.WMS";

	String TYPE = "OGC_WMS";
	/**
	 * HTTP地址
	 */
	private String httpStr;
	/**
	 * HTTP内容
	 */
	private String httpContent;
	/**
	 * 元素 Document根节点
	 */
	private Element rootElement;
	/**
	 * 空间参考包含的wkid
	 */
	private String wkid;
	/**
	 * 最大范围
	 */
	private String extents;
	/**
	 * 图层名称
	 */
	private String visiblelayers;
	/**
	 * 输出格式
	 */
	private String format;
	
	/**
	 * Filled only by pushExtent during construction, with one entry per EX_GeographicBoundingBox
	 * of each matched layer; a name repeated in LAYERS adds the same boxes twice, which does not
	 * change the merged extent.
	 */
	private ArrayList<Extent> ExtentList = new ArrayList<Extent>();
	
	/**
	 * Stays null when the request has no LAYERS parameter, so parseXMlToLayers matches nothing and
	 * the extent falls back to the inverted start values.
	 */
	private String[] layers;

	/**
	 * 构建方法
	 * 
	 * @param hr
	 *            Http请求返回值
	 * @param httpStr
	 *            url地址
	 * @param request
	 *            包含LAYERS和CRS参数的请求
	 */

	public OpenLayersWMSService(HttpRespons hr, String httpStr, HttpServletRequest request) {
		this.httpStr = httpStr;
		this.httpContent = hr.getContent();
		this.visiblelayers = request.getParameter("LAYERS");
		this.wkid = request.getParameter("CRS");
		if (visiblelayers != null) {
			// Split on bare commas with no trimming, so "a, b" yields " b", which never equals a
			// trimmed Name.
			this.layers = this.visiblelayers.split(",");
		}
		Document xmlContent = null;
		try {
			xmlContent = parseXml(this.httpContent);
		} catch (DocumentException e) {
			throw new IllegalArgumentException("GetCapabilities 不是合法的 XML", e);
		}
		rootElement = xmlContent.getRootElement();
		// Must run before getMaxExtent, which only reads ExtentList.
		parseXMlToLayers();//拿到正确的extent
		this.extents = getMaxExtent();
		this.format = getFormat();
	}

	/**
	 * External general and parameter entities and external DTD loading are switched off before
	 * reading. If the parser rejects a feature, the SAXException is rewrapped as
	 * DocumentException, which the constructor turns into IllegalArgumentException.
	 */
	private static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(text));
	}

	/**
	 * 根据给定的MapServer URL地址获取配置信息 key :value
	 * 
	 * @return 配置信息JSON字符串
	 */
	public String getConfig() {
		Map pMap = new HashMap();
		pMap.put("OBJECTID", 1311);
		pMap.put("S_NAME", "wmsLayer");
		pMap.put("S_TYPE", TYPE);
		pMap.put("S_URL", this.httpStr);
		pMap.put("S_VISIBILITY", true);
		// S_PARAMS and S_OPTIONS are script-style object literals with unquoted keys, not JSON, so
		// fastjson stores them as plain string values.
		pMap.put("S_PARAMS", getParams());
		pMap.put("S_OPTIONS", getOptions());
		return JSON.toJSONString(pMap);
	}
	
	/**
	 * 合并所有已收集的范围，返回 "minX,minY,maxX,maxY"
	 */
	private String getMaxExtent(){
		StringBuffer bbox = new StringBuffer();
		// The loop starts from inverted world bounds so that the first box replaces them. For
		// example, boxes (100,20,110,30) and (105,25,120,40) give "100.0,20.0,120.0,40.0". An
		// empty list returns "180.0,90.0,-180.0,-90.0".
		double minX = 180;
		double minY = 90;
		double maxX = -180;
		double maxY = -90;
		for (int i = 0; i < ExtentList.size(); i++) {
			Extent extent = ExtentList.get(i);
			minX = Math.min(minX, extent.getMinX());
			minY = Math.min(minY, extent.getMinY());
			maxX = Math.max(maxX, extent.getMaxX());
			maxY = Math.max(maxY, extent.getMaxY());
		}
		bbox.append(minX).append(",").append(minY).append(",").append(maxX).append(",").append(maxY);
		return bbox.toString();
	}

	private String getParams() {
		StringBuffer sf = new StringBuffer();
		// format already carries its quotes from getFormat and is appended bare, while layers and
		// SRS are quoted here; a missing LAYERS or CRS is written as 'null'.
		sf.append("{layers :").append("\'").append(visiblelayers).append("\'")
				.append(",format :").append(format)
				.append(",styles :").append("\'\'").append("")
				.append(",SRS :").append("\'").append(wkid).append("\'")
				.append(",transparent : true}");
		return sf.toString();
	}

	private String getOptions() {
		// Fixed values that do not depend on the capabilities document.
		return "{isBaseLayer : false,zoomOffset: 7,maxResolution :0.010986328125,minResolution :0.0000858306884765625}";
	}

	/**
	 * 获取输出格式
	 * 
	 * @return 第一个图片格式，带单引号
	 */
	public String getFormat() {
		// Walks Capability/Request/GetMap/Format and keeps every text containing "image", in
		// document order.
		Iterator iteratorRoot = rootElement.elementIterator("Capability");
		ArrayList<String> formats = new ArrayList<>();
		while (iteratorRoot.hasNext()) {
			Element elRoot = (Element) iteratorRoot.next();
			Iterator iter_sec = elRoot.elementIterator("Request");
			while (iter_sec.hasNext()) {
				Element el_sec = (Element) iter_sec.next();
				Iterator wkidtor = el_sec.elementIterator("GetMap");
				while (wkidtor.hasNext()) {
					Element el_thi = (Element) wkidtor.next();
					Iterator format = el_thi.elementIterator("Format");
					while (format.hasNext()) {
						Element imgElement = (Element) format.next();
						String imgStr = imgElement.getText();
						if (imgStr.indexOf("image") >= 0) {
							formats.add(imgStr);
						}
					}
				}
			}
		}
		// Wraps the first match in single quotes, e.g. "'image/png'"; with no image format, get(0)
		// throws IndexOutOfBoundsException and construction fails.
		return "\'" + formats.get(0) + "\'";
	}

	/**
	 * 从图层元素中找到EX_GeographicBoundingBox标签，
	 * 将代表经纬度范围的标签包装成Extent对象，最后放入到extentList中
	 * @param el_layer
	 */
	private void pushExtent(Element el_layer) {
		// West and east longitudes become X, south and north latitudes become Y. A missing or
		// non-numeric child makes Double.valueOf throw, which aborts construction.
		Iterator extent = el_layer.elementIterator("EX_GeographicBoundingBox");
		while (extent.hasNext()) {
			Element el_thi = (Element) extent.next();
			String minx = el_thi.elementText("westBoundLongitude");
			String maxx = el_thi.elementText("eastBoundLongitude");
			String miny = el_thi.elementText("southBoundLatitude");
			String maxy = el_thi.elementText("northBoundLatitude");
			Extent bbox = new Extent();
			bbox.setMinX(Double.valueOf(minx));
			bbox.setMinY(Double.valueOf(miny));
			bbox.setMaxX(Double.valueOf(maxx));
			bbox.setMaxY(Double.valueOf(maxy));
			ExtentList.add(bbox);
		}
	}

	/**
	 * 遍历Capability下的图层，收集请求中指定图层的范围
	 */
	public void parseXMlToLayers() {
		// Only layers directly under Capability/Layer are checked; the outer layer itself and
		// deeper nesting are skipped. Names compare exactly and case-sensitively, and an unnamed
		// layer never matches.
		Iterator iteratorRoot = rootElement.elementIterator("Capability");
		while (iteratorRoot.hasNext()) {
			Element elRoot = (Element) iteratorRoot.next();
			Iterator iter_sec = elRoot.elementIterator("Layer");
			while (iter_sec.hasNext()) {
				Element el_sec = (Element) iter_sec.next();
				Iterator layers = el_sec.elementIterator("Layer");
				while (layers.hasNext()) {
					Element layer = (Element) layers.next();
					String layerName = layer.elementTextTrim("Name");
					log.debug("layer-name: " + layerName);
					for (int i = 0; this.layers != null && i < this.layers.length; i++) {
						if (this.layers[i].equals(layerName)) {
							pushExtent(layer);
						}
					}
				}

			}
		}
	}

	/**
	 * 获取地图配置（wkid、范围和中心点）
	 * 
	 * @return 配置信息JSON字符串
	 */
	public Object getMapConfig() {
		Map pMap = new HashMap();
		pMap.put("wkid", wkid);
		pMap.put("level", 0);
		pMap.put("initExtent", extents);
		pMap.put("fullExtent", extents);
		// Relies on extents always holding four comma-separated numbers, which getMaxExtent
		// guarantees. With "100.0,20.0,120.0,40.0" the center is (110.0, 30.0). wkid is the raw
		// CRS text.
		String[] extentsArr = extents.split(",");
		double xmin = Double.parseDouble(extentsArr[0]);
		double xmax = Double.parseDouble(extentsArr[2]);
		double ymin = Double.parseDouble(extentsArr[1]);
		double ymax = Double.parseDouble(extentsArr[3]);
		double centerX = (xmax + xmin) / 2;
		double centerY = (ymax + ymin) / 2;
		pMap.put("centerX", centerX);
		pMap.put("centerY", centerY);
		return JSON.toJSONString(pMap);
	}

	public static void main(String[] args) throws Exception {
		HttpRequest request = new HttpRequest();
		String httpAddress = args.length > 0 ? args[0] : "http://203.0.113.10:8499/geoserver/sample/wms";
		HttpRespons hr = request.sendGet(httpAddress + "?request=GetCapabilities&service=WMS");
		final String[] params = {args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null};
		// A proxy request answers getParameter for LAYERS from args[1] and CRS from args[2], and
		// returns null for every other call.
		HttpServletRequest wmsRequest = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] {HttpServletRequest.class}, (proxy, method, margs) -> "getParameter".equals(method.getName())
						? ("LAYERS".equals(margs[0]) ? params[0] : "CRS".equals(margs[0]) ? params[1] : null) : null);
		System.out.println(new OpenLayersWMSService(hr, httpAddress, wmsRequest).getConfig());
	}
}
