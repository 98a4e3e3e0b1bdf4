/*
 * Builds the same OpenLayers WMS configuration from a GetCapabilities response, but takes
 * everything from the document alone and uses no request parameters. The constructor collects all
 * named layers, picks an EPSG code, looks up the bounding box declared for that code, then picks
 * the first image format. getextents needs the code from getwkid, so the constructor calls them in
 * that order. getConfig reports the layers as a base layer with fixed options, and getMapConfig
 * derives a center from the stored extent.
 */
package com.dradavo.gis.share.service;

import com.alibaba.fastjson.JSON;
import com.dradavo.gis.http.HttpRequest;
import com.dradavo.gis.http.HttpRespons;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class OpenLayersWMSService_bak {
	
	Logger log=Logger.getLogger(OpenLayersWMSService_bak.class);
	
	static final String SERVICE_TYPE="OpenLayers.Layer.WMS";
	
	String TYPE="OGC_WMS";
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
	private Element element;
	/**
	 * 空间参考包含的wkid
	 */
	private int wkid;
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
	 * 构建方法
	 * 
	 * @param hr
	 *            Http请求返回值
	 * @param httpStr
	 *            url地址
	 */

	public OpenLayersWMSService_bak(HttpRespons hr, String httpStr) {
		this.httpStr = httpStr;
		this.httpContent = hr.getContent();
		Document xmlContent = null;
		try {
			xmlContent = parseXml(httpContent);
		} catch (DocumentException e) {
			throw new IllegalArgumentException("GetCapabilities 不是合法的 XML", e);
		}
		element = xmlContent.getRootElement();
		visiblelayers = getLayers();
		wkid = getwkid();
		// Depends on the code found on the line above; an empty result later makes getMapConfig
		// fail when it parses the numbers.
		extents = getextents(wkid);
        format=getFormat();
	}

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
	 * 根据给定的MapServer URL地址获取配置信息
	 * key :value
	 * 
	 * @return 配置信息JSON字符串
	 */
	public  String getConfig() {
		Map pMap=new HashMap();
		pMap.put("OBJECTID", 1311);
		pMap.put("S_NAME","wmsLayer");
		pMap.put("S_TYPE", TYPE);
		pMap.put("S_URL", httpStr);
		pMap.put("S_VISIBILITY", true);
		// visiblelayers and format both arrive already quoted, giving e.g. "{layers :'a,b',format
		// :'image/png',transparent : true}".
		pMap.put("S_PARAMS", "{layers :" + visiblelayers+ ",format :" + format
					+ ",transparent : true}");
		// The concatenation yields the fixed text "{isBaseLayer : true,zoomOffset: 1,maxResolution
		// :0.703125,minResolution :2.14577E-05}".
		pMap.put("S_OPTIONS","{isBaseLayer : true,zoomOffset: "
					+ 1 + ",maxResolution :"
					+ 0.703125 + ",minResolution :"
					+ "2.14577E-05" + "}".toString());
		return JSON.toJSONString(pMap);
	}
	
	/**
	 * 获取空间参考的wkid
	 * 
	 * @return wkid
	 */
	//TODO :bug:只能是如果找到了任何一个EPSG坐标系的话，就使用该坐标系，这就很bug
	public Integer getwkid() {
		// Collects the first CRS of each layer under Capability/Layer, then keeps 4610 unless an
		// EPSG entry is found.
		Iterator iteratorRoot = element.elementIterator("Capability");
		int wkid = 4610;
		ArrayList<String> wkids = new ArrayList<String>();
		while (iteratorRoot.hasNext()) {
			Element elRoot = (Element) iteratorRoot.next();
			Iterator iter_sec = elRoot.elementIterator("Layer");
			while (iter_sec.hasNext()) {
				Element el_sec = (Element) iter_sec.next();
				Iterator wkidtor = el_sec.elementIterator("Layer");
				while (wkidtor.hasNext()) {
					Element el_thi = (Element) wkidtor.next();
					// Only the first CRS child of each layer is read; a layer without one is skipped.
					String crs=el_thi.elementTextTrim("CRS");
					if (crs != null) {
						wkids.add(crs);
					}
				}
			}
		}
		// The first entry in document order that contains "EPSG" wins, and the rest are ignored.
		for (int i = 0; i < wkids.size(); i++) {
			if (wkids.get(i).indexOf("EPSG")>=0) {
				// Takes the text after the first colon, so "EPSG:4326" gives 4326; other forms
				// that contain EPSG but have a non-numeric second piece throw
				// NumberFormatException.
				wkid=Integer.parseInt(wkids.get(i).split(":")[1]);
				break;
			}
		}
		return wkid;
	}
	
	/**
	 * 获取输出格式
	 * 
	 * @return 第一个图片格式，带单引号
	 */
	public String getFormat() {
		// Same walk as the request-driven service: the first Format text containing "image" is
		// returned in single quotes, and an empty list throws IndexOutOfBoundsException.
		Iterator iteratorRoot = element.elementIterator("Capability");
		ArrayList<String> formats=new ArrayList<>();
		while (iteratorRoot.hasNext()) {
			Element elRoot = (Element) iteratorRoot.next();
			Iterator iter_sec = elRoot.elementIterator("Request");
			while (iter_sec.hasNext()) {
				Element el_sec = (Element) iter_sec.next();
				Iterator wkidtor = el_sec.elementIterator("GetMap");
				while (wkidtor.hasNext()) {
					Element el_thi = (Element)wkidtor.next();
					Iterator format=el_thi.elementIterator("Format");
					while (format.hasNext()) {
						Element imgElement = (Element)format.next();
						String imgStr = imgElement.getText();
						if(imgStr.indexOf("image")>=0){
							formats.add(imgStr);
						}
					}
				}
			}
		}
		return "\'"+formats.get(0)+"\'";
	}

	/**
	 * 获取空间参考对表的地理范围
	 * 
	 * @param wkid
	 * @return 第一个匹配的范围 "minx,miny,maxx,maxy"
	 */
	public String getextents(Integer wkid) {
		// Matches BoundingBox elements whose CRS attribute is exactly "EPSG:" plus the code, and
		// joins the attribute strings unchanged without parsing them as numbers.
		Iterator iteratorRoot = element.elementIterator("Capability");
		ArrayList<String> extentArr = new ArrayList<>();
		String extents = "";
		while (iteratorRoot.hasNext()) {
			Element elRoot = (Element) iteratorRoot.next();
			Iterator iter_sec = elRoot.elementIterator("Layer");
			while (iter_sec.hasNext()) {
				Element el_sec = (Element) iter_sec.next();
				Iterator layerIter = el_sec.elementIterator("Layer");
				while (layerIter.hasNext()) {
					Element el_layer = (Element)layerIter.next();
					Iterator extent = el_layer.elementIterator("BoundingBox");
					while (extent.hasNext()) {
						Element el_thi = (Element) extent.next();
						String crs = el_thi.attributeValue("CRS");
						// A BoundingBox without a CRS attribute does not match.
						if (("EPSG:" + wkid).equals(crs)) {
							String minx = el_thi.attributeValue("minx");
							String miny = el_thi.attributeValue("miny");
							String maxx = el_thi.attributeValue("maxx");
							String maxy = el_thi.attributeValue("maxy");
							extents = minx+","+miny+","+maxx+","+maxy;
							extentArr.add(extents);
						}
					}
				}
			}
		}
		// Every match is collected but only the first is returned; "" if no BoundingBox uses
		// this code.
		return extentArr.isEmpty() ? "" : extentArr.get(0);
	}

	/**
	 * 获取所有图层名称
	 * 
	 * @return 以逗号分隔、带单引号的图层名称
	 */
	public  String getLayers() {
		// Starts with an opening quote, appends each name followed by a comma, then swaps the last
		// character for a closing quote. For example, names a and b give "'a,b," and then "'a,b'".
		// With no names, the lone opening quote is dropped and replaced, so the result is "'".
		String layerNames="'";
		Iterator iteratorRoot = element.elementIterator("Capability");
		while (iteratorRoot.hasNext()) {
			Element elRoot = (Element) iteratorRoot.next();
			Iterator iter_sec = elRoot.elementIterator("Layer");
			while (iter_sec.hasNext()) {
				Element el_sec = (Element) iter_sec.next();
				Iterator layers = el_sec.elementIterator("Layer");
				while (layers.hasNext()) {
					Element layer=(Element)layers.next();
					String layerName=layer.elementTextTrim("Name");
					// an unnamed group layer cannot be requested
					if (layerName != null) {
						layerNames+=layerName+",";
					}
				}
				
			}
		}
		layerNames=layerNames.substring(0, layerNames.length()-1)+"'";
		return layerNames;
	}
    /**
     * 从URL中取倒数第二段路径作为图层名称
     * @param httpStr
     * @return 图层名称
     */
    public  String getLayerName(String httpStr) {
		// Returns the second-to-last path segment: "/geoserver/sample/wms" loses "/wms" and then
		// yields "sample". A string with no slash makes substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		if (httpStr == null || "".equals(httpStr))
			return "";
		int lastPos = httpStr.lastIndexOf("/");
		httpStr = httpStr.substring(0, lastPos);
		lastPos = httpStr.lastIndexOf("/");
		httpStr = httpStr.substring(lastPos + 1);
		log.debug(httpStr);
		return httpStr;
	}
    /**
	 * 获取地图配置（wkid、范围和中心点）
	 * 
	 * @return 配置信息JSON字符串
	 */
	public Object getMapConfig() {
		Map pMap=new HashMap();
    	pMap.put("wkid", wkid);
    	pMap.put("level", 0);
    	pMap.put("initExtent", extents);
    	pMap.put("fullExtent", extents);
    	// extents must hold four comma-separated numbers; the empty string from a failed lookup
    	// throws here. With "0,0,10,20" the center is (5.0, 10.0).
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

	/**
	 * Fetches GetCapabilities from args[0], or from the built-in address when no argument is
	 * given, and prints the layer configuration.
	 */
	public static void main(String[] args) throws Exception {
		HttpRequest request = new HttpRequest();
		String httpAddress = args.length > 0 ? args[0] : "http://203.0.113.10:8499/geoserver/sample/wms";
		HttpRespons hr=request.sendGet(httpAddress
				+ "?request=GetCapabilities&service=WMS");
		System.out.println(new OpenLayersWMSService_bak(hr, httpAddress).getConfig());
		}
}
