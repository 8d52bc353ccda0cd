package com.melrinix.apm.it;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a main class of the tests in a child JVM with the built agent, and reads its report. */
public final class AgentRun {

    public static final String AGENT_JAR = System.getProperty("agent.jar", "target/melrinix-agent.jar");

    /** What the child JVM printed, stdout and stderr together. */
    public final String output;

    private AgentRun(String output) {
        this.output = output;
    }

    /** @param jvmArgs -D options and such, before the main class */
    public static AgentRun run(List<String> jvmArgs, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-javaagent:" + AGENT_JAR));
        command.addAll(jvmArgs);
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = process.getInputStream().readAllBytes();
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
        return new AgentRun(new String(out, StandardCharsets.UTF_8));
    }

    /** The reported transactions, in the order they finished. */
    public List<JsonObject> transactions() {
        List<JsonObject> result = new ArrayList<>();
        for (String line : output.split("\n")) {
            int at = line.indexOf(" - Transaction {");
            if (at >= 0) result.add(JsonParser.parseString(line.substring(at + " - Transaction ".length())).getAsJsonObject());
        }
        return result;
    }

    /** The root element of the only transaction whose root has that method name. */
    public JsonObject root(String method) {
        JsonObject found = null;
        for (JsonObject transaction : transactions()) {
            JsonObject root = transaction.getAsJsonObject("root");
            if (method.equals(root.get("method").getAsString())) {
                if (found != null) throw new AssertionError("two transactions of " + method + "\n" + output);
                found = root;
            }
        }
        if (found == null) throw new AssertionError("no transaction of " + method + "\n" + output);
        return found;
    }

    /** An element's context data set with that flag: true for the call's shape, false for its values. */
    public static JsonObject data(JsonObject element, boolean shape) {
        return element.getAsJsonObject("context").getAsJsonObject(shape ? "shape" : "values");
    }

    /** The element's children of that method, in call order. */
    public static List<JsonObject> children(JsonObject element, String method) {
        List<JsonObject> result = new ArrayList<>();
        element.getAsJsonArray("children").forEach(child -> {
            if (method.equals(child.getAsJsonObject().get("method").getAsString())) result.add(child.getAsJsonObject());
        });
        return result;
    }
}
