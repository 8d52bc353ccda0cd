/*
 * Checks what the agent reports for servlet requests served by the Jetty app and by the Tomcat
 * app. One Jetty run, started once before all tests, is shared by every test except the Tomcat
 * one, which starts its own run. tx finds a transaction by its root method and URL suffix, all
 * merges the context data of an element and every element below it, and printed pulls a value that
 * the Jetty app wrote to its output. Several assertions compare reported data against such printed
 * lines, so they depend on both the agent's report and the app's output format.
 */
package com.melrinix.apm.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrinix.apm.it.apps.JettyApp;
import com.melrinix.apm.it.apps.TomcatApp;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Servlet entry points on embedded Jetty 9.4 and Tomcat 9: one JettyApp run serves the Jetty jobs. */
class ServletTest {

    /**
     * Assigned once in runJetty and only read afterwards, so the Jetty tests may run in any order
     * against the same transactions and output.
     */
    static AgentRun jetty;

    @BeforeAll
    static void runJetty() throws Exception {
        // The options name one request header and one cookie to capture; the assertions later
        // expect the header key as X-Trace-Id but the cookie key as http_cookie__trace, in lower
        // case.
        jetty = AgentRun.run(Arrays.asList("-Dmelrinix.request_header_names=X-Trace-Id",
                "-Dmelrinix.request_cookie_names=TRACE"), JettyApp.class);
    }

    /** The transaction whose root has that method and a URL ending in path. */
    static JsonObject tx(AgentRun run, String method, String path) {
        // Returns the first matching transaction in the order the run lists them, so two
        // transactions with the same method and path yield only the earlier one.
        for (JsonObject t : run.transactions()) {
            JsonObject root = t.getAsJsonObject("root");
            // A transaction whose http object has no url member is skipped rather than failing.
            JsonElement url = root.getAsJsonObject("context").getAsJsonObject("http").get("url");
            // Suffix match: for path "/call", a URL ending in "/callee" does not match, because
            // "/callee" does not end with "/call".
            if (method.equals(root.get("method").getAsString()) && url != null && url.getAsString().endsWith(path)) return t;
        }
        // The run's whole output goes into the failure message, so a missing transaction shows
        // what the agent printed.
        throw new AssertionError("no transaction of " + path + "\n" + run.output);
    }

    /** The context data with that flag of the element and all below it. */
    static JsonObject all(JsonObject element, boolean shape) {
        // The Gson deep copy lets the children's entries be added without changing the element's
        // own data object in the parsed report.
        JsonObject data = AgentRun.data(element, shape).deepCopy();
        // Depth first over children; JsonObject.add replaces an existing key, so a child's value
        // overwrites the parent's or an earlier sibling's value for the same key.
        element.getAsJsonArray("children").forEach(c -> all(c.getAsJsonObject(), shape).entrySet()
                .forEach(e -> data.add(e.getKey(), e.getValue())));
        return data;
    }

    /**
     * Searches the shared Jetty output for the first match and returns group 1, so the regex must
     * have a capturing group; the assertion fails with the full output if nothing matches.
     */
    static String printed(String regex) {
        Matcher m = Pattern.compile(regex).matcher(jetty.output);
        assertTrue(m.find(), jetty.output);
        return m.group(1);
    }

    /**
     * Looks at both flags over the whole tree, so a query_param key or a param_count key anywhere
     * in the shape or value data fails the check.
     */
    static void assertNoParams(JsonObject root) {
        for (boolean shape : new boolean[] {true, false}) {
            all(root, shape).keySet().forEach(k -> assertFalse(k.startsWith("query_param") || k.equals("param_count"), k));
        }
    }

    @Test
    void jettyRequestReportsHttpParamsHeadersCookiesSessionAndName() {
        JsonObject t = tx(jetty, "handle", "/params");
        assertEquals("GET /params", t.get("name").getAsString());
        JsonObject root = t.getAsJsonObject("root");
        assertEquals("__ENTRY__", root.get("nodeType").getAsString());
        JsonObject http = root.getAsJsonObject("context").getAsJsonObject("http");
        assertEquals("GET", http.get("method").getAsString());
        assertEquals("jetty-app", http.get("userAgent").getAsString());
        assertEquals("10.1.2.3", http.get("remoteAddress").getAsString());
        assertEquals(200, http.get("statusCode").getAsInt());
        // Value data holds the parameter values under one key per name, while the shape data below
        // holds the names joined with '&' and a count.
        JsonObject values = all(root, false);
        assertEquals("1", values.get("query_param__a").getAsString());
        assertEquals("two", values.get("query_param__b").getAsString());
        assertEquals("h1", values.get("http_header__X-Trace-Id").getAsString());
        assertEquals("t1", values.get("http_cookie__trace").getAsString());
        // The session id must equal the one the app printed after "params 200 2 1".
        assertEquals(printed("params 200 2 1 (\\S+)"), values.get("http__sessionid").getAsString());
        JsonObject shape = all(root, true);
        // Each parameter name is followed by '&': names a and b give "a&b&".
        assertEquals("a&b&", shape.get("query_param").getAsString());
        assertEquals("2", shape.get("param_count").getAsString());

        // A second request on the same run; /quiet must report the loopback address and no
        // parameter data at all.
        JsonObject quiet = tx(jetty, "handle", "/quiet").getAsJsonObject("root");
        assertEquals("127.0.0.1", quiet.getAsJsonObject("context").getAsJsonObject("http").get("remoteAddress").getAsString());
        assertNoParams(quiet);
    }

    @Test
    void calleeNamesItsCaller() {
        JsonObject caller = tx(jetty, "handle", "/call");
        JsonObject callee = tx(jetty, "handle", "/callee");
        // Caller and callee are separate transactions; the callee points back to the caller's id.
        assertEquals(caller.get("id").getAsString(), callee.get("callerTransactionId").getAsString());
        // getAsString itself throws on a missing member or a JSON null, so this line requires a
        // string value to be present.
        assertNotNull(callee.get("callerElementId").getAsString());
        // isJsonNull needs the member to be present as an explicit JSON null; an absent member
        // would make get return null and throw.
        assertTrue(caller.get("callerTransactionId").isJsonNull());
    }

    @Test
    void tomcatEngineValveReportsUrlLocationAndStatus() throws Exception {
        // A run of its own with no options, separate from the shared Jetty run.
        AgentRun tomcat = AgentRun.run(Collections.emptyList(), TomcatApp.class);
        // The app's own line shows that the request was answered with a redirect to /there.
        assertTrue(tomcat.output.contains("go 302 /there"), tomcat.output);
        JsonObject root = tomcat.root("invoke");
        assertEquals("org.apache.catalina.core.StandardEngineValve", root.get("class").getAsString());
        // URL and the Location response header are in the shape data, while the status code is in
        // the value data.
        assertTrue(AgentRun.data(root, true).get("URL").getAsString().endsWith("/go"), tomcat.output);
        assertEquals("/there", AgentRun.data(root, true).get("http_response_header__Location").getAsString());
        assertEquals("302", AgentRun.data(root, false).get("Status_Code").getAsString());
    }

    @Test
    void asyncWorkerReportsTheRequest() {
        // The async worker's run method, not the servlet handler, is the root of this transaction,
        // and it carries the request's query parameter q=7.
        JsonObject root = tx(jetty, "run", "/async").getAsJsonObject("root");
        assertEquals(JettyApp.Work.class.getName(), root.get("class").getAsString());
        assertEquals("__ENTRY__", root.get("nodeType").getAsString());
        assertEquals("7", AgentRun.data(root, false).get("query_param__q").getAsString());
        assertEquals("q&", AgentRun.data(root, true).get("query_param").getAsString());
        // The worker's session id must match the one the app printed after "async 200".
        assertEquals(printed("async 200 (\\S+)"), AgentRun.data(root, false).get("http__sessionid").getAsString());
        // started after Jetty left the dispatch: the request has no dispatcher type then
        JsonObject late = tx(jetty, "run", "/late").getAsJsonObject("root");
        // The late-started worker still reports q=8 even though the request has no dispatcher type
        // by then.
        assertEquals("8", AgentRun.data(late, false).get("query_param__q").getAsString());
        // and completed once the request is no longer dispatched: Jetty recycles it inside complete()
        assertEquals(printed("late 200 (\\S+)"), AgentRun.data(late, false).get("http__sessionid").getAsString());
    }

    @Test
    void asyncWorkThatDoesNotCompleteIsFinishedWhenItsRunReturns() {
        // The group is the literal word "dispatched"; the call only asserts that the app printed
        // this line before the transaction is looked up.
        printed("dispatch 200 (dispatched)");
        JsonObject root = tx(jetty, "run", "/dispatch").getAsJsonObject("root");
        assertEquals(JettyApp.Redispatch.class.getName(), root.get("class").getAsString());
        assertEquals("__ENTRY__", root.get("nodeType").getAsString());
    }

    @Test
    void bodyReadsAndUpgradeTagTheRequest() {
        JsonObject body = tx(jetty, "handle", "/body").getAsJsonObject("root");
        // Reading the request body marks the shape data with Inputstream set to "True".
        assertEquals("True", AgentRun.data(body, true).get("Inputstream").getAsString());
        // it read parameter a before its body
        assertNoParams(body);
        JsonObject listen = tx(jetty, "handle", "/listen").getAsJsonObject("root");
        assertEquals("True", AgentRun.data(listen, true).get("Inputstream").getAsString());
        // The Websocket mark may sit on any element below the root, so it is looked up in the
        // merged data.
        assertEquals("True", all(tx(jetty, "handle", "/upgrade").getAsJsonObject("root"), true).get("Websocket").getAsString());
    }
}
