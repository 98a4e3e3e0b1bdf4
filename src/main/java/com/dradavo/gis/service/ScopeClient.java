/*
 * Sends a comma-joined list of scope codes to a remote calculateScope endpoint with an HTTP POST
 * and returns the response body as a UTF-8 string. getGeometryStr builds the request URL,
 * getConnection opens and configures the HttpURLConnection and also stores it in the instance
 * field conn, and getResponseFromInputStreamBytes drains the response stream. main runs a one-code
 * request against the base URL given as the first argument, or a default one.
 */
package com.dradavo.gis.service;

import com.dradavo.joint.resouces.model.ScopeDataModel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

//HttpService内部调用案例
public class ScopeClient {

	/**
	 * Joins the scope codes with commas into one path segment; an empty list gives "".
	 */
	public String getGeometryStr(String url,List<ScopeDataModel> scopeModels) {
		if (scopeModels.isEmpty()) {
			return "";
		}
		String codes = "";
		for (ScopeDataModel dataModel : scopeModels) {
			String code = dataModel.getCode();
			codes += code +",";
		}
		// Drops the trailing comma, so codes 360200 and 360300 become "360200,360300". The list is
		// non-empty here, so there is always a comma to remove.
		codes = codes.substring(0, codes.length() - 1);
		
		String geometryStr = "";
		try {
			
			// The joined codes go into the path as they are, without URL encoding.
			String geturl = url + "/ws/GeometryService/calculateScope/"+codes;
			HttpURLConnection conn = getConnection(geturl, "POST");
			conn.connect();
			// try-with-resources closes the stream before the finally block disconnects the
			// connection.
			try (InputStream in = conn.getInputStream()) {
				geometryStr = getResponseFromInputStreamBytes(in);
			} finally {
				conn.disconnect();
			}
			return geometryStr;
		} catch (IOException e) {
			e.printStackTrace();
			// A network or read failure returns null, which callers can tell apart from the ""
			// returned for an empty list.
			return null;
		}
	}
	
	/**
	 * Each getConnection call overwrites this field, and the same object is also returned to the
	 * caller.
	 */
	HttpURLConnection conn = null;

	private HttpURLConnection getConnection(String urlString, String verb) throws IOException {
		try {
	    URL url = new URL(urlString);
	    
	    conn = (HttpURLConnection) url.openConnection();

	    conn.setRequestMethod(verb);

	    conn.setDoInput(true);


	    conn.setDoOutput(true);
		
		} catch (  IOException e) {
		    e.printStackTrace();
		    // Rethrows after printing, so the caller's catch decides the result, which is null in
		    // getGeometryStr.
		    throw e;
		}
		
		return conn;
	}

	/**
	 * Joins the lines with their line terminators dropped and decodes them with the platform
	 * default charset; a read error returns whatever text was read before it.
	 */
	private String getResponseFromInputStream(InputStream is)
	   
	   {
		   String resp = "";
	   		try {
	   			//把输入流字节流转换为字符流
	   			BufferedReader reader = new BufferedReader(new InputStreamReader(is));   
	   			String next = null;

	   			while((next =reader.readLine()) != null){
	   				resp += next;
	   			}
	   		} catch (IOException e) {
	   			e.printStackTrace();
	   		} 
	   		
	   		return resp;
	   } 
	
	// 以二进制流方式读取响应内容
	 private String getResponseFromInputStreamBytes(InputStream is)
	   
	   {
		   String resp = "";
	   		try {
	   			// The bytes are decoded once at the end, so a multi-byte UTF-8 character split
	   			// across two reads stays whole.
	   			byte[] b = new byte[1024];
				int bytesRead = 0;
				ByteArrayOutputStream res = new ByteArrayOutputStream();
				// A null stream or a read failure gives null.
				if (is == null) {
					return null;
				}
				while (true) {
					// java.io.InputStream.read(byte[] b, int off, int len):
					// 将输入流中最多len个数据字节读入byte数组
					bytesRead = is.read(b, 0, b.length);

					if (bytesRead == -1) {
						break;//到达输入流末尾，停止读取数据
					}
					if (bytesRead != -1) {
						res.write(b, 0, bytesRead);
					}
					
				}
				// Decodes all collected bytes at once as UTF-8.
				resp = res.toString("UTF-8");
	   			
	   		} catch (IOException e) {
	   			e.printStackTrace();
	   			return null;
	   		} 
	   		
	   		return resp;
	   } 
	
	public static void main(String[] args) throws Exception {
		// The first program argument replaces the default base URL.
		String url = args.length > 0 ? args[0] : "http://203.0.113.10:8080/app";
		
		List<ScopeDataModel> list = new ArrayList<ScopeDataModel>();
		ScopeDataModel model = new ScopeDataModel();
		model.setCode("360200");
		model.setName("景德镇市");
		list.add(model);
		System.out.println(new ScopeClient().getGeometryStr(url, list));
	}
}
