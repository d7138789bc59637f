/*
 * The simplest IRowReader: it turns each delivered row into an independent list of cell strings
 * and ignores the sheet and row numbers.
 */
package com.evberia.base.fileanalyzing;

import java.util.ArrayList;
import java.util.List;

/**
 * 行读取器：每行读取为该行各单元格的字符串列表
 */
public class RowReader extends IRowReader<List<String>>
{
	@Override
	public List<String> getRows(int sheetIndex, int curRow, List<String> rowlist)
	{
		// 读取器在交出行后会清空rowlist，这里保存副本
		return new ArrayList<String>(rowlist);
	}
}
