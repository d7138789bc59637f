/*
 * Helpers for the capability platform's messages. jsonFormat rewrites a Jackson tree as JSON text
 * and renames object keys between camel case and upper snake case. The other methods build the
 * header's transaction ID, timestamp and MD5 token. The two key converters are exact inverses only
 * for plain camel names with no runs of capitals.
 */
package com.evberia.base.out;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 能力平台报文工具：字段名转换、流水号、时间戳及token
 *
 */
public class UniBssUtil {

	/**
	 * 首字母小写
	 */
	public static String toLowerHeadString(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		// Null and empty strings are returned unchanged.
		return Character.toLowerCase(str.charAt(0)) + str.substring(1);
	}

	/**
	 * 把json节点写为json文本，对象的字段名在out为true时由驼峰转为大写下划线（uniBssHead转为UNI_BSS_HEAD），为false时反向转换
	 * 
	 * @param node json节点
	 * @param json 输出
	 * @param deep 节点所在层次
	 * @param out 是否为发往能力平台的报文
	 */
	public static void jsonFormat(JsonNode node, StringBuilder json, int deep, boolean out) {
		// Recursion writes straight into json; each value is written in full before the comma that
		// follows it.
		if (node.isObject()) {
			json.append('{');
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				String name = out ? toUpperSnake(field.getKey()) : toCamel(field.getKey());
				// The key is written through TextNode, so its quotes and escaping follow JSON
				// rules.
				json.append(TextNode.valueOf(name).toString()).append(':');
				jsonFormat(field.getValue(), json, deep + 1, out);
				if (fields.hasNext()) {
					json.append(',');
				}
			}
			json.append('}');
		} else if (node.isArray()) {
			json.append('[');
			for (int i = 0; i < node.size(); i++) {
				if (i > 0) {
					json.append(',');
				}
				jsonFormat(node.get(i), json, deep + 1, out);
			}
			json.append(']');
		} else {
			// Scalars and nulls use Jackson's own JSON text, so strings keep their quotes and
			// escapes.
			json.append(node.toString());
		}
	}

	private static String toUpperSnake(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Example: uniBssHead becomes UNI_BSS_HEAD. A leading capital gets no underscore, and
			// each capital in a run gets one, so appID becomes APP_I_D.
			if (Character.isUpperCase(c) && i > 0) {
				sb.append('_');
			}
			sb.append(Character.toUpperCase(c));
		}
		return sb.toString();
	}

	private static String toCamel(String name) {
		StringBuilder sb = new StringBuilder();
		boolean upper = false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '_') {
				// An underscore capitalizes the next character only once something has been
				// written, so leading underscores are dropped. UNI_BSS_HEAD becomes uniBssHead.
				upper = sb.length() > 0;
			} else {
				sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
				upper = false;
			}
		}
		return sb.toString();
	}

	/**
	 * 流水号：时间(精确到毫秒)加6位随机数
	 */
	public static String getTransId() {
		// 17 time digits plus 6 zero-padded random digits, 23 characters in all; a random 42 gives
		// 000042. A new SimpleDateFormat is made on each call because that class is not
		// thread-safe.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
				+ String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
	}

	/**
	 * 时间戳，格式 yyyy-MM-dd HH:mm:ss SSS
	 */
	public static String getTimeStamp() {
		// Formatted in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date());
	}

	/**
	 * UNI_BSS_HEAD的token：MD5("APP_ID"+appId+"TIMESTAMP"+timestamp+"TRANS_ID"+transId+appSecret)
	 */
	public static String getToken(String appId, String timestamp, String transId, String appSecret) {
		// The secret is appended last, with no label in front of it.
		String src = "APP_ID" + appId + "TIMESTAMP" + timestamp + "TRANS_ID" + transId + appSecret;
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8))) {
				// Each digest byte becomes two lowercase hex digits, giving 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
