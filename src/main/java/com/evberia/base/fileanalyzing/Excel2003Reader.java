/*
 * Reads every sheet of an .xls workbook as a stream of POI records and hands each finished row to
 * the row reader as a list of trimmed cell strings. process puts this class behind a
 * MissingRecordAwareHSSFListener, which adds dummy records for missing cells and row ends, and
 * wraps that in a FormatTrackingHSSFListener, which formats numbers and dates. processRecord adds
 * one string per cell to rowlist, and the end-of-row dummy record flushes the list. The row reader
 * must be set before process is called, because the flush calls it without a null check.
 */
package com.evberia.base.fileanalyzing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * 行读取excel2003(.xls)类，基于事件模型逐行读取，适用于大文件
 * 	每行的单元格按列依次转为字符串（空单元格为空字符串，去除首尾空白），交给行读取器rowReader
 */
public class Excel2003Reader<T> implements HSSFListener
{
	private IRowReader<T> rowReader;

	private FormatTrackingHSSFListener formatListener;

	/**
	 * Shared string table of the workbook. LabelSSTRecord cells look up their text here by index,
	 * so this record must arrive before the cells that refer to it.
	 */
	private SSTRecord sstRecord;

	/**
	 * Starts at -1 so the first worksheet BOF record makes it 0; BOF records of other types do not
	 * advance it.
	 */
	private int sheetIndex = -1;

	// 公式结果为字符串时，值在下一条StringRecord中
	private boolean outputNextStringRecord;

	/**
	 * Cells of the current row; the list is shared across calls and cleared after each flush.
	 */
	private List<String> rowlist = new ArrayList<String>();

	public IRowReader<T> getRowReader()
	{
		return rowReader;
	}

	public void setRowReader(IRowReader<T> rowReader)
	{
		this.rowReader = rowReader;
	}

	/**
	 * 读取文件的所有sheet
	 * @param fileName 文件名称
	 * @throws IOException
	 */
	public void process(String fileName) throws IOException
	{
		// Opened read-only; the finally block closes it even when parsing throws.
		POIFSFileSystem fs = new POIFSFileSystem(new File(fileName), true);
		try
		{
			// Records pass through the format tracker first, so it has seen the format records
			// that formatNumberDateCell needs. The missing-record listener sits between them so
			// that its dummy records reach processRecord.
			formatListener = new FormatTrackingHSSFListener(new MissingRecordAwareHSSFListener(this));
			HSSFRequest request = new HSSFRequest();
			request.addListenerForAllRecords(formatListener);
			new HSSFEventFactory().processWorkbookEvents(request, fs);
		} finally
		{
			fs.close();
		}
	}

	@Override
	public void processRecord(Record record)
	{
		switch (record.getSid())
		{
			case BOFRecord.sid:
				if (((BOFRecord) record).getType() == BOFRecord.TYPE_WORKSHEET)
				{
					sheetIndex++;
				}
				break;
			case SSTRecord.sid:
				sstRecord = (SSTRecord) record;
				break;
			// A blank cell still takes its column, as an empty string.
			case BlankRecord.sid:
				rowlist.add("");
				break;
			case BoolErrRecord.sid:
				BoolErrRecord boolErr = (BoolErrRecord) record;
				// Boolean and error cells both arrive as BoolErrRecord. A boolean gives "true" or
				// "false"; an error gives an empty string, so the column count stays right.
				rowlist.add(boolErr.isBoolean() ? String.valueOf(boolErr.getBooleanValue()) : "");
				break;
			case FormulaRecord.sid:
				FormulaRecord formula = (FormulaRecord) record;
				// A formula with a string result adds nothing yet. Its text comes in the following
				// StringRecord, and the flag holds the cell until then.
				if (formula.hasCachedResultString())
				{
					outputNextStringRecord = true;
				} else
				{
					rowlist.add(formatListener.formatNumberDateCell(formula).trim());
				}
				break;
			case StringRecord.sid:
				// A StringRecord that does not follow a string-result formula is ignored.
				if (outputNextStringRecord)
				{
					rowlist.add(((StringRecord) record).getString().trim());
					outputNextStringRecord = false;
				}
				break;
			case LabelSSTRecord.sid:
				rowlist.add(sstRecord.getString(((LabelSSTRecord) record).getSSTIndex()).toString().trim());
				break;
			case NumberRecord.sid:
				rowlist.add(formatListener.formatNumberDateCell((NumberRecord) record).trim());
				break;
			default:
				break;
		}
		// Placeholder for a cell that is absent from the file, so later values keep their columns;
		// values in A and C give [a, "", c].
		if (record instanceof MissingCellDummyRecord)
		{
			rowlist.add("");
		}
		// Rows with no cells are skipped. The same list object is passed and then cleared, so a
		// reader that keeps the data must copy it.
		if (record instanceof LastCellOfRowDummyRecord && !rowlist.isEmpty())
		{
			// 行结束，交出该行数据
			rowReader.setRows(sheetIndex, ((LastCellOfRowDummyRecord) record).getRow(), rowlist);
			rowlist.clear();
		}
	}
}
