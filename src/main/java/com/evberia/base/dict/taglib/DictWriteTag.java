/*
 * Writes the display text for a dictionary code. doStartTag resolves code, either as a literal or
 * as a ${bean.prop} reference looked up in the JSP scopes. It then calls retriveValue, which
 * subclasses may override, and falls back to code when that gives null. Next it cuts the text to
 * max or splits it, and HTML-escapes it. Finally code is restored, so a pooled tag instance keeps
 * its attribute for the next use.
 */
package com.evberia.base.dict.taglib;

import com.evberia.base.dict.DictRecord;
import com.evberia.base.dict.exception.DictException;
import com.evberia.base.dict.manager.DictAccess;
import com.evberia.base.dict.manager.DictsManager;
import com.evberia.base.dict.util.ApplicationContextUtil;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.beanutils.PropertyUtils;

public class DictWriteTag extends TagSupport {
	/**
	 * Parsed with Integer.parseInt on each use, so a non-numeric value throws
	 * NumberFormatException.
	 */
	protected String max; // 最大显示长度
	
	/**
	 * Only used when max is set. It is inserted unescaped between the fixed-length chunks.
	 */
	private String split; // 分隔符
	protected String type; // 表
	
	protected String code; // 对应该从code
	
	protected String property; // 对应该字段	
	
	protected boolean filter = true; // 是否对显示字符进行过滤	
	
	protected String format; //TODO 需要对时间和数字类型进行格式化，使用format
	
	/**
	 * Looked up once when the class loads and shared by all instances.
	 */
	private static DictsManager mgr = (DictsManager) ApplicationContextUtil
			.getBean("dictsManager");

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSplit() {
		return split;
	}

	public void setSplit(String split) {
		this.split = split;
	}
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}
	
	public boolean getFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}
	
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int doStartTag() throws JspException {
		Object value = null;
		String attribute = code; // 标签属性保持原样，供池化的标签再次使用
		// 支持传值的方式
		if(code.startsWith("${")) {
			// 有bean的属性，在标签中使用这个方法获取值
			code = code.substring(2,code.lastIndexOf("}"));
			
			// The text before the first dot names the scoped attribute. The rest, if present, is a
			// property path on it.
			String bean = code, tmp1;
			if(code.indexOf(".") != -1) {
				bean = code.substring(0, code.indexOf("."));
			}
			Object obj = pageContext.findAttribute(bean);
			if(obj == null) {
				throw new JspException("dict:write error,会话中不存在属性：" + bean);
			} else {
				// found,找到此bean后，还需要找此bean的对应的属性值
				if(code.indexOf(".") != -1) { // 取bean的属性值
					String prop = code.substring(code.indexOf(".")+1);
					try {
						Object tmp = PropertyUtils.getProperty(obj, prop);
						if(tmp != null) {
							tmp1 = tmp.toString();
						} else {
							tmp1 = null;
						}
					} catch(Exception e) {
						throw new JspException("dict:write error,"
                                + bean + "对象中不存在属性：" + prop, e);
					}
				} else {	
					tmp1 = obj.toString();
				}
				// A null property value makes code null, and it is then printed as an empty
				// string.
				code = tmp1;
			}
		}
		
		// 取对应显示的值
		if(code != null) {
			value = retriveValue();
		} else {
			code = ""; // 空字符串
		}       
		// A null from the lookup, such as an empty dictionary content, shows the code itself.
		if (value == null) { //如果取出来的值为空
			value = code;
		}
		
		String output = value.toString(); // 输出的字符串
		boolean filter = this.filter; // 断行时只改本次输出，不改标签属性
		// 处理显示长度
		if(max != null) {
			int maxcount = Integer.parseInt(max);
			
			if(split != null) { // 允许断行显示
				boolean escape = this.filter;
				filter = false;
				String tmp = "";
				// Example: "abcdefg" with max 3 and split "<br>" gives "abc<br>def<br>g". Each
				// chunk is escaped on its own so the split markup survives, which is why the later
				// escaping is turned off.
				while(output.length()>maxcount) {
					String part = output.substring(0,maxcount);
					tmp += ((escape ? escapeHtml(part) : part) + split);
					output = output.substring(maxcount);
				}
				if(output.length()!=0) tmp += (escape ? escapeHtml(output) : output);
				output = tmp;
			} else { // 直接截断
				// Only text longer than max+3 is cut. With max 5, "abcdefghi" becomes "abcde..."
				// while "abcdefgh" is kept whole.
				if(output.length()>maxcount+3) output = output.substring(0, maxcount)+"...";
			}
		}
		
		if(filter) {
			output = escapeHtml(output);
		}
		
		// 输出
		JspWriter out = pageContext.getOut();
		try {
			out.write(output);
		} catch (IOException e) {
			throw new JspException(e);
		}
		// Restores the original attribute, so a reused instance resolves ${...} again. An
		// exception thrown earlier skips this restore.
		code = attribute;
		return SKIP_BODY;
	}
	
	/**
	 * Gets the record for type and code through DictAccess. With no property it returns the
	 * dictionary content, otherwise the named attribute.
	 */
	protected Object retriveValue() throws JspException {
		try {
			DictAccess access = mgr.getAccess();
			DictRecord dictVO = access.getDictByAlisa(type, code);
			Object value;
			if(property == null ) { // 未设置对应的字段，取字典内容
				value = dictVO.getDictContent();
			} else {
				value = dictVO.getAttribute(property);
			}
			return value;
		} catch (DictException e) {
			throw new JspException(e);
		}
	}

	private static String escapeHtml(String s) {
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
	 * Resets the pooled instance, with filter going back to its default of true.
	 */
	@Override
	public void release() {
		super.release();
		this.max = null;
		this.type = null;
		this.code = null;
		this.filter = true;
	}
}
