/*
 * Declares the agent's options as stagemonitor ConfigurationOptions, each under its melrinix.*
 * key, and exposes their current values through getters. ApmAgent reads the extension file and the
 * disabled groups when it installs probes. ApmTracer reads the socket flag, the header and cookie
 * names and the custom header. Options built with a default never give null, while the extension
 * file and custom header have no default and are null when unset. Only the process probe flag is
 * dynamic and has a setter, so it alone is changed after startup.
 */
package com.melrinix.apm.java.agent.configuration;

import com.melrinix.apm.java.agent.shaded.stagemonitor.configuration.ConfigurationOption;
import com.melrinix.apm.java.agent.shaded.stagemonitor.configuration.ConfigurationOptionProvider;
import com.melrinix.apm.java.agent.shaded.stagemonitor.configuration.source.SimpleSource;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

/**
 * The agent's options, read from the -Dmelrinix.&lt;option&gt; system properties. The process
 * probe flag is changed in memory, so the configuration needs a SimpleSource before them.
 */
public class CoreConfiguration extends ConfigurationOptionProvider {

    /**
     * Without a default this is null when unset, which premain takes to mean no extension file.
     */
    private final ConfigurationOption<String> instrumentationExtensionFile = ConfigurationOption.stringOption()
            .key("melrinix.instrumentation_extension_file")
            .description("Path of a JSON array of generic method probe entries")
            .build();

    /**
     * The list holds group names, and the default empty list disables no probe.
     */
    private final ConfigurationOption<Collection<String>> disabledInstrumentations = ConfigurationOption.stringsOption()
            .key("melrinix.disabled_instrumentations")
            .description("Instrumentation group names; a probe with any of them is not installed")
            .buildWithDefault(Collections.<String>emptyList());

    /**
     * ApmTracer copies this list into a new array on each getRequestHeaderNames call.
     */
    private final ConfigurationOption<Collection<String>> requestHeaderNames = ConfigurationOption.stringsOption()
            .key("melrinix.request_header_names")
            .description("Request headers copied as http_header__<name>")
            .buildWithDefault(Collections.<String>emptyList());

    private final ConfigurationOption<Collection<String>> requestCookieNames = ConfigurationOption.stringsOption()
            .key("melrinix.request_cookie_names")
            .description("Cookies copied as http_cookie__<name>")
            .buildWithDefault(Collections.<String>emptyList());

    /**
     * The value is null when unset, since no default is given.
     */
    private final ConfigurationOption<String> customHeader = ConfigurationOption.stringOption()
            .key("melrinix.custom_header")
            .description("Value of the transaction decoration header sent on outgoing calls")
            .build();

    /**
     * This is off by default, so sockets outside a transaction are not traced unless it is set.
     */
    private final ConfigurationOption<Boolean> socketTracingEnabled = ConfigurationOption.booleanOption()
            .key("melrinix.socket_tracing_enabled")
            .description("Whether sockets opened outside a transaction are traced")
            .buildWithDefault(false);

    private final ConfigurationOption<Collection<String>> processProbeTriggerClasses = ConfigurationOption.stringsOption()
            .key("melrinix.process_probe_trigger_classes")
            .description("Class names whose loading turns the process probe on")
            .buildWithDefault(Collections.<String>emptyList());

    private final ConfigurationOption<Boolean> classLoadingLogEnabled = ConfigurationOption.booleanOption()
            .key("melrinix.class_loading_log_enabled")
            .description("Whether every discovered class is logged at debug level")
            .buildWithDefault(false);

    /**
     * It is marked dynamic because it is the one option setEnableProcessProbe changes while the
     * agent runs; it starts false.
     */
    private final ConfigurationOption<Boolean> enableProcessProbe = ConfigurationOption.booleanOption()
            .key("melrinix.enable_process_probe")
            .description("The process probe flag")
            .dynamic(true)
            .buildWithDefault(false);

    public String getInstrumentationExtensionFile() {
        return instrumentationExtensionFile.get();
    }

    public Collection<String> getDisabledInstrumentations() {
        return disabledInstrumentations.get();
    }

    public Collection<String> getRequestHeaderNames() {
        return requestHeaderNames.get();
    }

    public Collection<String> getRequestCookieNames() {
        return requestCookieNames.get();
    }

    public String getCustomHeader() {
        return customHeader.get();
    }

    public boolean isSocketTracingEnabled() {
        // Unboxing is safe here because the option's default is never null.
        return socketTracingEnabled.get();
    }

    public Collection<String> getProcessProbeTriggerClasses() {
        return processProbeTriggerClasses.get();
    }

    public boolean isClassLoadingLogEnabled() {
        return classLoadingLogEnabled.get();
    }

    public boolean isProcessProbeEnabled() {
        return enableProcessProbe.get();
    }

    public void setEnableProcessProbe(boolean enabled) {
        try {
            // The value is written under SimpleSource.NAME, the in-memory source premain
            // registers, and isProcessProbeEnabled then reports it.
            enableProcessProbe.update(enabled, SimpleSource.NAME);
        } catch (IOException e) {
            // The checked IOException from update is rethrown unchecked, so callers need no
            // handler.
            throw new IllegalStateException(e);
        }
    }
}
