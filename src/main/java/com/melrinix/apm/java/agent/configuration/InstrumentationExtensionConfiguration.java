/*
 * Turns a JSON array of method probe entries into a configuration source that carries the parsed
 * entries. Every key lookup answers with an empty string, so this source adds no ordinary
 * key-value settings. The entries are reached only through getConfig.
 */
package com.melrinix.apm.java.agent.configuration;

import com.melrinix.apm.java.agent.shaded.google.gson.GsonBuilder;
import com.melrinix.apm.java.agent.shaded.stagemonitor.configuration.source.AbstractConfigurationSource;

public class InstrumentationExtensionConfiguration extends AbstractConfigurationSource {

    private final GenericMethodProbeConfig[] config;

    private InstrumentationExtensionConfiguration(GenericMethodProbeConfig[] config) {
        this.config = config;
    }

    public static InstrumentationExtensionConfiguration parse(String jsonConfig) {
        GenericMethodProbeConfig[] configArray = null;

        try {
            // When the JSON cannot be parsed, the message is printed and configArray stays null,
            // so getConfig then returns null. Gson likewise yields null for null input.
            configArray = new GsonBuilder().create().fromJson(jsonConfig, GenericMethodProbeConfig[].class);
        }catch (Exception e){
            System.out.println("Failed to load instrumentation extension configuration :" + e.getMessage());
        }
        return new InstrumentationExtensionConfiguration(configArray);
    }

    @Override
    public String getValue(String key) {
        return "";
    }

    @Override
    public String getName() {
        return "Instrumentation extension";
    }

    public GenericMethodProbeConfig[] getConfig() {
        return config;
    }
}
