/*
 * Dictionary record with one extra string property, which toString appends after the parent's own
 * text.
 */
package com.evberia.base.dict.taglib;

import com.evberia.base.dict.DictRecord;

public class DictRecordView extends DictRecord {
	private String dictProperty;

	public String getDictProperty() {
		return dictProperty;
	}

	public void setDictProperty(String dictProperty) {
		this.dictProperty = dictProperty;
	}

	@Override
	public String toString() {
		return super.toString() + "DictRecordView{" +
					"dictProperty='" + dictProperty + '\'' +
				"}";
	}
	
}
