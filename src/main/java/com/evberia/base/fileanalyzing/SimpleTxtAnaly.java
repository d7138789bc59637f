/*
 * Reads a text file line by line and keeps each trimmed, non-blank line that matches the pattern.
 * Each mismatch is logged with its 1-based line number.
 */
package com.evberia.base.fileanalyzing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单文本解析：逐行读取并按规则校验内容
 */
public class SimpleTxtAnaly
{
	private static Logger logger = LoggerFactory.getLogger(SimpleTxtAnaly.class);

	/**
	 * 解析文件
	 * @param file 文件
	 * @param pattern 校验内容的规则
	 * @return 符合规则的非空行（已去除首尾空白）
	 */
	public static List<String> parse(File file, Pattern pattern)
	{
		List<String> result = new ArrayList<String>();
		// FileReader decodes with the platform default charset.
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			String line;
			int i = 0;
			while ((line = reader.readLine()) != null)
			{
				// Counted before the blank check, so logged numbers match the file even after
				// blank lines are skipped.
				i++;
				if (StringUtils.isBlank(line))
				{
					continue;
				}
				line = line.trim();
				// matches() needs the whole trimmed line to match, not just a part of it.
				if (pattern.matcher(line).matches())
				{
					result.add(line);
				} else
				{
					logger.warn("文件【" + file.getName() + "】第" + i + "行不符合规则，已跳过：" + line);
				}
			}
		} catch (IOException e)
		{
			// An I/O error becomes unchecked, and any lines collected so far are discarded.
			throw new IllegalStateException("读取文件【" + file.getName() + "】出错", e);
		}
		return result;
	}
}
