/*
 * Exercises the dictionary module against one in-memory H2 database, filled once per class by
 * createTables. manager builds a DictsManager on that database from a classpath XML config.
 * loadDictionaries checks lookups, ordering, parent links, filters and filtering on two threads
 * through DictAccess. tagLibraryDescriptor matches each TLD tag and attribute to a tag class and
 * setter, and tags renders each JSP tag into a mock page and compares the HTML.
 */
package com.evberia.base.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evberia.base.dict.exception.DictException;
import com.evberia.base.dict.manager.DictAccess;
import com.evberia.base.dict.manager.DictAccessDB;
import com.evberia.base.dict.manager.DictsManager;
import com.evberia.base.dict.taglib.DictDNSTag;
import com.evberia.base.dict.taglib.DictDynaWriteTag;
import com.evberia.base.dict.taglib.DictNestedTag;
import com.evberia.base.dict.taglib.DictRadioTag;
import com.evberia.base.dict.taglib.DictWriteTag;
import com.evberia.base.dict.util.ApplicationContextUtil;

import java.beans.PropertyDescriptor;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

public class DictTest {

    private static DataSource dataSource;

    @BeforeClass
    public static void createTables() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its connections close,
        // so the tables outlive this method.
        ds.setURL("jdbc:h2:mem:dict;DB_CLOSE_DELAY=-1");
        dataSource = ds;
        // Sex rows go in as 2, 1, 9 so that sorting on load is visible. Area 1103 has STATE '0'
        // and tree row 4 has STATUS '0', so the configured conditions can be seen dropping them.
        // PAY_MODE's SORT_NO puts B before C.
        String[] sqls = {
            "create table T_SEX (SEX_CODE varchar(8) primary key, SEX_NAME varchar(32))",
            "insert into T_SEX values ('2', '女'), ('1', '男'), ('9', '<未知>')",
            "create table T_AREA (AREA_CODE varchar(8), AREA_NAME varchar(32), PARENT_CODE varchar(8), STATE char(1))",
            "insert into T_AREA values ('11', '北京', '0', '1'), ('31', '上海', '0', '1'), ('1101', '东城', '11', '1'),"
                + " ('1102', '西城', '11', '1'), ('1103', '撤销区', '11', '0')",
            "create table T_STAFF (STAFF_ID varchar(8) primary key, STAFF_NAME varchar(32), DEPT varchar(8), EXTRA varchar(8))",
            "insert into T_STAFF values ('s1', 'Tom', 'd1', 'x'), ('s2', 'Amy', 'd2', 'x'), ('s3', 'Bob', 'd1', 'x')",
            "create table T_DICT (TABLENAME varchar(16), CODE varchar(8), CNAME varchar(32), SORT_NO int)",
            "insert into T_DICT values ('PAY_MODE', 'C', '现金', 2), ('PAY_MODE', 'B', '银行', 1), ('OTHER', 'X', 'x', 1)",
            "create table T_TREE (ROW_ID int, PARENT_ID int, CODE varchar(8), CNAME varchar(32), SORT_NO int, STATUS char(1))",
            "insert into T_TREE values (1, 0, 'PAY', 'PAY_MODE', 1, '1'), (2, 1, 'C', '现金', 2, '1'), (3, 1, 'B', '银行', 1, '1'),"
                + " (4, 1, 'O', '停用', 3, '0')",
            // Oracle's catalog, as DictDynaWriteTag reads a table's primary key from it
            "create table USER_CONSTRAINTS (CONSTRAINT_NAME varchar(32), CONSTRAINT_TYPE char(1), TABLE_NAME varchar(32))",
            "create table USER_CONS_COLUMNS (CONSTRAINT_NAME varchar(32), COLUMN_NAME varchar(32))",
            "insert into USER_CONSTRAINTS values ('PK_STAFF', 'P', 'T_STAFF')",
            "insert into USER_CONS_COLUMNS values ('PK_STAFF', 'STAFF_ID')"};
        try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /**
     * Builds a manager from a config resource, giving it an accessor on the shared database and a
     * second DictAccessDB without a data source.
     */
    private static DictsManager manager(String config) {
        DictAccessDB db = new DictAccessDB();
        db.setDataSource(dataSource);
        return new DictsManager(config, db, new DictAccessDB());
    }

    /**
     * Renders records as 'id=content' in list order, so one string comparison covers both content
     * and ordering.
     */
    private static List<String> ids(List records) {
        List<String> ids = new ArrayList<String>();
        for (Object r : records) {
            ids.add(((DictRecord) r).getDictID() + "=" + ((DictRecord) r).getDictContent());
        }
        return ids;
    }

    @Test
    public void loadDictionaries() throws Exception {
        DictAccess access = manager("/dict-test.xml").getAccess();
        // Sex entries come back ordered by code although they were inserted as 2, 1, 9.
        assertEquals("[1=男, 2=女, 9=<未知>]", ids(access.getDictEntityList("sex")).toString());
        assertEquals("女", access.getDict("sex", "2").getDictContent());
        // An unknown code yields an empty record, not null, so its id reads as null without a
        // NullPointerException.
        assertEquals(null, access.getDict("sex", "7").getDictID());

        // dyna roots, a root's children, all with the where condition, and the parent
        assertEquals("[11=北京, 31=上海]", ids(access.getDictEntityList("area")).toString());
        // 'area#11' lists the children of 11; plain 'area' gives only the roots, whose parent is
        // '0'.
        assertEquals("[1101=东城, 1102=西城]", ids(access.getDictEntityList("area#11")).toString());
        assertEquals("西城", access.getDictByAlisa("area#any", "1102").getDictContent());
        // The revoked district 1103 fails the STATE condition, so its lookup returns an empty
        // record.
        assertEquals(null, access.getDictByAlisa("area#any", "1103").getDictContent());
        assertEquals("北京", access.getParentDict("area", "1101").getDictContent());

        // <property> columns, and a filter evaluated through BeanShell
        assertEquals("[s1=Tom, s3=Bob]", ids(access.getDictEntityListByAlisa("T_STAFF", "{DEPT}.equals(\"d1\")")).toString());
        // filters evaluated on two threads at once each see their own rows
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<String>> runs = new ArrayList<Future<String>>();
        // 200 lookups alternate between d1 and d2 across two threads; each future must match its
        // own department, which catches filter state shared between threads.
        for (int i = 0; i < 200; i++) {
            String dept = i % 2 == 0 ? "d1" : "d2";
            runs.add(pool.submit(() -> ids(access.getDictEntityListByAlisa("T_STAFF", "{DEPT}.equals(\"" + dept + "\")")).toString()));
        }
        for (int i = 0; i < runs.size(); i++) {
            assertEquals(i % 2 == 0 ? "[s1=Tom, s3=Bob]" : "[s2=Amy]", runs.get(i).get());
        }
        pool.shutdown();
        Map<?, ?> attributes = access.getDict("T_STAFF", "s2").getAttributes();
        assertEquals("d2", attributes.get("DEPT"));
        // Three attributes come from the table's four columns, because only the configured
        // properties are loaded.
        assertEquals(3, attributes.size());

        // the shared big table, plain and tree
        assertEquals("[B=银行, C=现金]", ids(access.getDictEntityListByAlisa("payMode")).toString());
        // The tree config reads the same pay modes from T_TREE and gives the same two entries,
        // without the disabled row O.
        assertEquals("[B=银行, C=现金]", ids(manager("/dict-tree.xml").getAccess().getDictEntityList("payMode")).toString());

        // An unregistered dictionary name throws DictException rather than returning an empty
        // list.
        try {
            access.getDictEntity("nothing");
            fail("an unknown dictionary is refused");
        } catch (DictException expected) {
            // refused
        }
    }

    @Test
    public void tagLibraryDescriptor() throws Exception {
        Element root = new SAXReader().read(DictsManager.class.getResourceAsStream("/META-INF/dict.tld")).getRootElement();
        assertEquals("dict", root.elementText("short-name"));
        List<String> names = new ArrayList<String>();
        for (Object t : root.elements("tag")) {
            Element tag = (Element) t;
            names.add(tag.elementText("name"));
            Class<?> tagClass = Class.forName(tag.elementText("tag-class"), false, getClass().getClassLoader());
            assertTrue(TagSupport.class.isAssignableFrom(tagClass));
            for (Object a : tag.elements("attribute")) {
                String attribute = ((Element) a).elementText("name");
                boolean settable = false;
                // Every TLD attribute needs a writable bean property, since a JSP container sets
                // tag attributes through setters; the loop ORs the match over all properties.
                for (PropertyDescriptor pd : java.beans.Introspector.getBeanInfo(tagClass).getPropertyDescriptors()) {
                    settable |= pd.getName().equals(attribute) && pd.getWriteMethod() != null;
                }
                assertTrue(tagClass.getSimpleName() + "." + attribute, settable);
            }
        }
        assertEquals("[write, dynaWrite, radio, dns, nested]", names.toString());
    }

    /**
     * Only doStartTag is called, so this sees what a tag writes there; it returns all the text the
     * response has received.
     */
    private static String render(TagSupport tag, MockPageContext page) throws Exception {
        tag.setPageContext(page);
        tag.doStartTag();
        return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
    }

    /**
     * A fresh response per render starts empty, and UTF-8 keeps the Chinese text intact when it is
     * read back as a string.
     */
    private static MockPageContext page() {
        MockServletContext servletContext = new MockServletContext();
        MockHttpServletResponse response = new MockHttpServletResponse();
        response.setCharacterEncoding("UTF-8");
        return new MockPageContext(servletContext, new MockHttpServletRequest(servletContext), response);
    }

    @Test
    public void tags() throws Exception {
        // The manager and data source are registered under the bean names dictsManager and
        // dataSource, alongside ApplicationContextUtil, and the context is refreshed before any
        // tag renders.
        GenericApplicationContext context = new GenericApplicationContext();
        DictsManager dictsManager = manager("/dict-test.xml");
        context.registerBean("dictsManager", DictsManager.class, () -> dictsManager);
        context.registerBean("dataSource", DataSource.class, () -> dataSource);
        context.registerBean(ApplicationContextUtil.class);
        context.refresh();

        DictWriteTag write = new DictWriteTag();
        write.setType("sex");
        write.setCode("9");
        // Content is HTML-escaped: '<未知>' is written as '&lt;未知&gt;'.
        assertEquals("&lt;未知&gt;", render(write, page()));
        write.setCode("7");
        assertEquals("7", render(write, page()));
        write.setCode("9");
        // Max 2 with split '|' breaks the raw text every two characters before escaping: '<未知>'
        // becomes '<未' + '|' + '知>', written as '&lt;未|知&gt;'.
        write.setMax("2");
        write.setSplit("|");
        // twice through one handler, as a container that pools tag handlers renders it
        assertEquals("&lt;未|知&gt;", render(write, page()));
        assertEquals("&lt;未|知&gt;", render(write, page()));

        DictDynaWriteTag dyna = new DictDynaWriteTag();
        // The type is given in lower case yet still finds T_STAFF; property picks the column
        // written.
        dyna.setType("t_staff");
        dyna.setProperty("STAFF_NAME");
        dyna.setCode("s2");
        assertEquals("Amy", render(dyna, page()));
        dyna.setCode("s9");
        assertEquals("s9", render(dyna, page()));

        DictRadioTag radio = new DictRadioTag();
        radio.setType("sex");
        radio.setName("sex");
        radio.setValue("2");
        // checked goes only on the option whose value equals the tag's value; the expected HTML
        // pins the exact spacing.
        String html = render(radio, page());
        assertTrue(html, html.contains("<input type=\"radio\" name=\"sex\"  value=\"2\"  checked>女</input>"));
        assertTrue(html, html.contains("value=\"1\" >男</input>"));
        assertTrue(html, html.contains("value=\"9\" >&lt;未知&gt;</input>"));

        DictDNSTag dns = new DictDNSTag();
        dns.setType("sex");
        dns.setValue("女");
        assertEquals("2", render(dns, page()));

        DictNestedTag nested = new DictNestedTag();
        // The comma lists pair by position: 'area' feeds form.province and 'area#all' feeds
        // form.district, and props names PARENT_CODE as an extra column.
        nested.setDicts("area,area#all");
        nested.setSelect("form.province,form.district");
        nested.setProps("PARENT_CODE");
        MockPageContext page = page();
        Map<String, String> form = new HashMap<String, String>();
        form.put("province", "11");
        form.put("district", "1102");
        // The select paths resolve against the page attribute form, here a Map, so form.province
        // reads '11' and form.district reads '1102'.
        page.setAttribute("form", form);
        html = render(nested, page);
        assertTrue(html, html.contains("<option value=\"11\" selected=\"selected\">北京</option>"));
        assertTrue(html, html.contains("<option value=\"31\">上海</option>"));
        assertTrue(html, html.contains("<option value=\"1102\" selected=\"selected\">西城</option>"));
        // The revoked district is left out, and the second select's data comes from a script call
        // to DictManager.getDictEntityListByAlisa with 'area#all'.
        assertTrue(html, !html.contains("撤销区") && html.contains("DictManager.getDictEntityListByAlisa(\"area#all\""));
        context.close();
    }
}
