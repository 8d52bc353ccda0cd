/*
 * Runs ClientApp in a child JVM with a mode argument, JVM options and an extension file that makes
 * call the entry point, then checks the exit and socket elements under it and the headers the
 * server echoed back. result reads the app's single result line, child picks a child by method and
 * class, and tree flattens a subtree in pre-order. assertExit checks an element's node type, HTTP
 * method, address, port and status code, and assertSocket checks that a whole subtree is client
 * socket elements holding the server's address and port. Tests that run outside a transaction add
 * an outside argument.
 */
package com.melrinix.apm.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrinix.apm.it.apps.ClientApp;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HTTP clients, URL connections and sockets, each against a server on 127.0.0.1 that ClientApp starts. */
class OutgoingCallsTest {

    /**
     * The one entry of every run, written into ext.json.
     */
    static final String ENTRY = "[{\"className\":\"com.melrinix.apm.it.apps.ClientApp\",\"methodName\":\"call\","
            + "\"shouldPushStack\":true,\"isEntryPoint\":true}]";

    @TempDir
    Path dir;

    AgentRun run(String mode, String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        args.add("-Dmelrinix.instrumentation_extension_file=" + Files.writeString(dir.resolve("ext.json"), ENTRY));
        // A mode ending in " outside" is split into two arguments: "socket outside" gives socket
        // and outside, and "http,url,socket outside" gives http,url,socket and outside. Any other
        // mode goes as a single argument.
        return mode.endsWith(" outside") ? AgentRun.run(args, ClientApp.class, mode.split(" ")[0], "outside")
                : AgentRun.run(args, ClientApp.class, mode);
    }

    static String result(AgentRun run) {
        // Takes the first line that starts with "result " and drops those seven characters; with
        // no such line it fails with the whole output.
        for (String line : run.output.split("\n")) if (line.startsWith("result ")) return line.substring(7);
        throw new AssertionError(run.output);
    }

    static JsonObject child(JsonObject element, String className, String method, int index) {
        // The index counts only the children that match both method and class, in call order;
        // asking for more than were found throws.
        List<JsonObject> found = AgentRun.children(element, method).stream()
                .filter(c -> c.get("class").getAsString().equals(className)).collect(Collectors.toList());
        return found.get(index);
    }

    /** The element and all below it, depth first. */
    static List<JsonObject> tree(JsonObject element) {
        List<JsonObject> all = new ArrayList<>(Arrays.asList(element));
        // Pre-order: the element first, then each child's subtree in turn.
        for (JsonElement c : element.getAsJsonArray("children")) all.addAll(tree(c.getAsJsonObject()));
        return all;
    }

    static String shape(JsonObject element, String key) {
        JsonElement value = AgentRun.data(element, true).get(key);
        // A missing key gives null, so callers can compare with equals against a constant.
        return value == null ? null : value.getAsString();
    }

    /** Whether an element below holds that URL (unless null), and one the address and port of the server. */
    static void assertSocket(JsonObject element, String url, String port) {
        // Every element in the subtree must be a client socket; a null url skips the URL check,
        // but one element must still have the server's address and port together.
        List<JsonObject> all = tree(element);
        all.forEach(e -> assertEquals("Client_Socket", e.get("nodeType").getAsString()));
        assertTrue(url == null || all.stream().anyMatch(e -> url.equals(shape(e, "URL"))), element.toString());
        assertTrue(all.stream().anyMatch(e -> "127.0.0.1".equals(shape(e, "IpAddress")) && port.equals(shape(e, "Port"))), element.toString());
    }

    static void assertExit(JsonObject exit, Integer status) {
        JsonObject http = exit.getAsJsonObject("context").getAsJsonObject("http");
        URI url = URI.create(http.get("url").getAsString());
        assertEquals("__EXIT__", exit.get("nodeType").getAsString());
        assertEquals("GET", http.get("method").getAsString());
        assertEquals("127.0.0.1", shape(exit, "IpAddress"));
        // The port is recorded as text and must equal the port of the recorded URL.
        assertEquals(String.valueOf(url.getPort()), shape(exit, "Port"));
        // A null status means the http map must have no statusCode key at all.
        assertEquals(status, http.has("statusCode") ? http.get("statusCode").getAsInt() : null, exit.toString());
    }

    @Test
    void httpClientsReportExitElementsAndDecorateRequests() throws Exception {
        AgentRun run = run("http", "-Dmelrinix.custom_header=deco1");
        String id = run.transactions().get(0).get("id").getAsString();
        // The app joins the six client results with |; each shows the correlation and custom
        // headers the server received.
        String[] echoed = result(run).split("\\|");
        // An added header is the transaction id, a colon and an element number; a header the app
        // set itself, such as app:7, is left as it is, while the custom header is added in both
        // cases.
        assertTrue(echoed[0].matches("apache corid=\\[" + id + ":\\d+\\] deco=\\[deco1\\]"), echoed[0]);
        assertEquals("apache-own corid=[app:7] deco=[deco1]", echoed[1]);
        assertTrue(echoed[2].matches("jetty corid=\\[" + id + ":\\d+\\] deco=\\[deco1\\]"), echoed[2]);
        assertEquals("jetty-own corid=[app:8] deco=[deco1]", echoed[3]);
        assertEquals("jdk 202", echoed[4]);
        assertEquals("jdk-async 202", echoed[5]);
        assertFalse(run.output.contains("Agent Exception"), run.output);

        JsonObject root = run.root("call");
        // Only the exit elements get a status code, not the transaction's root.
        assertFalse(root.getAsJsonObject("context").getAsJsonObject("http").has("statusCode"));
        for (int i = 0; i < 2; i++) {
            // Two calls each for the Apache and Jetty clients, with and without a header set by
            // the app, and each exit records status 202.
            assertExit(child(root, "org.apache.http.impl.client.CloseableHttpClient", "execute", i), 202);
            assertExit(child(root, "org.eclipse.jetty.client.HttpRequest", "send", i), 202);
        }
        // The JDK client's exits record no status code.
        assertExit(child(root, "jdk.internal.net.http.HttpClientFacade", "send", 0), null);
        assertExit(child(root, "jdk.internal.net.http.HttpClientFacade", "sendAsync", 0), null);
    }

    @Test
    void jettyCalleeNamesTheCaller() throws Exception {
        AgentRun run = run("jetty");
        assertEquals("jetty-server 200", result(run));
        JsonObject callee = null;
        String callerId = null;
        for (JsonObject t : run.transactions()) {
            // The transaction rooted at call is the caller, and the other one is the callee served
            // by Jetty.
            if (t.getAsJsonObject("root").get("method").getAsString().equals("call")) callerId = t.get("id").getAsString();
            else callee = t;
        }
        // The name is made of the HTTP method, the servlet path and the path info.
        assertEquals("GET /callee", callee.get("name").getAsString(), run.output);
        assertEquals(callerId, callee.get("callerTransactionId").getAsString());
        // The element number after the colon in the incoming header becomes callerElementId.
        assertEquals("2", callee.get("callerElementId").getAsString());
    }

    @Test
    void urlConnectionsReportClientSockets() throws Exception {
        AgentRun run = run("url");
        String id = run.transactions().get(0).get("id").getAsString();
        // Without the custom_header option the server sees deco=null, and the correlation points
        // to element 2.
        assertEquals("url 202 corid=[" + id + ":2] deco=null", result(run));
        JsonObject root = run.root("call");
        // openConnection and connect each become a client socket element holding the URL, the
        // address and the port taken from that URL.
        for (JsonObject e : Arrays.asList(AgentRun.children(root, "openConnection").get(0), AgentRun.children(root, "connect").get(0))) {
            String url = shape(e, "URL");
            assertEquals("Client_Socket", e.get("nodeType").getAsString());
            assertTrue(url.matches("http://127\\.0\\.0\\.1:\\d+/echo"), url);
            assertEquals("127.0.0.1", shape(e, "IpAddress"));
            assertEquals(String.valueOf(URI.create(url).getPort()), shape(e, "Port"));
        }
    }

    @Test
    void socketsReportClientSockets() throws Exception {
        AgentRun run = run("socket");
        assertEquals("sockets truetruetruetrue", result(run));
        List<JsonObject> calls = new ArrayList<>();
        run.root("call").getAsJsonArray("children").forEach(c -> calls.add(c.getAsJsonObject()));
        assertEquals(5, calls.size(), run.output);
        // The fifth call holds the server port that the other socket calls are checked against.
        String port = shape(calls.get(4), "Port");
        assertSocket(calls.get(0), "127.0.0.1", port);
        assertSocket(calls.get(1), "loopback", port);
        // The third call is a single constructor element with nothing below it.
        assertEquals(Arrays.asList("<init>"), tree(calls.get(2)).stream().map(e -> e.get("method").getAsString()).collect(Collectors.toList()));
        assertEquals("createSocket", calls.get(3).get("method").getAsString());
        assertEquals(port, shape(calls.get(3), "Port"));
        assertSocket(calls.get(3), "127.0.0.1", port);
        assertEquals("connect", calls.get(4).get("method").getAsString());
        assertSocket(calls.get(4), null, port);
        assertEquals(1, tree(calls.get(4)).size(), "connect(SocketAddress) calls connect(SocketAddress, int)");
    }

    @Test
    void socketTracingTracesSocketsOutsideTransactions() throws Exception {
        // With socket tracing on, each socket call made outside a transaction starts a transaction
        // of its own.
        AgentRun run = run("socket outside", "-Dmelrinix.socket_tracing_enabled=true");
        assertEquals("sockets truetruetruetrue", result(run));
        List<JsonObject> roots = run.transactions().stream().map(t -> t.getAsJsonObject("root")).collect(Collectors.toList());
        // Five transactions, one rooted at each socket call, in the order they finished.
        assertEquals(Arrays.asList("<init>", "<init>", "<init>", "createSocket", "connect"),
                roots.stream().map(e -> e.get("method").getAsString()).collect(Collectors.toList()), run.output);
        assertSocket(roots.get(1), "loopback", shape(roots.get(4), "Port"));
    }

    @Test
    void refusedConnectionsCloseTheirElementsAndLeaveTheThreadFree() throws Exception {
        AgentRun run = run("refused;url");
        // The refused calls come first, then a URL call that succeeds in a second transaction.
        assertTrue(result(run).startsWith("refused 5|url 202"), run.output);
        List<JsonObject> roots = run.transactions().stream().map(t -> t.getAsJsonObject("root")).collect(Collectors.toList());
        assertEquals(2, roots.size(), run.output);
        List<JsonObject> calls = new ArrayList<>();
        roots.get(0).getAsJsonArray("children").forEach(c -> calls.add(c.getAsJsonObject()));
        assertEquals(Arrays.asList("execute", "openConnection", "connect", "<init>", "connect", "<init>", "createSocket"),
                calls.stream().map(e -> e.get("method").getAsString()).collect(Collectors.toList()), run.output);
        // Index 3 is removed before index 1, so removing it does not shift openConnection's place.
        calls.remove(3); // new Socket(), which succeeded
        calls.remove(1); // openConnection, which connects nothing
        for (JsonObject call : calls) {
            // Each remaining call has some element in its subtree that closed with an exception
            // whose class name ends in ConnectException.
            assertTrue(tree(call).stream().anyMatch(e -> e.get("error").isJsonObject()
                    && e.getAsJsonObject("error").get("class").getAsString().endsWith("ConnectException")), call.toString());
        }
        // The refused connections leave the root with a JSON null error.
        assertTrue(roots.get(0).get("error").isJsonNull());
        // The URL call after the refusals forms a transaction of its own with exactly one
        // openConnection.
        assertEquals(1, AgentRun.children(roots.get(1), "openConnection").size(), run.output);
    }

    @Test
    void outsideATransactionCallsAddNothing() throws Exception {
        AgentRun run = run("http,url,socket outside", "-Dmelrinix.custom_header=deco1");
        // Outside a transaction the agent adds neither header: only the app's own correlation
        // values are there, and every deco is null.
        assertEquals("apache corid=null deco=null|apache-own corid=[app:7] deco=null|jetty corid=null deco=null"
                + "|jetty-own corid=[app:8] deco=null|jdk 202|jdk-async 202|url 202 corid=null deco=null|sockets truetruetruetrue",
                result(run));
        // No transaction is reported and no agent exception is logged.
        assertEquals(Arrays.asList(), run.transactions());
        assertFalse(run.output.contains("Agent Exception"), run.output);
    }
}
