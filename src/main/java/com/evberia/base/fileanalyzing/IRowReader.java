/*
 * Receives rows one at a time through setRows and passes them to the subclass's getRows in one of
 * three modes chosen by the flags: counting only, collecting one page into fetchData, or
 * converting every row without storing results. Paging clips toSize to totalSize, so totalSize
 * must already hold the row count (from a counting pass or setTotalSize), or no row falls in the
 * page.
 */
package com.evberia.base.fileanalyzing;

import java.util.ArrayList;
import java.util.List;

/**
 * 行读取接口
 *
 * @param <T>
 */
public abstract class IRowReader <T> {
	
	//需要读取文件的总记录数
	private int totalSize = 0;
	
	private boolean isJustGetTotalSize = false;
	
	private boolean isReadByPage = false;
	
	//分割数据的字符串
	private String separator = "\\|";

    /**
     * 业务逻辑实现方法
     * @param sheetIndex
     * @param curRow 当前行号
     * @param rowlist StringList 该行所有的数据
     */
    public abstract T getRows(int sheetIndex,int curRow, List<String> rowlist);

    /**
     * 行号
     */
	private int readRowLen = 0;
    
    /**
     * Zero-based inclusive start of the page; toSize is the exclusive end, so defaults 0 and 10
     * take the first ten rows.
     */
    private int fromSize = 0;
    
    private int toSize = 10;
    
    protected  List<T> fetchData = new ArrayList<T>();
    
    
    
	public boolean isJustGetTotalSize() {
		return isJustGetTotalSize;
	}

	public void setJustGetTotalSize(boolean isJustGetTotalSize) {
		this.isJustGetTotalSize = isJustGetTotalSize;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public int getReadRowLen() {
		return readRowLen;
	}

	public List<T> getFetchData() {
		return fetchData;
	}

	public void setFetchData(List<T> fetchData) {
		this.fetchData = fetchData;
	}

	public int getFromSize() {
		return fromSize;
	}

	public void setFromSize(int fromSize) {
		this.fromSize = fromSize;
	}

	public int getToSize() {
		return toSize;
	}

	public void setToSize(int toSize) {
		this.toSize = toSize;
	}

	public boolean isReadByPage() {
		return isReadByPage;
	}

	public void setReadByPage(boolean isReadByPage) {
		this.isReadByPage = isReadByPage;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	/**
     * 业务逻辑实现方法
     * @param sheetIndex
     * @param curRow 当前行号
     * @param rowlist StringList 该行所有的数据
     */
	public void setRows(int sheetIndex,int curRow, List<String> rowlist) {
		// Paging example: with fromSize 10, toSize 20 and totalSize 15, toSize drops to 15, rows
		// at indexes 10 to 14 are stored, and others only advance readRowLen.
		if(!isJustGetTotalSize){
			if(isReadByPage){
				
				//如果toSize比总记录数还大,则把它设置为等于总记录数
				toSize = toSize>totalSize?totalSize:toSize;
				
				if(readRowLen>=fromSize && readRowLen<toSize){
					T obj = getRows(sheetIndex,readRowLen, rowlist);
					readRowLen++;
					fetchData.add(obj);
				}else{
					readRowLen++;
					return ;
				}
			}else{
				// The counter rises before getRows here, so rows are numbered from 1, while paging
				// passes a zero-based index.
				readRowLen++;
				totalSize++;
				getRows(sheetIndex,readRowLen, rowlist);
			}
		}else{
			totalSize++;
		}
	}

	public int getToTalSize() {
		return totalSize;
	}
	
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public void setReadRowLen(int readRowLen) {
		this.readRowLen = readRowLen;
	}
	
}
