/*
 * Each test runs JdbcApp in a child JVM with one job name as its argument, and the extension file
 * makes handle the only configured entry point, so the JDBC elements come from the agent's own
 * probes. The tests find calls by method name under handle's root and read context keys with get,
 * which looks at the shape map, then the values map, then the call's inner elements depth first.
 * assertInputs checks SqlString__Input-0 onward and then requires the next index to be missing.
 */
package com.melrinix.apm.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrinix.apm.it.apps.JdbcApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JDBC probes on an in-memory H2 database, inside a transaction opened by JdbcApp.handle. */
class JdbcTest {

    @TempDir
    Path dir;

    AgentRun run(String job) throws Exception {
        // The only configured entry is handle; the statements below it are traced by the agent's
        // JDBC probes.
        Path file = Files.writeString(dir.resolve("ext.json"), "[{\"className\":\"com.melrinix.apm.it.apps.JdbcApp\","
                + "\"methodName\":\"handle\",\"shouldPushStack\":true,\"isEntryPoint\":true}]");
        AgentRun run = AgentRun.run(Arrays.asList("-Dmelrinix.instrumentation_extension_file=" + file), JdbcApp.class, job);
        // The app prints done and the job name when the job ends, so a missing line shows that the
        // job broke off.
        assertTrue(run.output.contains("done " + job), run.output);
        return run;
    }

    /** The value of that context key on the call's element, or else on the first of its inner elements that has it. */
    static String get(JsonObject call, String key) {
        // Shape is checked before values, so a key found in both gives the shape value.
        for (boolean shape : new boolean[] {true, false}) {
            JsonElement value = AgentRun.data(call, shape).get(key);
            // A key that is there but JSON null ends the search with null, without looking at the
            // children; only a missing key goes on.
            if (value != null) return value.isJsonNull() ? null : value.getAsString();
        }
        // Children are searched in order and recursively, and the first value that is not null
        // wins.
        for (JsonElement child : call.getAsJsonArray("children")) {
            String value = get(child.getAsJsonObject(), key);
            if (value != null) return value;
        }
        return null;
    }

    static void assertInputs(JsonObject call, String... inputs) {
        // For inputs "3", "carol", "Oslo" this checks Input-0 to Input-2, and the line after
        // requires Input-3 to be missing, so an extra reported input fails the test.
        for (int i = 0; i < inputs.length; i++) assertEquals(inputs[i], get(call, "SqlString__Input-" + i), call.toString());
        assertNull(get(call, "SqlString__Input-" + inputs.length), call.toString());
    }

    @Test
    void preparedStatementCallsReportSqlInputsColumnsAndErrors() throws Exception {
        JsonObject root = run("prepared").root("handle");
        // The first update inserts a row; the second, checked at the end, fails on the same key.
        List<JsonObject> updates = AgentRun.children(root, "executeUpdate");
        assertEquals(2, updates.size(), root.toString());
        assertEquals("INSERT INTO person (id, name, city) VALUES (?, ?, ?)", get(updates.get(0), "PREPARED_STATEMENT"));
        assertInputs(updates.get(0), "3", "carol", "Oslo");

        JsonObject query = AgentRun.children(root, "executeQuery").get(0);
        assertEquals("SELECT id, name FROM person WHERE name = ?", get(query, "PREPARED_STATEMENT"));
        assertInputs(query, "carol");
        assertEquals("2", get(query, "ResultSet_Column_Count"));
        // Column names are joined with a comma after each one, so two columns give a trailing
        // comma.
        assertEquals("ID,NAME,", get(query, "ResultSet_Columns"));

        JsonObject execute = AgentRun.children(root, "execute").get(0);
        assertEquals("UPDATE person SET city = ? WHERE id = ?", get(execute, "PREPARED_STATEMENT"));
        assertInputs(execute, "Rome", "1");

        JsonObject failed = updates.get(1);
        assertInputs(failed, "1", "again");
        // The error code and the SQL state are both reported as the text 23505.
        assertEquals("23505", get(failed, "SQLExceptionErrorCode"));
        assertEquals("23505", get(failed, "SQLState"));
        assertTrue(get(failed, "SQLExceptionMessage").startsWith("Unique index or primary key violation"));
        // The element's error map holds the exception class that finish received.
        assertEquals("org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException", failed.getAsJsonObject("error").get("class").getAsString());
    }

    @Test
    void aStatementRunAgainReportsOnlyItsNewInputs() throws Exception {
        // The same statement runs twice; the second element must hold only its own three inputs,
        // with none left over from the first run.
        List<JsonObject> updates = AgentRun.children(run("again").root("handle"), "executeUpdate");
        assertInputs(updates.get(0), "10", "dave", "Oslo");
        assertInputs(updates.get(1), "11", "erin", "Rome");
    }

    @Test
    void arrayAndObjectInputsReachTheExecutingElement() throws Exception {
        JsonObject root = run("arrays").root("handle");
        JsonObject create = AgentRun.children(root, "createArrayOf").get(0);
        assertEquals("VARCHAR", get(create, "SQL_ARRAY_TYPE"));
        // The array's items are joined with two spaces after each one, the last one included.
        assertEquals("red  blue  ", get(create, "SQL_ARRAY"));
        JsonObject update = AgentRun.children(root, "executeUpdate").get(0);
        // The array's items and the other inputs all show up as inputs of the executing update,
        // from Input-0 to Input-3.
        assertInputs(update, "red", "blue", "Paris", "2");
    }

    @Test
    void plainStatementCallsAndSettersHaveTheirElements() throws Exception {
        JsonObject root = run("statement").root("handle");
        for (String method : new String[] {"executeQuery", "executeUpdate", "executeBatch"}) {
            // Each plain Statement call records its own method name under SQL_ExecuteAll.
            assertEquals(method, get(AgentRun.children(root, method).get(0), "SQL_ExecuteAll"), root.toString());
        }
        assertEquals("setMaxRows", get(AgentRun.children(root, "setMaxRows").get(0), "StatementSetAll"));
    }

    /** H2 gives no result set in the first OUT parameter: reading it fails inside the probe, and the call is still reported. */
    @Test
    void storedProcedureReportsItsSqlAndInputs() throws Exception {
        JsonObject root = run("procedure").root("handle");
        JsonObject execute = AgentRun.children(root, "execute").get(0);
        // The procedure call gets a node type of its own, and its SQL goes under STORED_PROCEDURE
        // rather than PREPARED_STATEMENT.
        assertEquals("SQL_STORED_PROCEDURE", execute.get("nodeType").getAsString());
        assertEquals("{call GREET(?, ?)}", get(execute, "STORED_PROCEDURE"));
        // Only the two given inputs are reported; assertInputs also requires Input-2 to be
        // missing.
        assertInputs(execute, "bob", "hi");
    }

    @Test
    void hibernateTenantReachesTheNextStatement() throws Exception {
        JsonObject root = run("tenant").root("handle");
        // The key has a space in it, as written.
        assertEquals("acme", get(AgentRun.children(root, "executeQuery").get(0), "SQL Tenant"));
    }

    @Test
    void oracleNonRequestCallsAreSkippedAndItsArraysAndStructsReported() throws Exception {
        JsonObject root = run("oracle").root("handle");
        List<JsonObject> queries = AgentRun.children(root, "executeQuery");
        // Only one executeQuery may be reported, and no SQL containing city = ? may appear
        // anywhere in the tree.
        assertEquals(1, queries.size(), root.toString());
        assertFalse(root.toString().contains("city = ?"), root.toString());
        JsonObject array = AgentRun.children(root, "createOracleArray").get(0);
        assertEquals("NUMBERS", get(array, "SQL_ARRAY_TYPE"));
        assertEquals("7  8  ", get(array, "SQL_ARRAY"));
        JsonObject struct = AgentRun.children(root, "createStruct").get(0);
        assertEquals("POINT", get(struct, "SQL_STRUCT_TYPE"));
        assertEquals("1  north  ", get(struct, "SQL_STRUCT"));
        // The query's inputs include the array items 7 and 8 and the struct's items 1 and north,
        // in that order.
        assertInputs(queries.get(0), "7", "8", "1", "north");
    }

    @Test
    void noTransactionNoReport() throws Exception {
        // With no entry point reached, the run must report no transaction at all; Arrays.asList()
        // is the empty list it is compared with.
        assertEquals(Arrays.asList(), run("none").transactions());
    }
}
