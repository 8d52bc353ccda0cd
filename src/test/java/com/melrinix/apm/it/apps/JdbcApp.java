/*
 * Runs JDBC jobs against an in-memory H2 database that main creates with a person table, two rows
 * and a GREET alias. main runs the job named by its first argument through handle, or, for "none",
 * runs the prepared job through run so that handle is never entered. Each job issues its
 * statements in a fixed order on the one shared connection, and an unknown job throws.
 */
package com.melrinix.apm.it.apps;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.driver.PhysicalConnection;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;

/** JDBC calls on an in-memory H2 database; handle(job) is the entry point the tests name. */
public class JdbcApp {

    /**
     * Opened and closed by main; every job uses it, and it is never closed here.
     */
    final Connection connection;

    JdbcApp(Connection connection) {
        this.connection = connection;
    }

    /** A Hibernate tenant resolver of the application. */
    public static class Tenants implements CurrentTenantIdentifierResolver {
        @Override
        public String resolveCurrentTenantIdentifier() {
            // Always returns "acme"; the tenant job calls it and ignores the result.
            return "acme";
        }

        @Override
        public boolean validateExistingCurrentSessions() {
            return false;
        }
    }

    /** The database function the stored procedure job calls. */
    public static String greet(String name, String greeting) {
        // H2 calls this through the GREET alias: GREET('bob', 'hi') returns "hi bob".
        return greeting + " " + name;
    }

    /**
     * Only delegates to run, so the jobs behave the same whether or not this method is entered.
     */
    public void handle(String job) throws Exception {
        run(job);
    }

    void run(String job) throws Exception {
        switch (job) {
            case "prepared": {
                // The id is bound as the string "3" although the column is INT; H2 converts it on
                // insert.
                try (PreparedStatement ps = connection.prepareStatement("INSERT INTO person (id, name, city) VALUES (?, ?, ?)")) {
                    ps.setString(1, "3");
                    ps.setString(2, "carol");
                    ps.setNString(3, "Oslo");
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = connection.prepareStatement("SELECT id, name FROM person WHERE name = ?")) {
                    ps.setString(1, "carol");
                    ps.executeQuery().close();
                }
                try (PreparedStatement ps = connection.prepareStatement("UPDATE person SET city = ? WHERE id = ?")) {
                    ps.setString(1, "Rome");
                    ps.setString(2, "1");
                    ps.execute();
                }
                // Id 1 already exists from main, so this insert violates the primary key; the
                // SQLException is caught and its error code printed, and the job ends normally.
                try (PreparedStatement ps = connection.prepareStatement("INSERT INTO person (id, name) VALUES (?, ?)")) {
                    ps.setString(1, "1");
                    ps.setString(2, "again");
                    ps.executeUpdate();
                } catch (SQLException expected) {
                    System.out.println("failed " + expected.getErrorCode());
                }
                break;
            }
            case "again": {
                try (PreparedStatement ps = connection.prepareStatement("INSERT INTO person (id, name, city) VALUES (?, ?, ?)")) {
                    // One prepared statement is reused for two rows, each row's three parameters
                    // overwriting the last before each executeUpdate.
                    for (String[] row : new String[][] {{"10", "dave", "Oslo"}, {"11", "erin", "Rome"}}) {
                        for (int i = 0; i < 3; i++) ps.setString(i + 1, row[i]);
                        ps.executeUpdate();
                    }
                }
                break;
            }
            case "arrays": {
                // A two-element VARCHAR array for the tags column; the id is bound as the Integer
                // 2 through setObject.
                Array tags = connection.createArrayOf("VARCHAR", new Object[] {"red", "blue"});
                try (PreparedStatement ps = connection.prepareStatement("UPDATE person SET tags = ?, city = ? WHERE id = ?")) {
                    ps.setArray(1, tags);
                    ps.setObject(2, "Paris");
                    ps.setObject(3, 2);
                    ps.executeUpdate();
                }
                break;
            }
            case "statement": {
                try (Statement st = connection.createStatement()) {
                    // The query, the direct update and a one-statement batch run in this order, so
                    // cities are upper-cased and then lower-cased again.
                    st.setMaxRows(5);
                    st.executeQuery("SELECT name FROM person").close();
                    st.executeUpdate("UPDATE person SET city = UPPER(city)");
                    st.addBatch("UPDATE person SET city = LOWER(city)");
                    st.executeBatch();
                }
                break;
            }
            case "procedure": {
                // JDBC escape syntax for calling the GREET alias with "bob" and "hi".
                try (CallableStatement cs = connection.prepareCall("{call GREET(?, ?)}")) {
                    cs.setString(1, "bob");
                    cs.setObject(2, "hi");
                    cs.execute();
                }
                break;
            }
            case "tenant": {
                // The tenant is resolved before the query, with nothing passed between the two.
                new Tenants().resolveCurrentTenantIdentifier();
                try (PreparedStatement ps = connection.prepareStatement("SELECT name FROM person WHERE id = ?")) {
                    ps.setString(1, "1");
                    ps.executeQuery().close();
                }
                break;
            }
            case "oracle": {
                // Wraps the H2 connection; the first query runs between beginNonRequestCalls and
                // endNonRequestCalls, the second after endNonRequestCalls.
                PhysicalConnection oracle = new PhysicalConnection(connection);
                oracle.beginNonRequestCalls();
                try (PreparedStatement ps = oracle.prepareStatement("SELECT name FROM person WHERE city = ?")) {
                    ps.setString(1, "hidden");
                    ps.executeQuery().close();
                }
                oracle.endNonRequestCalls();
                // An array and a struct built through the wrapper are bound as the two parameters
                // of the second query.
                Array ids = oracle.createOracleArray("NUMBERS", new Object[] {7, 8});
                java.sql.Struct point = oracle.createStruct("POINT", new Object[] {1, "north"});
                try (PreparedStatement ps = oracle.prepareStatement("SELECT name FROM person WHERE id = CARDINALITY(?) AND ? IS NOT NULL")) {
                    ps.setArray(1, ids);
                    ps.setObject(2, point);
                    ps.executeQuery().close();
                }
                break;
            }
            default:
                throw new IllegalArgumentException(job);
        }
    }

    public static void main(String[] args) throws Exception {
        // The in-memory database "app" exists only while this connection is open.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:app")) {
            try (Statement st = connection.createStatement()) {
                // The tags column is a VARCHAR ARRAY so that the arrays job can store its array.
                st.execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(40), city VARCHAR(40), tags VARCHAR ARRAY)");
                // Maps the SQL function GREET to the static greet method above.
                st.execute("CREATE ALIAS GREET FOR \"com.melrinix.apm.it.apps.JdbcApp.greet\"");
            }
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO person (id, name, city) VALUES (?, ?, ?)")) {
                // Seeds ids 1 and 2; the prepared job's duplicate insert and the arrays job's
                // update depend on them.
                for (Object[] row : new Object[][] {{1, "alice", "Oslo"}, {2, "bob", "Bergen"}}) {
                    for (int i = 0; i < 3; i++) ps.setObject(i + 1, row[i]);
                    ps.executeUpdate();
                }
            }
            JdbcApp app = new JdbcApp(connection);
            // "none" runs the prepared job without entering handle.
            if (args[0].equals("none")) {
                app.run("prepared");
            } else {
                app.handle(args[0]);
            }
        }
        // Printed after the connection is closed, only when the job did not throw.
        System.out.println("done " + args[0]);
    }
}
