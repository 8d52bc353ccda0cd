/*
 * Starts the agent jar on its own and with small applications, and checks the transactions it
 * reports. Each test writes an instrumentation extension file into a fresh JUnit temporary
 * directory and passes its path as a JVM option. That option is combined with other options to
 * test reporting, a disabled probe group and an unreadable file.
 */
package com.melrinix.apm.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.melrinix.apm.it.apps.GenericApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jar's own start, the start of the agent, and the report of a transaction. */
class StartTest {

    /**
     * Two entries: GenericApp.handle as an entry point that reports parameter 0 and its return
     * value, and GenericApp.fail as a plain pushed element.
     */
    static final String ENTRIES = "[{\"className\":\"com.melrinix.apm.it.apps.GenericApp\",\"methodName\":\"handle\","
            + "\"shouldPushStack\":true,\"isEntryPoint\":true,\"reportParameters\":[0],\"shouldReportReturnValue\":true},"
            + "{\"className\":\"com.melrinix.apm.it.apps.GenericApp\",\"methodName\":\"fail\",\"shouldPushStack\":true}]";

    /**
     * JUnit injects a new directory for each test, so each test's ext.json is separate.
     */
    @TempDir
    Path dir;

    /**
     * Writes the JSON to ext.json and returns one option naming it; the list is immutable, so
     * callers that add options copy it into an ArrayList first.
     */
    List<String> extensionFile(String json) throws Exception {
        Path file = Files.writeString(dir.resolve("ext.json"), json);
        return Collections.singletonList("-Dmelrinix.instrumentation_extension_file=" + file);
    }

    @Test
    void jarGreetsWithTheTimeOfDay() throws Exception {
        // Uses the java binary of the JVM running the tests and merges stderr into stdout, so the
        // greeting is found in either stream.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", AgentRun.AGENT_JAR)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // The whole output must be the greeting, a colon and a time of day as two-digit hours,
        // minutes and seconds, with only whitespace after, such as "Hello from the melrinix agent!
        // :09:05:07\n".
        assertTrue(output.matches("Hello from the melrinix agent! :\\d\\d:\\d\\d:\\d\\d\\s*"), output);
    }

    @Test
    void reportsTheEntryPointWithItsElementsDataAndError() throws Exception {
        AgentRun run = AgentRun.run(extensionFile(ENTRIES), GenericApp.class);
        assertTrue(run.output.contains("result ABC"), run.output);
        // Exactly one transaction, because handle is the only entry point and main calls it once.
        assertEquals(1, run.transactions().size(), run.output);
        JsonObject root = run.root("handle");
        assertEquals("__ENTRY__", root.get("nodeType").getAsString());
        assertEquals("public java.lang.String com.melrinix.apm.it.apps.GenericApp.handle(java.lang.String) throws java.lang.Exception",
                root.get("signature").getAsString());
        assertEquals("SHA-256", AgentRun.data(root, true).get("encryption_algorithm__message_digest").getAsString());
        assertEquals("abc", AgentRun.data(root, false).get("param-0").getAsString());
        assertEquals("ABC", AgentRun.data(root, false).get("ReturnValue").getAsString());
        // The error stays recorded on the fail element even though handle catches the exception.
        JsonObject fail = AgentRun.children(root, "fail").get(0);
        assertEquals("Undefined Type", fail.get("nodeType").getAsString());
        assertEquals("java.lang.IllegalStateException", fail.getAsJsonObject("error").get("class").getAsString());
        assertEquals("failed on abc", fail.getAsJsonObject("error").get("message").getAsString());
    }

    @Test
    void disabledGroupIsNotInstalled() throws Exception {
        List<String> args = new java.util.ArrayList<>(extensionFile(ENTRIES));
        // Turning off the hashing group removes the message digest data while the extension
        // entries still report the return value.
        args.add("-Dmelrinix.disabled_instrumentations=hashing");
        JsonObject root = AgentRun.run(args, GenericApp.class).root("handle");
        assertFalse(AgentRun.data(root, true).has("encryption_algorithm__message_digest"));
        assertEquals("ABC", AgentRun.data(root, false).get("ReturnValue").getAsString());
    }

    @Test
    void brokenFileLeavesTheApplicationRunningAndTheOtherProbesReporting() throws Exception {
        // Truncated JSON that cannot be parsed; socket tracing is switched on so another probe can
        // still produce a transaction.
        List<String> args = new java.util.ArrayList<>(extensionFile("[{\"className\": "));
        args.add("-Dmelrinix.socket_tracing_enabled=true");
        AgentRun run = AgentRun.run(args, SocketApp.class);
        assertTrue(run.output.contains("Failed to load instrumentation extension configuration"), run.output);
        assertTrue(run.output.contains("connected"), run.output);
        // The first transaction must be the client socket connection made by SocketApp.
        assertEquals("Client_Socket", run.transactions().get(0).getAsJsonObject("root").get("nodeType").getAsString());
    }

    /** Connects a socket to a server of its own. */
    public static class SocketApp {
        /**
         * Port 0 gives a free port; the client connects without the server ever calling accept,
         * and both are closed by try-with-resources.
         */
        public static void main(String[] args) throws Exception {
            try (java.net.ServerSocket server = new java.net.ServerSocket(0);
                 java.net.Socket socket = new java.net.Socket("127.0.0.1", server.getLocalPort())) {
                System.out.println("connected");
            }
        }
    }
}
