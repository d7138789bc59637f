/*
 * Writes a chain of linked select boxes, one for each comma-separated entry in dicts, using the
 * select and props entries at the same position. doStartTag first loads each level's list through
 * DictAccess, filtering each level after the first by the first record of the level above. It then
 * writes the DWR script includes and one refill callback for each dependent box. Finally it writes
 * the select elements, whose onchange asks the server for the next level filtered by the chosen
 * value. Each box's preselected option comes from a scoped bean named in its select entry.
 */
package com.evberia.base.dict.taglib;

import com.evberia.base.dict.DictRecord;
import com.evberia.base.dict.exception.DictException;
import com.evberia.base.dict.manager.DictAccess;
import com.evberia.base.dict.manager.DictsManager;
import com.evberia.base.dict.util.ApplicationContextUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 根据dicts，select，props 属性的数量，动态生成几个下拉框，形成联动效果。
 * 联动数据通过dwr到服务器查询。
 * 
 * 使用
 * <dict:nested dicts="a,b" select="form.element,form.element2" props="basecode_1,basecode_2"   />
 * 
 * dicts指定查询的字典表，该字典对应的名字，select， 指定生成的下拉框的内部名字，
 *                        props， 指定联动的字段，
 *
 *  confirm 属性如果为true,
 *  则下拉框一开始会添加一项“请选择 ...”
 *   
 * 
 */
public class DictNestedTag extends TagSupport {

	private Log log = LogFactory.getLog(DictNestedTag.class);
	/**
	 * Comma-separated dictionary names, one per box, in parent-to-child order.
	 */
	protected String dicts; // 交替字典的名字

	protected String select; // 生成下拉框的内部名字

	protected boolean showCode = false; // 是否显示原始代码值
	
	private String style; // 输出下拉列表时的css style样式

	private String styleClass; // 输出下拉列表时的css class样式
	
	/**
	 * Entry i is the field of level i+1 that links it to level i, so it needs at least one fewer
	 * entry than dicts.
	 */
	private String props; // 联动过滤所用的字段列表
	
	private boolean confirm; // 为true时在下拉框中先添加一项“请选择 ...”
	
	private boolean debug;

	private DictsManager mgr = (DictsManager) ApplicationContextUtil
			.getBean("dictsManager");

	public int doStartTag() throws JspException {
		JspWriter out = pageContext.getOut();

		// The three arrays are read by the same index. Too few select or props entries throw
		// ArrayIndexOutOfBoundsException.
		String dictarray[] = dicts.split(",");
		String selectarray[] = select.split(",");
		String propsarray[] = props.split(",");
		
		List dictList[] = new List[dictarray.length];
		try {
			DictAccess access = mgr.getAccess();
			// The first level is queried with a null filter string.
			String filterStr = null;
			//逐级查询
			for(int i=0; i<dictarray.length; i++) {
				dictList[i] = access.getDictEntityListByAlisa(dictarray[i], filterStr);
				
				// 生成过滤条件
				if(i<(dictarray.length-1) && dictList[i].size()>0) {
					// The initial child lists follow the first record of the parent, not the
					// bean's current value. Example: with props "basecode_1", if the first record
					// of a has dictID "01", b is queried with {basecode_1}.equals("01").
					String dictID = ((DictRecord)dictList[i].get(0)).getDictID();
					filterStr = "{"+propsarray[i]+"}.equals(\""+dictID+"\")";
				} else {
					// When a parent level is empty, its child is queried with "false" and so gets
					// nothing.
					filterStr = "false"; // 上级无数据时下级也不显示
				}
			}
		} catch (DictException ex) {
			throw new JspException("nested select tag");
		}

		StringBuffer sb = new StringBuffer();
		
		//输出js脚本
		String contextPath = ((HttpServletRequest)pageContext.getRequest()).getContextPath();
		sb.append(
				("<script type='text/javascript' src='"+contextPath+"/dwr/interface/DictManager.js'></script>\n") +
				("<script type='text/javascript' src='"+contextPath+"/dwr/engine.js'></script>\n") +
				("<script type='text/javascript' src='"+contextPath+"/dwr/util.js'></script>")
				);
		sb.append("<script type=\"text/javascript\">\n");
		// Starts at 1 because only dependent boxes are refilled. Dots become underscores to form a
		// valid script name, e.g. "form.element2" gives change_dwr_form_element2.
		for(int i=1; i<dictarray.length; i++) {
			sb.append("var change_dwr_"+selectarray[i].replaceAll("\\.", "_")+" = function(data) {\n"
			+ "        DWRUtil.removeAllOptions(\""+selectarray[i]+"\");\n"
			+ "        DWRUtil.addOptions(\""+selectarray[i]+"\", data, \"dictID\", \"dictContent\");\n"
			+ "    }\n");
		}
		sb.append("</script>\n");
		
		// 输出select
		for(int i=0; i<dictarray.length; i++) {
			// The dictionary name is printed as a plain label in front of each box.
			sb.append(dictarray[i] + ":");
			sb.append("<select name=\""+selectarray[i]+"\"  ");
			if (style != null)
				sb.append(" style=\"" + style + "\" ");
			if (styleClass != null)
				sb.append(" class=\"" + styleClass + "\" ");
			if(i<dictarray.length-1)
				sb.append("onchange='DictManager.getDictEntityListByAlisa(\""+dictarray[i+1]+"\",\"{"+propsarray[i]+"}.equals("+"\\\"\"+this.value+\"\\\")\""+",change_dwr_"+selectarray[i+1].replaceAll("\\.", "_")+")'");
			sb.append(">\n");
			/** 缺省加一项 **/
			if (this.confirm) {
				// A placeholder with value -1 comes before the real options.
				sb.append("<option value=\"-1\"> 请选择 ...</option>");
			}
			
			Iterator iter = dictList[i].iterator();

			String beanName = selectarray[i];
			// The part before the first dot names the scoped attribute, e.g. "form" for
			// "form.element".
			String tmp = beanName;
			if (beanName.indexOf(".") != -1) {
				tmp = beanName.substring(0, selectarray[i].indexOf("."));
			}

			// findAttribute searches the page, request, session and application scopes in turn.
			Object beanValue = pageContext.findAttribute(tmp); // 使用JSP1.2定义，
			if (beanValue == null) {
				// A missing bean fails the whole tag, even for boxes that have no preselection.
				throw new JspException("会话中不存在属性：" + tmp);
			}
			String selectValue;
			// 找到此bean后，还需要找此bean的对应的属性值
			if (beanName.indexOf(".") != -1) { // 取bean的属性值
				// Everything after the first dot goes to PropertyUtils, so a nested path like a.b
				// also works.
				String prop = beanName.substring(beanName.indexOf(".") + 1);
				try {
					Object tmp1 = PropertyUtils.getProperty(beanValue, prop);

					if (tmp1 != null) {
						selectValue = tmp1.toString();
					} else {
						selectValue = null;
					}
				} catch (Exception e) {
					throw new JspException("dict:write error," + beanName
							+ "对象中不存在属性：" + prop, e);
				}
			} else { // 直接原样输出
				selectValue = beanValue.toString();
			}
			while (iter.hasNext()) {
				DictRecord bean = (DictRecord) iter.next();
				String stringLabel;
				
				if (this.showCode) {
					stringLabel = bean.getDictID() + "-" + bean.getDictContent();
				} else {
					stringLabel = bean.getDictContent();
				}
				String stringValue = bean.getDictID();

				if (stringValue == null) {
					stringValue = "";
				}
				
				boolean matched = false;
				// The comparison ignores case. A null property value leaves every option
				// unselected.
				if (selectValue != null && selectValue.equalsIgnoreCase(stringValue)) {
					matched = true;	
				}

				addOption(sb, stringLabel, stringValue, matched);

			}
			
			sb.append("</select>\n");
			
		}
		try {
			out.write(sb.toString());
		} catch (IOException e) {
			throw new JspException(e);
		}

		return SKIP_BODY;
	}

	@Override
	public void release() {
		super.release();
		this.dicts = null;
		this.select=null;
		this.props=null;
		this.showCode = false;
		this.style = null;
		this.styleClass = null;
	}

	/**
	 * Appends one escaped option. The tag's style and class are repeated on every option as well
	 * as on the select.
	 */
	protected void addOption(StringBuffer sb, String label, String value,
			boolean matched) {
		sb.append("<option value=\"");
		sb.append(escapeHtml(value));
		sb.append("\"");
		if (matched)
			sb.append(" selected=\"selected\"");

		if (style != null) {
			sb.append(" style=\"");
			sb.append(this.style);
			sb.append("\"");
		}

		if (styleClass != null) {
			sb.append(" class=\"");
			sb.append(this.styleClass);
			sb.append("\"");
		}

		sb.append(">");
		sb.append(escapeHtml(label));
		sb.append("</option>\r\n");
	}

	/**
	 * Escapes the five HTML-significant characters. A null input returns null.
	 */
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

	public String getDicts() {
		return dicts;
	}

	public void setDicts(String dicts) {
		this.dicts = dicts;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public boolean isShowCode() {
		return showCode;
	}

	public void setShowCode(boolean showCode) {
		this.showCode = showCode;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getStyleClass() {
		return styleClass;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isConfirm() {
		return confirm;
	}

	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}
	
	
}
