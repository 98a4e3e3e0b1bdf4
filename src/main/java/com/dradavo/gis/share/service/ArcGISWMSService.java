/*
 * Builds layer configuration from a WMS GetCapabilities XML document. Unlike the JSON-based
 * services, all parsing happens in the constructor, which reads the body, parses it with external
 * entities and external DTDs disabled, and caches the root element, the EPSG code, the extent and
 * the layer list in fields. getConfig and getMapConfig only read those cached fields, so they can
 * be called in any order. Invalid XML makes the constructor throw IllegalArgumentException. URLs
 * containing "ImageServer" take their layer list from the layer names, and other URLs take a list
 * of positional indices.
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
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ArcGISWMSService
{

	Logger log = Logger.getLogger(ArcGISWMSService.class);
	static final String SERVICE_TYPE = "esri.layers.WMSLayer";
	/**
	 * Written into S_TYPE by getConfig.
	 */
	String TYPE = "OGC_WMS";
	private String httpStr;
	private String httpContent;
	private HttpRespons hr;
	
	/**
	 * Root element of the capabilities document; it is set once in the constructor and walked by
	 * every parsing helper.
	 */
	private Element element;
	
	/**
	 * Cached results from the constructor: the EPSG code, the "minx,miny,maxx,maxy" text, and the
	 * comma-separated layer list.
	 */
	private int wkid;
	private String extents;
	private String visibleLayers;
	
	public ArcGISWMSService (HttpRespons hr,String httpStr)
	{
		this.httpStr=httpStr;
		this.hr = hr;
		// The body is read once here; the helpers below work only on the parsed element tree.
		httpContent = hr.getContent();
		Document xmlContent = null;
		try
		{
			//不解析外部实体
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Turning this off as well stops the reader from fetching the DTD named in a DOCTYPE.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xmlContent = reader.read(new StringReader(httpContent));
		}
		catch (DocumentException | SAXException e1)
		{
			// Both parse failures and unsupported parser features end up as this one unchecked
			// exception.
			throw new IllegalArgumentException("GetCapabilities 不是合法的 XML", e1);
		}
		element = xmlContent.getRootElement();
		
		// wkid is computed before extents because it is passed to getextents.
		wkid = getwkid();
		extents = getextents(wkid);
		
		// The choice is based on the stored URL: an "ImageServer" URL gets Name values, and any
		// other URL gets indices.
		if(this.httpStr.indexOf("ImageServer")>-1)
		{
			this.visibleLayers = getImageVisibleLayers();
		}
		else
			this.visibleLayers = getvisibleLayers();
	}
	
	public String getConfig(){
		
		Map pMap = new HashMap();
		
		//serviceInfo json
		
		//获取服务名称，和服务的要素图层名称一致
		String layerName = getLayerName(hr.getPath());
		
		pMap.put("OBJECTID", "");
		pMap.put("S_NAME", layerName);
		pMap.put("S_TITLE",layerName);
		pMap.put("S_TYPE", this.TYPE);
		pMap.put("S_LAYERNAME", layerName);
		pMap.put("S_CHECKED",true);
		pMap.put("S_URL", httpStr);
		// S_URL3D is the unchanged URL, unlike the dynamic service, which rewrites it.
		pMap.put("S_URL3D", httpStr);
		pMap.put("S_LOCAL", "C:\\NewGlobalData\\WMS\\"+layerName);
		pMap.put("S_OPACITY", 1.0);
		
		pMap.put("S_VISIBILITY", true);
		// The same list is stored under three keys.
		pMap.put("S_LAYERS", this.visibleLayers);
		pMap.put("S_LAYERIDS", this.visibleLayers);
		pMap.put("S_LAYERNAMES", this.visibleLayers);
		
		
		pMap.put("S_WKID", this.wkid);
		// wkid is an int, so S_CRS is always "EPSG:" followed by a number.
		pMap.put("S_CRS", "EPSG:"+this.wkid);
		
		pMap.put("S_MAXEXTENT", this.extents);
		pMap.put("S_MINLEVEL", 1);
		pMap.put("S_MAXLEVEL", 18);
		pMap.put("S_SEARCHENABLE", false);
		
		return JSON.toJSONString(pMap);
		
	}
	
	/**
	 * 坐标系
	 * @return
	 */
	public Integer getwkid(){
		
		Iterator iteratorRoot = element.elementIterator("Capability");
		// Default used when no CRS entry contains "EPSG".
		int wkid = 4610;
		ArrayList<String> wkids = new ArrayList<String>();
		
		while (iteratorRoot.hasNext())
		{
			Element elRoot = (Element) iteratorRoot.next();
			
			// Only Layer elements directly under Capability are searched; the CRS entries of
			// nested layers are not collected.
			Iterator iter_sec = elRoot.elementIterator("Layer");
			while (iter_sec.hasNext())
			{
				Element el_sec = (Element) iter_sec.next();
				
				//获取CRS
				Iterator wkidtor = el_sec.elementIterator("CRS");
				while(wkidtor.hasNext())
				{
					Element el_thi = (Element) wkidtor.next();
					String crs = el_thi.getText();
					wkids.add(crs);
				}
			}
		}
		
		for(int i=0;i<wkids.size();i++)
		{
			if(wkids.get(i).indexOf("EPSG")>=0)
			{
				// Takes the first EPSG entry in document order, e.g. "CRS:84" is skipped and
				// "EPSG:4326" gives 4326; text after the colon that is not an integer throws
				// NumberFormatException.
				wkid = Integer.parseInt(wkids.get(i).split(":")[1]);
				break;
			}
		}
		
		return wkid;
	}
	
	/**
	 * 获取文档范围
	 * @return
	 */
	public String getextents(Integer wkid){

		Iterator iteratorRoot = element.elementIterator("Capability");
		String extents = "";
		while(iteratorRoot.hasNext())
		{
			Element elRoot = (Element) iteratorRoot.next();
			
			Iterator iter_sec = elRoot.elementIterator("Layer");
			while (iter_sec.hasNext())
			{
				Element el_sec = (Element) iter_sec.next();
				
				//获取extent
				Element extent = el_sec.element("EX_GeographicBoundingBox");
				String minx = extent.elementText("westBoundLongitude");
				String miny = extent.elementText("southBoundLatitude");
				String maxx = extent.elementText("eastBoundLongitude");
				String maxy = extent.elementText("northBoundLatitude");
				// Each top-level Layer overwrites the value, so the last one's box is kept; the
				// west,south,east,north order matches minx,miny,maxx,maxy.
				extents = minx + "," + miny + "," + maxx + "," + maxy;
				
			}
		}
		
		// Stays "" when there is no Capability/Layer, which later makes getMapConfig throw while
		// parsing numbers.
		return extents;
	}
	
	/**
	 * 获取可见图层
	 * @return
	 */
	public String getvisibleLayers(){
		
		Iterator iteratorRoot = element.elementIterator("Capability");
		String visibleLayers = "";
		int layerNum = 0;
		while(iteratorRoot.hasNext())
		{
			Element elRoot = (Element) iteratorRoot.next();
			
			Iterator iter_sec = elRoot.elementIterator("Layer");
			while (iter_sec.hasNext())
			{
				Element el_sec = (Element) iter_sec.next();
				
				//获取layer
				Iterator layers = el_sec.elementIterator("Layer");
				while (layers.hasNext())
				{
					layers.next();
					
					layerNum++;
				}
			}
		}

		// Produces positional indices rather than ids from the document, e.g. 3 sublayers give
		// "0,1,2".
		for (int i = 0; i < layerNum; i++)
		{
			visibleLayers += i+",";
		}

		// With zero sublayers the string is empty and substring(0,-1) throws, which aborts the
		// constructor.
		visibleLayers = visibleLayers.substring(0,visibleLayers.length()-1);
		return visibleLayers;
	}
	
	
	/**
	 * 获取可见图层
	 * @return
	 */
	public String getImageVisibleLayers(){
		
		Iterator iteratorRoot = element.elementIterator("Capability");
		String visibleLayers = "";
		int layerNum = 0;
		while(iteratorRoot.hasNext())
		{
			Element elRoot = (Element) iteratorRoot.next();
			
			Iterator layer = elRoot.elementIterator("Layer");
			while (layer.hasNext())
			{
				Element el_sec = (Element) layer.next();
				// A Layer with no Name child cannot be requested and is left out.
				String layerName = el_sec.elementText("Name");
				
				// Example: top-level layers named "a" and "b" give "a,b"; if none has a Name, the
				// substring below throws.
				if (layerName != null) {
					visibleLayers += layerName+",";
				}
			}
		}
		visibleLayers = visibleLayers.substring(0,visibleLayers.length()-1);
		return visibleLayers;
	}
	
	
	/**
	 * 获取要素数据集名称，即通过http获取到的结果去掉最后的mapserver
	 * @return
	 */
	public String getLayerName(String httpStr){
		if(httpStr == null || "".equals(httpStr))return "";
		int lastPos = httpStr.lastIndexOf("/");
		// The parameter shadows the field. The first cut drops the last segment, e.g.
		// ".../F/S/ImageServer/WMSServer" becomes ".../F/S/ImageServer".
		httpStr = httpStr.substring(0,lastPos);
		
		//判断影像地址，或 MapServer/WMSServer 地址
		if(httpStr.indexOf("ImageServer")>-1 || httpStr.endsWith("/MapServer"))
		{
			lastPos = httpStr.lastIndexOf("/");
			httpStr = httpStr.substring(0,lastPos);
		}
		
		// For other paths, only one segment has been removed and the segment before it is
		// returned.
		lastPos = httpStr.lastIndexOf("/");
		httpStr = httpStr.substring(lastPos+1);
		return httpStr;
	}
	
	public Object getMapConfig(){
		
		Map pMap = new HashMap();
		pMap.put("wkid", this.wkid);
		pMap.put("level",0);
		pMap.put("initExtent", this.extents);
		pMap.put("fullExtent", this.extents);
		
		// Indices follow the minx,miny,maxx,maxy order, so 0 and 2 are x and 1 and 3 are y; e.g.
		// "0,10,20,30" gives centre (10, 20).
		String[] extentsArr = this.extents.split(",");
		double xmin = Double.parseDouble(extentsArr[0]);
		double xmax = Double.parseDouble(extentsArr[2]);
		double ymin = Double.parseDouble(extentsArr[1]);
		double ymax = Double.parseDouble(extentsArr[3]);
		
		double centerX = (xmax+xmin)/2.0;
		double centerY = (ymax+ymin)/2.0;
		pMap.put("centerX", centerX);
		pMap.put("centerY", centerY);
		
		return JSON.toJSONString(pMap);
	}
	
	
	public static void main( String[] args )throws Exception
	{
		HttpRequest request = new HttpRequest();	
		String httpAddress = args.length > 0 ? args[0] : "http://192.168.1.24:6080/arcgis/services/XJYX/XJYXYW_XJYX_CG_BM2242/ImageServer/WMSServer";
		// Appends the WMS GetCapabilities query; the XML it returns is parsed by the constructor.
		HttpRespons hr = request.sendGet(httpAddress+"?request=GetCapabilities&service=WMS");
		
		ArcGISWMSService arcgiswms = new ArcGISWMSService(hr,httpAddress);
		System.out.println(arcgiswms.getConfig());
        
     }
}
