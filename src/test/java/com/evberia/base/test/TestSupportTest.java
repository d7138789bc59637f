/*
 * Runs two nested TestSupport subclasses through JUnitCore and checks what TestSupport does around
 * each class. A per-class sql file creates tables in in-memory H2 databases before the tests, del
 * statements drop them afterwards, and a leftover UUID file is deleted. count reports a table's
 * row count, or -1 when the table does not exist.
 */
package com.evberia.base.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evberia.base.util.DeleteHsfUUIDFileUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class TestSupportTest {

    /** An application's test class on the base: its sql file is sql/base/SupportedCase.sql */
    public static class SupportedCase extends TestSupport {
        @Test
        public void preRowsAreThere() throws Exception {
            assertEquals(2, count("number", "T_NUM"));
            assertEquals(0, count("card", "T_CARD"));
            assertTrue(applicationContext.getBean("propertyConfigurer") instanceof Properties);
        }
    }

    /** A second class in the same JVM: its own sql/base/SecondCase.sql runs, the first class's is gone */
    public static class SecondCase extends TestSupport {
        @Test
        public void ownPreRowsAreThere() throws Exception {
            assertEquals(0, count("user", "T_USER"));
            // -1: the first class's tables were dropped before this class ran.
            assertEquals(-1, count("number", "T_NUM"));
        }
    }

    static int count(String db, String table) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its connection closes, so
        // tables made elsewhere are visible to this new connection.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
                ResultSet rs = conn.getMetaData().getTables(null, null, table, null)) {
            // getTables found no match, so the table does not exist.
            if (!rs.next()) {
                return -1;
            }
            try (ResultSet rows = conn.createStatement().executeQuery("select count(*) from " + table)) {
                rows.next();
                return rows.getInt(1);
            }
        }
    }

    @Test
    public void preAndDelSqlAroundTheClass() throws Exception {
        TemporaryFolder home = new TemporaryFolder();
        home.create();
        String userHome = System.getProperty("user.home");
        // Redirected for the run and restored in finally so later tests see the real home.
        System.setProperty("user.home", home.getRoot().getPath());
        try {
            File uuid = new File(DeleteHsfUUIDFileUtils.HSF_UUID_FILE);
            // Both calls return true only if the folder and file did not exist yet, so the file is
            // fresh for the check below.
            assertTrue(uuid.getParentFile().mkdirs() && uuid.createNewFile());

            Result result = JUnitCore.runClasses(SupportedCase.class, SecondCase.class);
            assertTrue(result.getFailures().toString(), result.wasSuccessful());
            // One test in each nested class.
            assertEquals(2, result.getRunCount());
            assertFalse("the UUID file of an earlier HSF start is removed", uuid.exists());
            assertEquals("del statements ran after the class", -1, count("number", "T_NUM"));
            assertEquals(-1, count("card", "T_CARD"));
            assertEquals(-1, count("user", "T_USER"));
        } finally {
            System.setProperty("user.home", userHome);
            home.delete();
        }
    }
}
