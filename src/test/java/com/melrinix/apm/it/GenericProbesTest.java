/*
 * Runs ExtApp in a child JVM under the agent, with an extension file written into the per-test
 * temporary directory, and checks the transaction tree it reports. extensionFile writes the JSON
 * and turns its path into the -D option, entry builds one JSON entry that always has
 * shouldPushStack true, and probe adds the fields that load RecordingProbe from a jar made on the
 * spot. Each test puts its entries into one JSON array, runs the app, finds the root by method
 * name with AgentRun.root and then reads children by method name.
 */
package com.melrinix.apm.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.melrinix.apm.it.apps.ExtApp;
import com.melrinix.apm.it.apps.RecordingProbe;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Generic method probes of the extension file, custom probes and the class loading listener. */
class GenericProbesTest {

    /**
     * Kept as a string so that nested classes can be named by appending, as in APP + "$Worker".
     */
    static final String APP = "com.melrinix.apm.it.apps.ExtApp";

    @TempDir
    Path dir;

    /**
     * Files.writeString returns the path it wrote, so the option carries the file's full path; a
     * second call in the same test overwrites ext.json.
     */
    String extensionFile(String json) throws Exception {
        return "-Dmelrinix.instrumentation_extension_file=" + Files.writeString(dir.resolve("ext.json"), json);
    }

    /**
     * The text in more is pasted right after shouldPushStack, so it must be empty or start with a
     * comma; for example entry(APP, "log", ",\"parameters\":[]") gives
     * {"className":"com.melrinix.apm.it.apps.ExtApp","methodName":"log","shouldPushStack":true,"parameters":[]}.
     */
    static String entry(String className, String method, String more) {
        return "{\"className\":\"" + className + "\",\"methodName\":\"" + method + "\",\"shouldPushStack\":true" + more + "}";
    }

    @Test
    void instanceStaticVoidAndNonVoidMethodsAreReported() throws Exception {
        String none = ",\"parameters\":[]"; // an empty list constrains no parameter
        // run is the only entry point and gives the job subtype, greet is limited to one String
        // parameter, store and count report return values, and work is matched on Worker and its
        // subtypes through isSuperType.
        String json = "[" + entry(APP, "run", ",\"isEntryPoint\":true,\"signatureType\":\"job\"" + none)
                + "," + entry(APP, "greet", ",\"parameters\":[\"java.lang.String\"],\"reportParameters\":[0],\"shouldReportReturnValue\":true")
                + "," + entry(APP, "store", none + ",\"signatureType\":\"storage\",\"reportParameters\":[0],\"shouldReportReturnValue\":true")
                + "," + entry(APP, "count", none + ",\"returnType\":\"java.lang.Number\",\"shouldReportReturnValue\":true")
                + "," + entry(APP, "log", none)
                + "," + entry(APP + "$Worker", "work", ",\"isSuperType\":true") + "]";
        AgentRun run = AgentRun.run(Arrays.asList(extensionFile(json)), ExtApp.class);
        assertTrue(run.output.contains("result hello ann"), run.output);
        // root fails the test if no transaction, or more than one, has run as its root method.
        JsonObject root = run.root("run");
        assertEquals("__ENTRY__", root.get("nodeType").getAsString());
        assertEquals("job", root.get("subType").getAsString());

        List<JsonObject> greets = AgentRun.children(root, "greet");
        assertEquals(1, greets.size(), "the int overload is not matched");
        // greet has no signatureType, so it gets the node type the agent gives by default.
        assertEquals("Undefined Type", greets.get(0).get("nodeType").getAsString());
        // reportParameters [0] puts the first argument under param-0 in the values map, which is
        // data with false.
        assertEquals("ann", AgentRun.data(greets.get(0), false).get("param-0").getAsString());
        assertEquals("hello ann", AgentRun.data(greets.get(0), false).get("ReturnValue").getAsString());

        JsonObject store = AgentRun.children(root, "store").get(0);
        assertEquals("storage", store.get("nodeType").getAsString());
        assertEquals("ann", AgentRun.data(store, false).get("param-0").getAsString());
        assertFalse(AgentRun.data(store, false).has("ReturnValue"), "a void method has no return value");

        // count's return value is null, and it is reported as the text NULL.
        assertEquals("NULL", AgentRun.data(AgentRun.children(root, "count").get(0), false).get("ReturnValue").getAsString());
        assertEquals(1, AgentRun.children(root, "log").size());
        JsonObject work = AgentRun.children(root, "work").get(0);
        // The element names the class that actually ran, Special, not Worker, the class the entry
        // names.
        assertEquals(APP + "$Special", work.get("class").getAsString());
    }

    /** The entry fields that load RecordingProbe from a jar of its own. */
    String probe() throws Exception {
        Path jar = dir.resolve("probe.jar");
        // The class file's path inside a jar, for example
        // com/melrinix/apm/it/apps/RecordingProbe.class.
        String entryName = RecordingProbe.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entryName));
            // Copies the compiled class from the test classpath, so the jar holds just that one
            // entry.
            out.write(Files.readAllBytes(Paths.get(RecordingProbe.class.getResource("/" + entryName).toURI())));
        }
        return ",\"probeClass\":\"" + RecordingProbe.class.getName() + "\",\"jarFileName\":\"" + jar + "\"";
    }

    @Test
    void customProbesFromTheirJarAddTheirParameters() throws Exception {
        String probe = probe();
        String json = "[" + entry(APP, "run", ",\"isEntryPoint\":true" + probe)
                + "," + entry(APP, "log", probe + ",\"useSystemClassLoader\":true") + "]";
        JsonObject root = AgentRun.run(Arrays.asList(extensionFile(json)), ExtApp.class).root("run");
        // For the instance method run, the probe records its argument and static=false; for log it
        // records static=true.
        assertEquals("ann static=false", AgentRun.data(root, false).get("probe_start").getAsString());
        // probe_finish holds the return value and then the Method's text form.
        assertEquals("hello ann public java.lang.String " + APP + ".run(java.lang.String)",
                AgentRun.data(root, false).get("probe_finish").getAsString());
        JsonObject log = AgentRun.children(root, "log").get(0);
        assertEquals("ann static=true", AgentRun.data(log, false).get("probe_start").getAsString());
    }

    @Test
    void anEntryOverSeveralMethodsGivesEachTheMethodThatRan() throws Exception {
        String json = "[" + entry(APP, "run", ",\"isEntryPoint\":true") + "," + entry(APP + "$Worker", "work", ",\"isSuperType\":true" + probe()) + "]";
        List<JsonObject> works = AgentRun.children(AgentRun.run(Arrays.asList(extensionFile(json)), ExtApp.class).root("run"), "work");
        // The two work calls come in call order, Special first and then Worker.
        assertEquals(Arrays.asList(APP + "$Special", APP + "$Worker"), Arrays.asList(works.get(0).get("class").getAsString(), works.get(1).get("class").getAsString()));
        for (JsonObject work : works) {
            // Each element's probe_finish ends with that element's own signature, so each call
            // gets the method that actually ran.
            assertTrue(AgentRun.data(work, false).get("probe_finish").getAsString().endsWith(" " + work.get("signature").getAsString()), work.toString());
        }
    }

    @Test
    void triggerClassTurnsTheProcessProbeOnAndClassesAreLogged() throws Exception {
        List<String> options = Arrays.asList("-Dmelrinix.process_probe_trigger_classes=" + APP + "$Trigger",
                "-Dmelrinix.class_loading_log_enabled=true",
                "-Dcom.melrinix.apm.java.agent.shaded.slf4j.simpleLogger.defaultLogLevel=debug");
        String flagOn = "melrinix.enable_process_probe=true";
        // Without the trigger argument, the test expects no line that switches the process probe
        // on.
        String without = AgentRun.run(options, ExtApp.class).output;
        assertFalse(without.contains(flagOn), without);
        assertTrue(without.contains("DEBUG com.melrinix.apm.java.agent.bci.bytebuddy.ClassLoadingListener - Loading " + APP), without);
        // The same options plus the trigger argument must bring that line.
        assertTrue(AgentRun.run(options, ExtApp.class, "trigger").output.contains(flagOn));
    }
}
