/*
 * Runs CryptoApp or XmlApp in a child JVM with an extension file that is built from pairs of a
 * method name and an entry point flag, and checks what the JDK probes record in the current
 * element. Algorithm names and XML flags go to the shape map, and the attribute names and values
 * go to the values map. assertRecordsNothing checks that a traced element which is not an entry
 * point has empty maps and no children. Other checks read fixed lines of the app's output and
 * count the transactions.
 */
package com.melrinix.apm.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.melrinix.apm.it.apps.CryptoApp;
import com.melrinix.apm.it.apps.XmlApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.xml.XMLConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crypto, hashing, randomness and XML probes of JDK classes record into the current element. */
class JdkProbesTest {

    @TempDir
    Path dir;

    /** Entry points of app, each {method, isEntryPoint}; the rest are generic elements. */
    AgentRun run(Class<?> app, Object... entries) throws Exception {
        // entries alternates a method name and its isEntryPoint flag, so its length must be even;
        // run(CryptoApp.class, "open", true, "nested", false) writes two entries, the second with
        // isEntryPoint false.
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < entries.length; i += 2) {
            // The flag is appended through its text form, so a Boolean true becomes the JSON
            // literal true.
            json.append(i == 0 ? "" : ",").append("{\"className\":\"").append(app.getName()).append("\",\"methodName\":\"")
                    .append(entries[i]).append("\",\"shouldPushStack\":true,\"isEntryPoint\":").append(entries[i + 1]).append('}');
        }
        Path file = Files.writeString(dir.resolve("ext.json"), json.append(']').toString());
        return AgentRun.run(Collections.singletonList("-Dmelrinix.instrumentation_extension_file=" + file), app);
    }

    /**
     * Both context maps and the children must be empty.
     */
    static void assertRecordsNothing(JsonObject element) {
        assertEquals(0, AgentRun.data(element, true).size(), element.toString());
        assertEquals(0, AgentRun.data(element, false).size(), element.toString());
        assertEquals(0, element.getAsJsonArray("children").size(), element.toString());
    }

    @Test
    void cryptoHashingAndRandomnessRecordTheirAlgorithm() throws Exception {
        AgentRun run = run(CryptoApp.class, "open", true, "use", true, "nested", false);
        // Random with seed 42 always yields the same first int, so the test can compute the value
        // the app prints.
        String results = "secret ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad " + new Random(42).nextInt() + " true";
        // The trailing newline makes each expected text end its line; the app must print the same
        // results outside a transaction and inside use.
        assertTrue(run.output.contains("outside " + results + "\n") && run.output.contains("use " + results + "\n"), run.output);
        // Two transactions, from open and use; the outside run adds none.
        assertEquals(2, run.transactions().size(), run.output);

        JsonObject open = run.root("open");
        JsonObject got = AgentRun.data(open, true);
        assertEquals("AES/CBC/PKCS5Padding", got.get("encryption_algorithm__crypto_cipher").getAsString());
        assertEquals("SHA-256", got.get("encryption_algorithm__message_digest").getAsString());
        assertEquals("SHA1PRNG", got.get("encryption_algorithm__securerandom").getAsString());
        // nested is traced but not an entry point, and under open it must record nothing and have
        // no children.
        assertRecordsNothing(AgentRun.children(open, "nested").get(0));

        JsonObject used = AgentRun.data(run.root("use"), true);
        assertEquals("AES/CBC/PKCS5Padding", used.get("encryption_algorithm__crypto_cipher").getAsString());
        assertEquals("SHA-256", used.get("encryption_algorithm__message_digest").getAsString());
        assertEquals("SHA1PRNG", used.get("encryption_algorithm__securerandom").getAsString());
        // In use, java.util.Random and Math.random are recorded too, each with a fixed value under
        // its own key.
        assertEquals("java.util.Random_nextInt", used.get("encryption_algorithm__java.util.Random_nextInt").getAsString());
        assertEquals("java.lang.Math_random", used.get("encryption_algorithm__mathrandom").getAsString());
    }

    @Test
    void theAgentsOwnWorkRecordsNothing() throws Exception {
        JsonObject load = run(CryptoApp.class, "load", true).root("load");
        // load's shape map must stay empty.
        assertEquals(0, AgentRun.data(load, true).size(), load.toString());
    }

    @Test
    void xmlParsingRecordsAttributesEntitiesPropertiesAndTheFailure() throws Exception {
        AgentRun run = run(XmlApp.class, "handle", true, "nested", false);
        // The first parse succeeds and the second is denied, as the app's output lines show.
        assertTrue(run.output.contains("outside from file\n") && run.output.contains("handle from file / denied\n"), run.output);
        assertEquals(1, run.transactions().size(), run.output);
        JsonObject root = run.root("handle");
        List<String> methods = new ArrayList<>();
        root.getAsJsonArray("children").forEach(child -> methods.add(child.getAsJsonObject().get("method").getAsString()));
        // The exact order of handle's direct children, both parse calls included.
        assertEquals(List.of("nested", "setAttribute", "parse", "setAttribute", "parse"), methods);
        assertRecordsNothing(AgentRun.children(root, "nested").get(0));

        JsonObject attribute = AgentRun.data(AgentRun.children(root, "setAttribute").get(0), false);
        // The recorded attribute name is the JDK constant for external schema access, and its
        // value is file.
        assertEquals(XMLConstants.ACCESS_EXTERNAL_SCHEMA, attribute.get("xml__attribute_name").getAsString());
        assertEquals("file", attribute.get("xml__attribute_value").getAsString());

        JsonObject parsed = AgentRun.children(root, "parse").get(0);
        assertEquals("true", AgentRun.data(parsed, true).get("xml__document_parsed").getAsString());
        // A parse that succeeds records only the shape flag, and nothing in values.
        assertEquals(0, AgentRun.data(parsed, false).size(), parsed.toString());
        List<JsonObject> entities = AgentRun.children(parsed, "setupCurrentEntity");
        assertEquals(2, entities.size(), parsed.toString()); // the document and the file entity
        for (JsonObject entity : entities) {
            assertEquals("true", AgentRun.data(entity, true).get("xml__external_entity").getAsString());
        }

        // The second parse fails, and its element holds the SAXParseException that was thrown.
        JsonObject failed = AgentRun.children(root, "parse").get(1);
        JsonObject error = failed.getAsJsonObject("error");
        assertEquals("org.xml.sax.SAXParseException", error.get("class").getAsString());
        assertTrue(error.get("message").getAsString().contains("accessExternalDTD"), error.toString());
        // The same message is also put under xml__XXEException in the shape map.
        assertEquals(error.get("message"), AgentRun.data(failed, true).get("xml__XXEException"));
        JsonObject env = AgentRun.data(failed, false);
        // The parser's attributes are numbered from 1, and the external DTD one is reported with
        // an empty value.
        assertEquals("javax.xml.accessExternalSchema", env.get("xml__env_attribute_name_1").getAsString());
        assertEquals("file", env.get("xml__env_attribute_value_1").getAsString());
        assertEquals("javax.xml.accessExternalDTD", env.get("xml__env_attribute_name_2").getAsString());
        assertEquals("", env.get("xml__env_attribute_value_2").getAsString());
    }
}
