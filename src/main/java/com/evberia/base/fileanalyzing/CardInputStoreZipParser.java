/*
 * Reads every zip archive in a directory and merges the delimited text files inside each archive
 * into one record per imsi value. Entries ending in .en, .pos and .ind are read first, and each
 * line creates or extends the map for its first field. .txt entries are read in a second pass and
 * only add fields to a record that already exists with a matching iccid. parseTxt gathers the
 * merged records of all archives into one list, and the constants fix the separators, suffixes and
 * output keys.
 */
package com.evberia.base.fileanalyzing;

import com.evberia.common.exception.ResourceException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 卡针入库文件zip解析器
 * 
 * 
 */
public class CardInputStoreZipParser {

	private static Logger logger = LoggerFactory.getLogger(CardInputStoreZipParser.class);
	
	//-----加密算法文件的内容拆分字段-----
	private static final String SPLIT_EN = " ";
	private static final String SPLIT_POS = " ";
	private static final String SPLIT_IND = " ";
	
	/**
	 * Only the .txt entries are comma separated; the other three types split on a single space.
	 */
	private static final String SPLIT_TXT = ",";
	
	//-----加密算法文件的后缀名-----
	private static final String SUFFIX_EN = ".en";
	private static final String SUFFIX_POS = ".pos";
	private static final String SUFFIX_IND = ".ind";
	
	private static final String SUFFIX_TXT = ".txt";
	
	//-----解析后生成的Map中的key值-----
	//相同
	private static final String KEY_IMSI = "imsi";
	private static final String KEY_ICCID = "iccid";
	//.en文件有
	private static final String KEY_KEY = "key";
	//.pos文件有
	private static final String KEY_PIN1 = "pin";
	private static final String KEY_PIN2 = "pin2";
	private static final String KEY_PUK1 = "puk";
	private static final String KEY_PUK2 = "puk2";
	//.txt文件有
	private static final String KEY_DEVICE_NUMBER = "deviceNumber";
	private static final String KEY_PROD_ID = "prodId";
	private static final String KEY_EXP_DATE = "expDate";
	//.ind文件有
	private static final String KEY_A4 = "afourKey";
	private static final String KEY_OP = "opKey";
	
	/**
	 * If the directory is missing or unreadable, listFiles returns null and the loop guard turns
	 * that into an empty list. Only names ending in .zip, in any letter case, are parsed. Records
	 * from several archives are appended as they are, so the same imsi in two archives gives two
	 * rows.
	 */
	public List<Map<String, String>> parseTxt(String directory){
		logger.debug("解析入库通知中的txt文件");
		logger.debug("入参，directory = " + directory);
		File path = new File(directory);
		List<Map<String, String>> cards = new ArrayList<Map<String, String>>();
		File[] files = path.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (!files[i].getName().toLowerCase().endsWith(".zip"))
				continue;
			try {
				// The raw cast is needed because unzip yields Map<String,Object> rows while this
				// method returns Map<String,String>; every value unzip puts is a String.
				for (Map<String, Object> row : unzip(files[i]).getData())
					cards.add((Map) row);
			} catch (IOException e) {
				// Only IOException is translated here. Parse errors, such as a line with too few
				// fields, leave as unchecked exceptions without this wrapper.
				throw new ResourceException("F003", "入库通知文件解析失败！请检查文件【" + files[i].getName() + "】！", e);
			}
		}
		return cards;
	}
	
	
	/**
	 * 解析加密算法压缩包文件，得到文件中的数据
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private FileParserResult unzip(File file) throws IOException {

		// The ZipFile supplies the entry contents, and each ZipInputStream is used only to walk
		// the entry list, so content is read from the ZipFile rather than from the stream's
		// position.
		ZipFile zipFile = new ZipFile(file);
		String tempLine;
		String[] tempLineData;
		
		Map<String, Map<String, Object>> tempMap = new HashMap<String, Map<String, Object>>();
		
		//---对加密文件(.en/.pos/.ind)进行解析
		ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
		ZipEntry ze;
		BufferedReader br;
		while ((ze = zipInputStream.getNextEntry()) != null) {
			// Entries whose recorded size is zero are skipped. A stream entry can report -1 when
			// its size is unknown, and such entries are still read.
			if(ze.isDirectory() || ze.getSize()==0)
				continue;
			
			String childFileName = ze.getName();
			if(childFileName.endsWith(SUFFIX_EN)){
				br = new BufferedReader(new InputStreamReader (zipFile.getInputStream(ze)));
				while((tempLine=br.readLine())!=null){
					if(StringUtils.isBlank(tempLine)) continue;
					tempLineData = tempLine.split(SPLIT_EN);
					// Fields are split on one space, so two spaces in a row give an empty field.
					// The map key is the untrimmed first field and the stored imsi is trimmed; for
					// "111 abc" both are "111".
					String imsi = tempLineData[0];
					String key = tempLineData[1];
					
					// A record is created by the first line that names the imsi, and later files
					// add to it, so the order of .en, .pos and .ind entries in the archive does
					// not matter. A repeated imsi overwrites earlier values under the same keys.
					Map<String, Object> map = tempMap.get(imsi);
					if(map==null) map = new HashMap<String, Object>();
					
					map.put(KEY_IMSI, imsi.trim());
					map.put(KEY_KEY, key.trim());
					tempMap.put(imsi, map);
				}
				br.close();
				
			}else if(childFileName.endsWith(SUFFIX_POS)){
				br = new BufferedReader(new InputStreamReader (zipFile.getInputStream(ze)));
				while((tempLine=br.readLine())!=null){
					if(StringUtils.isBlank(tempLine)) continue;
					tempLineData = tempLine.split(SPLIT_POS);
					// A .pos line needs at least six fields; fewer throws
					// ArrayIndexOutOfBoundsException.
					String imsi = tempLineData[0];
					String iccid = tempLineData[1];
					String pin1 = tempLineData[2];
					String pin2 = tempLineData[3];
					String puk1 = tempLineData[4];
					String puk2 = tempLineData[5];
					
					Map<String, Object> map = tempMap.get(imsi);
					if(map==null) map = new HashMap<String, Object>();
					
					map.put(KEY_IMSI, imsi.trim());
					map.put(KEY_ICCID, iccid.trim());
					map.put(KEY_PIN1, pin1.trim());
					map.put(KEY_PIN2, pin2.trim());
					map.put(KEY_PUK1, puk1.trim());
					map.put(KEY_PUK2, puk2.trim());
					tempMap.put(imsi, map);
				}
				br.close();
				
			}else if(childFileName.endsWith(SUFFIX_IND)){
				br = new BufferedReader(new InputStreamReader (zipFile.getInputStream(ze)));
				while((tempLine=br.readLine())!=null){
					if(StringUtils.isBlank(tempLine)) continue;
					tempLineData = tempLine.split(SPLIT_IND);
					String imsi = tempLineData[0];
					String a4 = tempLineData[1];
					String op = tempLineData[2];
					
					Map<String, Object> map = tempMap.get(imsi);
					if(map==null) map = new HashMap<String, Object>();
					
					map.put(KEY_IMSI, imsi.trim());
					map.put(KEY_A4, a4.trim());
					map.put(KEY_OP, op.trim());
					tempMap.put(imsi, map);
				}
				br.close();
			}
		}
		zipInputStream.closeEntry();
		zipInputStream.close();
		
		//---对txt文件进行解析
		zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
		// A second pass is needed because .txt lines are checked against the iccid loaded from
		// .pos, and that iccid must be present whatever the entry order.
		while ((ze = zipInputStream.getNextEntry()) != null) {
			
			String childFileName = ze.getName();
			if(childFileName.endsWith(SUFFIX_TXT)){
				br = new BufferedReader(new InputStreamReader (zipFile.getInputStream(ze)));
				while((tempLine=br.readLine())!=null){
					if(StringUtils.isBlank(tempLine)) continue;
					tempLineData = tempLine.split(SPLIT_TXT);
					// Here iccid comes first and imsi second, the reverse of the .pos layout.
					String iccid = tempLineData[0];
					String imsi = tempLineData[1];
					String deviceNumber = tempLineData[2];
					String prodId = tempLineData[3];
					String expDate = tempLineData[4];
					
					Map<String, Object> map = tempMap.get(imsi);
					if(map!=null){//找到对应的iccid，则处理
						// The untrimmed .txt iccid must equal the trimmed .pos iccid exactly. A
						// .txt line whose imsi or iccid finds no match is dropped and adds no
						// record.
						if(iccid.equals(map.get(KEY_ICCID))){
							map.put(KEY_DEVICE_NUMBER, deviceNumber.trim());
							map.put(KEY_PROD_ID, prodId.trim());
							map.put(KEY_EXP_DATE, expDate.trim());
							
							tempMap.put(imsi, map);
						}
					}
				}
				br.close();
			}
		}
		zipInputStream.closeEntry();
		zipInputStream.close();
		
		//---缓存结果至结果集
		FileParserResult fileParserResult = new FileParserResult();
		// The total counts distinct imsi keys, including records that only some of the files
		// filled in.
		fileParserResult.setTotal(tempMap.size());
		fileParserResult.setData(new ArrayList<Map<String,Object>>(tempMap.values()));
		
		zipFile.close();
		
		tempMap = null;
		
		return fileParserResult;
	}


	
	public static void main(String[] args) {
	}

}
