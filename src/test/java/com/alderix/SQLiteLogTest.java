/*
 * Checks how SQLite reports failed statements. Search returns null and Execute returns false,
 * getResponse keeps the error text, and each failure appends one line, tagged Consult or Execute,
 * to Log/SQLite.log in the work folder.
 */
package com.alderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnerel.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLiteLogTest extends AppTestSupport {

    @Test
    public void failedStatementsAreAppendedToTheWorkFoldersLogAndKeptForGetResponse() throws Exception {
        SQLite lite = new SQLite(app);

        assertNull(lite.Search("select id from Encuestas"));
        assertTrue(lite.getResponse(), lite.getResponse().contains("no such table: Encuestas"));
        assertFalse(lite.Execute("delete from Respuestas"));
        assertTrue(lite.getResponse(), lite.getResponse().startsWith("Ejecutar Error : no such table: Respuestas"));

        List<String> log = Files.readAllLines(inFolder("Log/SQLite.log").toPath(), StandardCharsets.UTF_8);
        // Two failed statements give exactly two lines, so each failure logs once, in the order
        // the statements ran.
        assertEquals(2, log.size());
        assertTrue(log.get(0), log.get(0).startsWith("SQLite(Consult) => ") && log.get(0).contains("no such table: Encuestas"));
        assertTrue(log.get(1), log.get(1).startsWith("SQLite(Execute) => ") && log.get(1).contains("no such table: Respuestas"));
    }
}
