/*
 * Builds and parses the JSON envelope exchanged with the AOP system, and posts it over HTTP. To
 * send a request, call getUniBssHead(appId, appSecret) to sign a fresh head, then
 * toUniBssStringOut to wrap head, attachment and body object, then requestToAOP to post the string
 * and get back the raw reply. To read a reply, toUniBssStringIn reformats the text and
 * getObjectByString picks out one top-level entry. getUniBssHead(String) and getJavaBean build on
 * getObjectByString to return the head or a named body bean. All members are static and share only
 * the logger and the cached debug flag.
 */
package com.evberia.base.out;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evberia.base.out.bo.Reserved;
import com.evberia.base.out.bo.UniBssAttached;
import com.evberia.base.out.bo.UniBssHead;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 向AOP系统发送请求、解析请求结果工具类
 *
 */
public class OutSendToAopUtil {
	
	private static final Logger logger = LoggerFactory.getLogger(OutSendToAopUtil.class);
	
	/**
	 * Read once when the class loads, so changing the log level at runtime does not switch the
	 * debug lines in this class on or off.
	 */
	private static boolean isDebugEnabled = logger.isDebugEnabled();
	
	private static final String APPLICATION_JSON = "application/json";
	private static final String CONTENT_TYPE_TEXT_JSON = "text/json";
	
	
	public static String toUniBssStringOut(UniBssHead uniBssHead, UniBssAttached uniBssAttached, 
			Object obj) throws Exception {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("uniBssAttached", uniBssAttached);
		jsonObj.put("uniBssHead", uniBssHead);
		JSONObject uniBssBody = new JSONObject();
		// The body key is the object's simple class name passed through
		// UniBssUtil.toLowerHeadString, so the bean appears under a key taken from its class; a
		// null obj fails here with NullPointerException.
		String objStr = obj.getClass().getSimpleName();
		uniBssBody.put(UniBssUtil.toLowerHeadString(objStr), obj);
		jsonObj.put("uniBssBody", uniBssBody);
		// The fastjson object is rendered to text and re-read with Jackson so
		// UniBssUtil.jsonFormat can walk a JsonNode tree; this method passes true as the last
		// flag, while toUniBssStringIn passes false.
		ObjectMapper om = new ObjectMapper();
		JsonNode node = om.readTree(jsonObj.toString());
		StringBuilder json = new StringBuilder();
		int deep = 0;
		UniBssUtil.jsonFormat(node, json, deep, true);
		if (isDebugEnabled) {
			logger.debug("OutSendToAopUtil:json-" + json.toString());
		}
		return json.toString();
	}
	
	public static String requestToAOP(String requestUrl, String requestStr) throws Exception {
		if (isDebugEnabled) {
			logger.debug("requestToAOP:requestUrl-" + requestUrl);
			logger.debug("requestToAOP:requestStr-" + requestStr);
		}
		HttpPost httpPost = new HttpPost(requestUrl);
		httpPost.addHeader("Content-Type", APPLICATION_JSON);
		StringEntity se = new StringEntity(requestStr, "UTF-8");
		se.setContentType(CONTENT_TYPE_TEXT_JSON); //发送json数据需要设置contentType
		se.setContentEncoding(new BasicHeader("Content-Type", APPLICATION_JSON)); //设置发送数据的格式
		httpPost.setEntity(se);
		// A new client is made for every call; its connection manager is shut down only after the
		// body has been read, because the entity stream is read through it.
		HttpClient client = new DefaultHttpClient();

		HttpResponse response = client.execute(httpPost);

		HttpEntity entity = response.getEntity();
		// The whole response body is read into one String; if execute or this read throws, the
		// exception propagates to the caller.
		String responseStr = EntityUtils.toString(entity);
		client.getConnectionManager().shutdown();
		if (isDebugEnabled) {
			logger.debug("OutSendToAopUtil:responseStr-" + responseStr);
		}
		return responseStr;
	}
	
	public static UniBssHead getUniBssHead(String appId, String appSecret) {
		if (isDebugEnabled) {
			logger.debug("getUniBssHead:appId-" + appId);
		}
		UniBssHead uniBssHead = new UniBssHead();
		String transId = UniBssUtil.getTransId();
		String timestamp = UniBssUtil.getTimeStamp();
		// The token is computed from appId, timestamp and transId with appSecret, so the same
		// three values must be the ones stored on the head below.
		String token = UniBssUtil.getToken(appId, timestamp, transId, appSecret);
		uniBssHead.setAppId(appId);
		uniBssHead.setTimestamp(timestamp);
		uniBssHead.setToken(token);
		uniBssHead.setTransId(transId);
		// The reserved list always holds exactly one newly created Reserved entry.
		List<Reserved> reserved = new ArrayList<Reserved>();
		Reserved res = new Reserved();
		reserved.add(res);
		uniBssHead.setReserved(reserved);
		if (isDebugEnabled) {
			logger.debug("OutSendToAopUtil:uniBssHead-" + uniBssHead.toString());
		}
		return uniBssHead;
	}

	public static String toUniBssStringIn(String aopString) throws Exception {
		if (isDebugEnabled) {
			logger.debug("toUniBssStringIn:aopString-" + aopString);
		}
		ObjectMapper om = new ObjectMapper();
		JsonNode node = om.readTree(aopString);
		StringBuilder json = new StringBuilder();
		int deep = 0;
		UniBssUtil.jsonFormat(node, json, deep, false);
		return json.toString();
	}
	
	public static Object getObjectByString(String objStr, String aopString) throws Exception {
		if (isDebugEnabled) {
			logger.debug("getObjectByString:objStr-" + objStr);
			logger.debug("getObjectByString:aopString-" + aopString);
		}
		String uniBssString = toUniBssStringIn(aopString);
		ObjectMapper om = new ObjectMapper();
		// The reformatted text is parsed as a top-level map and only the entry under objStr is
		// returned; a missing key yields null rather than an error.
		return om.readValue(uniBssString, HashMap.class).get(objStr);
	}
	
	public static UniBssHead getUniBssHead(String aopString) throws Exception {
		if (isDebugEnabled) {
			logger.debug("getUniBssHead:aopString-" + aopString);
		}
		Object uniBssHeadObj = getObjectByString("uniBssHead", aopString);
		ObjectMapper om = new ObjectMapper();
		// The map found under uniBssHead is serialized with fastjson and read back with Jackson to
		// bind it to UniBssHead.
		return om.readValue(JSON.toJSONString(uniBssHeadObj), UniBssHead.class);
	}
	
	public static <V> V getJavaBean(String javaBeanName, String aopString, Class<V> valueType) throws Exception {
		if (isDebugEnabled) {
			logger.debug("getJavaBean:javaBeanName-" + javaBeanName);
			logger.debug("getJavaBean:aopString-" + aopString);
			logger.debug("getJavaBean:valueType-" + valueType);
		}
		Object uniBssBody = getObjectByString("uniBssBody", aopString);
		ObjectMapper om = new ObjectMapper();
		// The lookup has two levels: first the uniBssBody entry, then the entry named javaBeanName
		// inside it, which is bound to valueType through the same fastjson-to-Jackson round trip.
		Object javaBeanObj = 
				om.readValue(JSON.toJSONString(uniBssBody), HashMap.class).get(javaBeanName);
		return om.readValue(JSON.toJSONString(javaBeanObj), valueType);
	}
	
}
