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

/**
 * Renders one radio input per record of dictionary type. All inputs share the name attribute.
 */
public class DictRadioTag extends TagSupport {
	protected String type = null;//表名

	private String parentClass = null;
	
	private String value = null;//取值
	
	private String name = null;//属性名称
	private DictsManager mgr = (DictsManager) ApplicationContextUtil
	.getBean("dictsManager");
	
	public DictRadioTag() {
		super();
		name=null;
		value=null;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParentClass() {
		return parentClass;
	}

	public void setParentClass(String parentClass) {
		this.parentClass = parentClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int doStartTag() throws JspException {
		JspWriter out = pageContext.getOut();
		Collection collection;
		try {
			DictAccess access = mgr.getAccess();
			// A null filter loads every record of the type.
			collection = access.getDictEntityListByAlisa(type, null);
		} catch (DictException e) {
			throw new JspException(e);
		}
		if (collection == null) {
			throw new JspException("Failed to obtain specified collection");
		}
		Iterator iter = collection.iterator();
		StringBuffer sb = new StringBuffer();
		int i=0;
		while (iter.hasNext()) {
			DictRecord bean = (DictRecord) iter.next();
			String stringLabel = bean.getDictContent();
			String stringValue = bean.getDictID();
			
			// A record without an ID is rendered with an empty value.
			if (stringValue == null)
				stringValue = "";
			boolean matched = false;
			// With no value given, or an empty one, the first radio is checked. Otherwise only an
			// exact match is checked, which may be none.
			if (value!=null&&!"".equals(value)) {
				
				matched = isMatched(value, stringValue);
				
			}else{
				// 未指定取值时默认选中第一项
				if(i==0)
				matched=true;
			}

			addRadio(sb, stringLabel, stringValue, matched);
			i++;
		}
		try {
			System.out.println(sb.toString());
				out.print(sb.toString());
		} catch (IOException e) {
			throw new JspException(e);
		}
		return SKIP_BODY;
	}

	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Comparison is exact and case-sensitive.
	 */
	private boolean isMatched(String val1, String val2) {
		if (val1 == null || val2 == null)
			return false;
		return (val1.equals(val2));
	}

	/**
	 * Resets every attribute so a pooled instance starts with no leftover selection or name.
	 */
	@Override
	public void release() {
		super.release();
		name=null;
		type = null;
		parentClass = null;
		value=null;
	}
	
	/**
	 * The value and the label are HTML-escaped. The name and the class are written as given.
	 */
	protected void addRadio(StringBuffer sb, String label, String value,
			boolean matched) {
		// <input type="radio" name="cols_1_sex"  value="1">
		sb.append("<label ");
		if (parentClass != null) {
			sb.append(" class=\"" + parentClass + "\"");
		}
		sb.append(">");
		sb.append("<input type=\"radio\" name=\"" + name + "\"  value=\"" + escapeHtml(value)
				+ "\" ");
		if (matched) {
			sb.append(" checked");
		}
		sb.append(">");
		sb.append(escapeHtml(label));
		sb.append("</input>");
		sb.append("</label>\r\n");
	}

	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
