/*
 * Watches type discovery during instrumentation. It logs each discovered type name when
 * class-loading logging is on. When the name is in the configured set of trigger classes, it
 * switches the process probe on in the shared configuration. The trigger set is fetched once, at
 * construction.
 */
package com.melrinix.apm.java.agent.bci.bytebuddy;

import com.melrinix.apm.java.agent.configuration.CoreConfiguration;
import com.melrinix.apm.java.agent.shaded.bytebuddy.agent.builder.AgentBuilder;
import com.melrinix.apm.java.agent.shaded.bytebuddy.utility.JavaModule;
import com.melrinix.apm.java.agent.shaded.slf4j.Logger;
import com.melrinix.apm.java.agent.shaded.slf4j.LoggerFactory;

import java.util.Collection;

public class ClassLoadingListener extends AgentBuilder.Listener.Adapter {
    private static final Logger logger = LoggerFactory.getLogger(ClassLoadingListener.class);

    private Collection<String> typesToMatch = null;
    private CoreConfiguration coreConfiguration = null;

    public ClassLoadingListener(CoreConfiguration configuration) {
        this.coreConfiguration = configuration;
        typesToMatch = configuration.getProcessProbeTriggerClasses();
    }

    @Override
    public void onDiscovery(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
        if (coreConfiguration.isClassLoadingLogEnabled())
            logger.debug("Loading {}",typeName);
        // Matching is by exact fully qualified type name. This listener only ever sets the flag to
        // true, so the first matching type turns the probe on.
        if (typesToMatch.contains(typeName))
            coreConfiguration.setEnableProcessProbe(true);
    }
}
