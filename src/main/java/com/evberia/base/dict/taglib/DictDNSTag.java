/*
 * JSP tag that maps a dictionary label back to its ID: it loads the entries of the dictionary
 * named by type through the manager's access object, scans them for content equal to value, and
 * writes the matching ID to the page.
 */
package com.evberia.base.dict.taglib;

import com.evberia.base.dict.DictRecord;
import com.evberia.base.dict.exception.DictException;
import com.evberia.base.dict.manager.DictAccess;
import com.evberia.base.dict.manager.DictsManager;
import com.evberia.base.dict.util.ApplicationContextUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class DictDNSTag extends TagSupport {
	private String value = null; // 显示值
	private String type; // 表
	/**
	 * Looked up from the application context once per tag instance, when the instance is
	 * constructed.
	 */
	private DictsManager mgr = (DictsManager) ApplicationContextUtil
			.getBean("dictsManager");

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int doStartTag() throws JspException {
		JspWriter out = pageContext.getOut();
		Collection collection;
		try {
			DictAccess access = mgr.getAccess();
			collection = access.getDictEntityListByAlisa(type, null);
		} catch (DictException e) {
			throw new JspException(e);
		}
		if (collection == null) {
			throw new JspException("Failed to obtain specified collection");
		}
		Iterator iter = collection.iterator();
		// Stays empty when nothing matches, so an unknown or null value prints nothing.
		String sb = "";
		while (iter.hasNext()) {
			DictRecord bean = (DictRecord) iter.next();
			String stringLabel = bean.getDictContent();
			String stringValue = bean.getDictID();
			// There is no break, so with duplicate labels the last matching entry's ID wins; a
			// null label never matches.
			if (stringLabel != null && stringLabel.equals(value)) {
				sb = stringValue;
			}
		}
		try {
			out.print(sb);
		} catch (IOException e) {
			throw new JspException(e);
		}
		return SKIP_BODY;
	}
}
