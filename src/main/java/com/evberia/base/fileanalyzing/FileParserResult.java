/*
 * Holds the result of parsing a document: a count from the parser and one map per row from field
 * name to value.
 */
package com.evberia.base.fileanalyzing;

import java.util.List;
import java.util.Map;

/**
 * 文档解析结果：总数及每行按规则映射的字段数据
 */
public class FileParserResult
{
	// 解析器统计的总数
	private int total;
	// 行数据：字段名称 -> 值
	private List<Map<String, Object>> data;

	public int getTotal()
	{
		return total;
	}

	public void setTotal(int total)
	{
		this.total = total;
	}

	public List<Map<String, Object>> getData()
	{
		return data;
	}

	public void setData(List<Map<String, Object>> data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		// Prints every row map, so a large result gives a very long string.
		return "FileParserResult [total=" + total + ", data=" + data + "]";
	}
}
