/*
 * Tests the file parsers and readers on small files built in a temporary folder. Plain text files
 * are written as UTF-8, and .xls and .xlsx workbooks are built with POI. ParserRule objects are
 * built with a column-to-field mapping and passed to ParserFactory.parseFile, or straight to
 * IndexOutParser and SyncFileParser. Failures are checked by their ResourceException message
 * codes. Further tests drive FileReaderUtil's row callbacks, paging and batching over both
 * workbook formats and text formats. A last test checks CardInputStoreZipParser merging card
 * fields from four zip entries, with both STORED and DEFLATED entries.
 */
package com.evberia.base.fileanalyzing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.evberia.common.exception.ResourceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileAnalyzingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * TemporaryFolder.newFile refuses an existing name, so each text file within one test needs
     * its own name.
     */
    private File txt(String name, String content) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** .xls or .xlsx by the name's extension; a number cell where the value is all digits */
    private File workbook(String name, String[]... rows) throws Exception {
        // The extension decides the format: ".xlsx" gives XSSF, anything else, including ".xls",
        // gives HSSF.
        Workbook wb = name.endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
        Sheet sheet = wb.createSheet();
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(i);
            for (int j = 0; j < rows[i].length; j++) {
                // An all-digit value such as "2" becomes a numeric cell holding 2.0, while "001x"
                // stays a string; the parse assertions then expect "2" back.
                if (rows[i][j].matches("\\d+")) {
                    row.createCell(j).setCellValue(Double.parseDouble(rows[i][j]));
                } else {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
        }
        // new File rather than newFile, and with no rows the workbook still gets one empty sheet,
        // as the "empty.xls" case uses.
        File f = new File(tmp.getRoot(), name);
        try (OutputStream out = new FileOutputStream(f)) {
            wb.write(out);
        }
        return f;
    }

    /**
     * names are read in pairs of column key and field name, so "0","name","1","code" gives the
     * mapping {"0":"name","1":"code"} stored under key; an odd count would index past the end.
     * fileType and analyzingType may be null when a parser is built directly.
     */
    private static ParserRule rule(File file, String fileType, String analyzingType, String key, String... names) {
        ParserRule rule = new ParserRule();
        JSONObject mapping = new JSONObject();
        for (int i = 0; i < names.length; i += 2) {
            mapping.put(names[i], names[i + 1]);
        }
        rule.put(key, mapping);
        rule.setTargetFile(file);
        rule.setTargetFileType(fileType);
        rule.setAnalyzingType(analyzingType);
        return rule;
    }

    /**
     * Pairs are read the same way as in rule(), building one expected row map such as {name=Tom,
     * code=001}.
     */
    private static Map<String, Object> row(String... kv) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void parseByRule() throws Exception {
        String index = ParserRule.KEY_INDEX_TO_FILED_NAME;
        String title = ParserRule.KEY_TITLE_TO_FILED_NAME;
        List<Map<String, Object>> two = Arrays.asList(row("name", "Tom", "code", "001"), row("name", "Amy", "code", "002"));

        // The blank line is not a row and " Amy " is trimmed, so two rows come back and the total
        // is 2.
        FileParserResult simple = ParserFactory.parseFile(rule(txt("s.txt", "Tom\n\n Amy \n"), "txt", "simple", index, "0", "name"));
        assertEquals(Arrays.asList(row("name", "Tom"), row("name", "Amy")), simple.getData());
        assertEquals(2, simple.getTotal());
        // Each line is split on "|" and each part trimmed, so "Amy | 002" yields name Amy and code
        // 002.
        assertEquals(two, ParserFactory.parseFile(rule(txt("i.txt", "Tom|001\nAmy | 002\n"), "txt", "index", index,
                "0", "name", "1", "code")).getData());
        // The first line is the header and fields are matched by title, so the header order
        // CODE|NAME still gives the name-then-code rows in two.
        assertEquals(two, ParserFactory.parseFile(rule(txt("t.txt", "CODE|NAME\n001|Tom\n002|Amy\n"), "txt", "title", title,
                "NAME", "name", "CODE", "code")).getData());

        // Both workbook formats go through the same fileType "xls".
        for (String ext : new String[] {".xls", ".xlsx"}) {
            File data = workbook("d" + ext, new String[] {"Tom", "001x"}, new String[] {"Amy", "2"});
            simple = ParserFactory.parseFile(rule(data, "xls", "simple", index, "0", "name"));
            assertEquals(Arrays.asList(row("name", "Tom"), row("name", "Amy")), simple.getData());
            assertEquals(2, simple.getTotal());
            FileParserResult indexed = ParserFactory.parseFile(rule(data, "xls", "index", index, "0", "name", "1", "code"));
            assertEquals(Arrays.asList(row("name", "Tom", "code", "001x"), row("name", "Amy", "code", "2")), indexed.getData());
            assertEquals(2, indexed.getTotal());
            File titled = workbook("t" + ext, new String[] {"CODE", "NAME"}, new String[] {"001x", "Tom"},
                    new String[] {"2", "Amy"});
            FileParserResult result = ParserFactory.parseFile(rule(titled, "xls", "title", title, "NAME", "name", "CODE", "code"));
            assertEquals(Arrays.asList(row("name", "Tom", "code", "001x"), row("name", "Amy", "code", "2")), result.getData());
            assertEquals(2, result.getTotal());
            // Linux-only check through /proc that parsing left neither workbook file open.
            assertEquals("the workbooks are closed", 0, openHandles(data) + openHandles(titled));
        }

        // Built directly with a space separator, bypassing ParserFactory's type selection.
        ParserRule out = rule(txt("o.txt", "Tom 001\nAmy 002\n"), null, null, index, "0", "name", "1", "code");
        out.setSeparator(" ");
        assertEquals(two, new IndexOutParser(out).parse().getData());
        // The line without "|" is dropped, and the last line's code is expected as "002" without
        // the text that follows it.
        ParserRule sync = rule(txt("s.data", "Tom|001\nno separator\nAmy|0020x0d0x0a\n"), null, null, index, "0", "name", "1", "code");
        sync.setSeparator("|");
        assertEquals(two, new SyncFileParser(sync).parse().getData());
    }

    @Test
    public void parseErrors() throws Exception {
        String title = ParserRule.KEY_TITLE_TO_FILED_NAME;
        // An empty text file and a workbook without rows both give F004; content that is not a
        // workbook gives F003.
        assertCode("F004", rule(txt("empty.txt", ""), "txt", "title", title, "NAME", "name"));
        assertCode("F004", rule(workbook("empty.xls"), "xls", "title", title, "NAME", "name"));
        assertCode("F003", rule(txt("broken.xls", "not a workbook"), "xls", "index", title, "0", "name"));
        // a missing or unreadable file is no empty result
        File missing = new File(tmp.getRoot(), "missing.txt");
        // Each analyzing type on a missing file must report F003 rather than return an empty
        // result.
        for (String type : new String[] {"simple", "index", "title"}) {
            assertCode("F003", rule(missing, "txt", type, ParserRule.KEY_INDEX_TO_FILED_NAME, "0", "name"));
        }
        // The header names one column but the data row has two fields, which is reported as F003.
        assertCode("F003", rule(txt("wide.txt", "NAME\nTom|001\n"), "txt", "title", title, "NAME", "name"));
        ParserRule rule = rule(missing, null, null, ParserRule.KEY_INDEX_TO_FILED_NAME, "0", "name");
        rule.setSeparator("|");
        // The parsers built directly must also report the missing file as F003.
        for (ParserFactory parser : new ParserFactory[] {new IndexOutParser(rule), new SyncFileParser(rule)}) {
            try {
                parser.parse();
                fail(parser.getClass().getSimpleName());
            } catch (ResourceException e) {
                assertEquals("F003", e.getMsgCode());
            }
        }
    }

    /** the descriptors of this process open on the file */
    private static long openHandles(File f) throws Exception {
        Path path = f.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (Exception closed) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * fail() throws an AssertionError, which the ResourceException catch does not take, so a parse
     * that succeeds fails the test.
     */
    private static void assertCode(String code, ParserRule rule) {
        try {
            ParserFactory.parseFile(rule);
            fail("expected " + code);
        } catch (ResourceException e) {
            assertEquals(code, e.getMsgCode());
        }
    }

    @Test
    public void readRowByRow() throws Exception {
        // The third row is empty and the second ends with an empty cell; the text files express
        // these as a blank line and "| ", with "r.data" having no blank line.
        String[][] rows = {{"a", "1", "x y"}, {"b", "2", ""}, {}, {"c", "3", "z"}};
        List<File> files = new ArrayList<File>();
        files.add(workbook("r.xls", rows));
        files.add(workbook("r.xlsx", rows));
        files.add(txt("r.txt", "a|1|x y\nb|2| \n\nc|3|z\n"));
        files.add(txt("r.data", "a|1|x y\nb|2| \nc|3|z\n"));
        for (File f : files) {
            List<List<String>> all = new ArrayList<List<String>>();
            // Copies each row it is given, so the collected rows do not change if the list passed
            // in is later altered.
            IRowReader<Object> collecting = new IRowReader<Object>() {
                @Override
                public Object getRows(int sheetIndex, int curRow, List<String> rowlist) {
                    all.add(new ArrayList<String>(rowlist));
                    return null;
                }
            };
            // Every format reports 3 rows: the empty row and the blank line are not counted or
            // passed to the callback, and the trailing " " is read as "".
            assertEquals(f.getName(), 3, FileReaderUtil.readExcel(collecting, f.getPath()));
            assertEquals(f.getName(), Arrays.asList(Arrays.asList("a", "1", "x y"), Arrays.asList("b", "2", ""),
                    Arrays.asList("c", "3", "z")), all);

            // With 1 and 5 the page starts at the second row "b" and holds the two rows that
            // remain.
            assertEquals(f.getName(), Arrays.asList(Arrays.asList("b", "2", ""), Arrays.asList("c", "3", "z")),
                    FileReaderUtil.readExcelByPage(new RowReader(), f.getPath(), 1, 5));
            RowReader batch = new RowReader();
            // The batch size 2 leaves the first two rows in the reader's fetch data, while the
            // call still returns the full count 3.
            assertEquals(3, FileReaderUtil.readExcelByBtach(batch, f.getPath(), 2));
            assertEquals(f.getName(), Arrays.asList(Arrays.asList("a", "1", "x y"), Arrays.asList("b", "2", "")),
                    batch.getFetchData());
        }
        try {
            // A ".csv" path is refused with S100 rather than read.
            FileReaderUtil.readExcel(new RowReader(), txt("r.csv", "a,1").getPath());
            fail("csv is not read");
        } catch (ResourceException e) {
            assertEquals("S100", e.getMsgCode());
        }
        try {
            // A missing path throws FileNotFoundException rather than reading zero rows.
            FileReaderUtil.readExcel(new RowReader(), new File(tmp.getRoot(), "missing.txt").getPath());
            fail("a missing file is not read as empty");
        } catch (FileNotFoundException expected) {
            // reported
        }
    }

    @Test
    public void cardInboundNotice() throws Exception {
        cardInboundNotice(true);
        cardInboundNotice(false);
    }

    private void cardInboundNotice(boolean stored) throws Exception {
        // The folder name differs per call ("noticetrue", "noticefalse"), as newFolder refuses an
        // existing name.
        File dir = tmp.newFolder("notice" + stored);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "card.zip")))) {
            // Each entry has one line per IMSI; the .txt entry's second line gives iccid 8986999
            // where the .pos entry gives 8986002.
            entry(zip, stored, "c.en", "460010000000001 KEY1\n460010000000002 KEY2\n");
            entry(zip, stored, "c.pos", "460010000000001 8986001 1234 5678 11111111 22222222\n"
                    + "460010000000002 8986002 4321 8765 33333333 44444444\n");
            entry(zip, stored, "c.ind", "460010000000001 A41 OP1\n460010000000002 A42 OP2\n");
            entry(zip, stored, "c.txt", "8986001,460010000000001,18600000001,P1,20301231\n"
                    + "8986999,460010000000002,18600000002,P2,20301231\n");
        }
        // parseTxt takes the folder holding the zip and returns one map per card; since the order
        // is not fixed, the cards are told apart by the IMSI's last digit.
        List<Map<String, String>> cards = new CardInputStoreZipParser().parseTxt(dir.getPath());
        assertEquals(2, cards.size());
        Map<String, String> first = cards.get(0).get("imsi").endsWith("1") ? cards.get(0) : cards.get(1);
        Map<String, String> second = first == cards.get(0) ? cards.get(1) : cards.get(0);
        // The expected map takes fields from all four entries for IMSI 460010000000001: key from
        // .en, iccid and pins from .pos, afourKey and opKey from .ind, and number, product and
        // expiry from .txt.
        Map<String, Object> expected = row("imsi", "460010000000001", "iccid", "8986001", "key", "KEY1", "pin", "1234",
                "pin2", "5678", "puk", "11111111", "puk2", "22222222", "afourKey", "A41", "opKey", "OP1",
                "deviceNumber", "18600000001", "prodId", "P1", "expDate", "20301231");
        assertEquals(expected, new HashMap<String, Object>(first));
        // the .txt line's iccid does not match the card's: no number is given to it
        assertEquals("KEY2", second.get("key"));
        assertNull(second.get("deviceNumber"));
    }

    /** stored: an entry with its size in the local header; else DEFLATED, its size after the data */
    private static void entry(ZipOutputStream zip, boolean stored, String name, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(stored ? ZipEntry.STORED : ZipEntry.DEFLATED);
        entry.setSize(bytes.length);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }
}
