/*
 * Starts the agent before the application's main method. It builds the configuration from system
 * properties and creates one ApmTracer that every probe shares. It then collects the built-in
 * probes, plus four generic probes for each entry of an optional extension file. Each probe whose
 * instrumentation groups are all enabled adds one type and advice rule to a single Byte Buddy
 * AgentBuilder. Generic probes first get a method matcher that records each matched method's entry
 * in the tracer. Installing the builder last puts all rules in force at once, retransforming
 * matching classes that are already loaded and transforming later ones as they load.
 */
package com.melrinix.apm.java.agent;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.bci.bytebuddy.ClassLoadingListener;
import com.melrinix.apm.java.agent.configuration.CoreConfiguration;
import com.melrinix.apm.java.agent.configuration.GenericMethodProbeConfig;
import com.melrinix.apm.java.agent.configuration.InstrumentationExtensionConfiguration;
import com.melrinix.apm.java.agent.ext.GenericMethodProbe;
import com.melrinix.apm.java.agent.ext.GenericMethodReturnsVoidProbe;
import com.melrinix.apm.java.agent.ext.GenericStaticMethodProbe;
import com.melrinix.apm.java.agent.ext.GenericStaticMethodReturnsVoidProbe;
import com.melrinix.apm.java.agent.ext.Probe;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.shaded.bytebuddy.agent.builder.AgentBuilder;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;
import com.melrinix.apm.java.agent.shaded.stagemonitor.configuration.ConfigurationRegistry;
import com.melrinix.apm.java.agent.shaded.stagemonitor.configuration.source.SimpleSource;
import com.melrinix.apm.java.agent.shaded.stagemonitor.configuration.source.SystemPropertyConfigurationSource;
import com.melrinix.apm.java.agent.encryption.CryptoCipherGetInstanceInstrumentation;
import com.melrinix.apm.java.agent.encryption.CryptoCipherInstrumentation;
import com.melrinix.apm.java.agent.encryption.JavaUtilRandomInstrumentation;
import com.melrinix.apm.java.agent.encryption.MathRandomInstrumentation;
import com.melrinix.apm.java.agent.encryption.MessageDigestGetInstanceInstrumentation;
import com.melrinix.apm.java.agent.encryption.MessageDigestInstrumentation;
import com.melrinix.apm.java.agent.encryption.SecureRandomGetInstanceInstrumentation;
import com.melrinix.apm.java.agent.encryption.SecureRandomInstrumentation;
import com.melrinix.apm.java.agent.httpclient.ApacheHttpClient;
import com.melrinix.apm.java.agent.httpclient.JavaNetHttpClient;
import com.melrinix.apm.java.agent.httpclient.JettyHttpClient;
import com.melrinix.apm.java.agent.servlet.AsyncContextCompleteInstrumentation;
import com.melrinix.apm.java.agent.servlet.AsyncContextStartInstrumentation;
import com.melrinix.apm.java.agent.servlet.HttpServletRequestGetInputStreamInstrumentation;
import com.melrinix.apm.java.agent.servlet.HttpServletRequestGetParameters;
import com.melrinix.apm.java.agent.servlet.HttpServletRequestUpgradeInstrumentation;
import com.melrinix.apm.java.agent.servlet.JettyHandlerInstrumentation;
import com.melrinix.apm.java.agent.servlet.RunnableRunInstrumentation;
import com.melrinix.apm.java.agent.servlet.ServletInputStreamInstrumentation;
import com.melrinix.apm.java.agent.servlet.StandardEngineValveInstrumentation;
import com.melrinix.apm.java.agent.socket.NewSocket;
import com.melrinix.apm.java.agent.socket.NewSocketWithHost;
import com.melrinix.apm.java.agent.socket.NewSocketWithInetAddress;
import com.melrinix.apm.java.agent.socket.SocketConnect;
import com.melrinix.apm.java.agent.socket.SocketFactoryWithHost;
import com.melrinix.apm.java.agent.sql.CallableStatementSetArray;
import com.melrinix.apm.java.agent.sql.CallableStatementSetObject;
import com.melrinix.apm.java.agent.sql.ConnectionCreateArrayOf;
import com.melrinix.apm.java.agent.sql.ConnectionCreateOracleArrayOf;
import com.melrinix.apm.java.agent.sql.ConnectionCreateStruct;
import com.melrinix.apm.java.agent.sql.ConnectionPrepareStatement;
import com.melrinix.apm.java.agent.sql.HibernateTenant;
import com.melrinix.apm.java.agent.sql.OracleSkipEnd;
import com.melrinix.apm.java.agent.sql.OracleSkipStart;
import com.melrinix.apm.java.agent.sql.PreparedStatementExecute;
import com.melrinix.apm.java.agent.sql.PreparedStatementExecuteQuery;
import com.melrinix.apm.java.agent.sql.PreparedStatementExecuteWithResultSet;
import com.melrinix.apm.java.agent.sql.PreparedStatementInputParameters;
import com.melrinix.apm.java.agent.sql.PreparedStatementSetArray;
import com.melrinix.apm.java.agent.sql.PreparedStatementSetObject;
import com.melrinix.apm.java.agent.sql.StatementExecuteAll;
import com.melrinix.apm.java.agent.sql.StatementSetAll;
import com.melrinix.apm.java.agent.sql.StoredProcedureExecuteQuery;
import com.melrinix.apm.java.agent.sql.StoredProcedureExecuteWithResultSet;
import com.melrinix.apm.java.agent.url.URLConnectionConnect;
import com.melrinix.apm.java.agent.url.URLOpenConnection;
import com.melrinix.apm.java.agent.xml.DocumentBuilderFactoryInstrumentation;
import com.melrinix.apm.java.agent.xml.DocumentBuilderParseInstrumentation;
import com.melrinix.apm.java.agent.xml.XMLEntityManagerInstrumentation;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The agent's start (the jar's Premain-Class): reads the options, builds the tracer, and installs
 * every probe that is not disabled, with the generic probes of the extension file.
 */
public class ApmAgent {

    /**
     * agentArgs is never read: every option comes from the configuration sources built below.
     */
    public static void premain(String agentArgs, Instrumentation instrumentation) {
        // The SimpleSource registered here is the in-memory source that
        // CoreConfiguration.setEnableProcessProbe writes to by name. The system property source
        // supplies the -D values.
        CoreConfiguration configuration = ConfigurationRegistry.builder()
                .addOptionProvider(new CoreConfiguration())
                .addConfigSource(new SimpleSource())
                .addConfigSource(new SystemPropertyConfigurationSource())
                .build()
                .getConfig(CoreConfiguration.class);
        // There is one tracer for all probes, so the per-thread transactions and the generic
        // method entries it stores are seen by every probe alike.
        ApmTracer tracer = new ApmTracer(configuration);
        // The probes are copied into an ArrayList because the list Arrays.asList returns is
        // fixed-size, and the addAll for the extension's generic probes would otherwise throw
        // UnsupportedOperationException.
        List<ApmInstrumentation> probes = new ArrayList<>(Arrays.asList(
                new CryptoCipherGetInstanceInstrumentation(tracer),
                new CryptoCipherInstrumentation(tracer),
                new JavaUtilRandomInstrumentation(tracer),
                new MathRandomInstrumentation(tracer),
                new MessageDigestGetInstanceInstrumentation(tracer),
                new MessageDigestInstrumentation(tracer),
                new SecureRandomGetInstanceInstrumentation(tracer),
                new SecureRandomInstrumentation(tracer),
                new ApacheHttpClient(tracer),
                new JavaNetHttpClient(tracer),
                new JettyHttpClient(tracer),
                new AsyncContextCompleteInstrumentation(tracer),
                new AsyncContextStartInstrumentation(tracer),
                new HttpServletRequestGetInputStreamInstrumentation(tracer),
                new HttpServletRequestGetParameters(tracer),
                new HttpServletRequestUpgradeInstrumentation(tracer),
                new JettyHandlerInstrumentation(tracer),
                new RunnableRunInstrumentation(tracer),
                new ServletInputStreamInstrumentation(tracer),
                new StandardEngineValveInstrumentation(tracer),
                new NewSocket(tracer),
                new NewSocketWithHost(tracer),
                new NewSocketWithInetAddress(tracer),
                new SocketConnect(tracer),
                new SocketFactoryWithHost(tracer),
                new CallableStatementSetArray(tracer),
                new CallableStatementSetObject(tracer),
                new ConnectionCreateArrayOf(tracer),
                new ConnectionCreateOracleArrayOf(tracer),
                new ConnectionCreateStruct(tracer),
                new ConnectionPrepareStatement(tracer),
                new HibernateTenant(tracer),
                new OracleSkipEnd(tracer),
                new OracleSkipStart(tracer),
                new PreparedStatementExecute(tracer),
                new PreparedStatementExecuteQuery(tracer),
                new PreparedStatementExecuteWithResultSet(tracer),
                new PreparedStatementInputParameters(tracer),
                new PreparedStatementSetArray(tracer),
                new PreparedStatementSetObject(tracer),
                new StatementExecuteAll(tracer),
                new StatementSetAll(tracer),
                new StoredProcedureExecuteQuery(tracer),
                new StoredProcedureExecuteWithResultSet(tracer),
                new URLConnectionConnect(tracer),
                new URLOpenConnection(tracer),
                new DocumentBuilderFactoryInstrumentation(tracer),
                new DocumentBuilderParseInstrumentation(tracer),
                new XMLEntityManagerInstrumentation(tracer)));
        String extensionFile = configuration.getInstrumentationExtensionFile();
        // The value is null when melrinix.instrumentation_extension_file is unset, since that
        // option has no default; then only the built-in probes are installed.
        if (extensionFile != null) {
            // This adds four probes per entry: a file with 2 entries adds 8, and an unreadable or
            // empty file adds none.
            probes.addAll(genericProbes(tracer, extensionFile));
        }

        // Disabling class format changes keeps retransformed classes' fields and methods as they
        // are, which retransforming already loaded classes requires, so advice can only be inlined
        // into existing method bodies.
        AgentBuilder agentBuilder = new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(new ClassLoadingListener(configuration))
                // a fixed prefix: the default random suffix would call java.util.Random in each
                // transformation, which the Random probe would record as the application's
                .enableNativeMethodPrefix("melrinix$")
                // JDK classes are probed too, and their advice calls this agent's classes
                .assureReadEdgeTo(instrumentation, ApmTracer.class)
                .ignore(ElementMatchers.nameStartsWith("com.melrinix.apm.java.agent."));
        for (ApmInstrumentation probe : probes) {
            // A probe is skipped when it shares any group name with
            // melrinix.disabled_instrumentations. For example, groups ["sql", "jdbc"] against a
            // disabled list ["jdbc"] are not disjoint, so that probe is left out. With the default
            // empty list nothing is skipped, and the generic probes are checked the same way.
            if (!Collections.disjoint(probe.getInstrumentationGroupNames(), configuration.getDisabledInstrumentations())) {
                ApmTracer.getLogger().debug("Disabled {}", probe.getClass().getName());
                continue;
            }
            ElementMatcher<? super MethodDescription> methodMatcher = probe.getMethodMatcher();
            // Only generic probes are wrapped, so that each method they match has its entry
            // registered in the tracer under its signature, where startTrace and getMethodConfig
            // later find it.
            if (probe.isExtension()) {
                methodMatcher = tracing(tracer, probe.getExtensionConfig(), methodMatcher);
            }
            // Each pass adds one rule and keeps the builder it returns. The advice class is given
            // by name, and the agent's own class loader is included so that name can still be
            // resolved when the advised class belongs to another loader.
            agentBuilder = agentBuilder.type(probe.getTypeMatcher())
                    .transform(new AgentBuilder.Transformer.ForAdvice()
                            .include(ApmAgent.class.getClassLoader())
                            .advice(methodMatcher, probe.getAdviceClass().getName()));
        }
        // Only here do the collected rules take effect; a rule added to the builder after this
        // call would not be installed.
        agentBuilder.installOn(instrumentation);
    }

    /** The four generic probes of each entry of the extension file; none when it can't be read. */
    private static List<ApmInstrumentation> genericProbes(ApmTracer tracer, String extensionFile) {
        List<ApmInstrumentation> probes = new ArrayList<>();
        GenericMethodProbeConfig[] entries;
        try {
            // The whole file is read and decoded as UTF-8, and a relative path resolves against
            // the working directory. A missing file, an I/O error or a parse failure all fall into
            // the catch below.
            entries = InstrumentationExtensionConfiguration.parse(new String(Files.readAllBytes(Paths.get(extensionFile)), "UTF-8")).getConfig();
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Failed to read instrumentation extension file {}", extensionFile, e);
            // Returning the empty list lets the agent still start with its built-in probes.
            return probes;
        }
        // A file that parses to no array yields no entries and so no generic probes.
        if (entries == null) return probes;
        for (GenericMethodProbeConfig entry : entries) {
            // A failed load is only logged, so the entry still gets its four probes, just without
            // a probe instance.
            loadProbe(entry);
            // Four fresh probe objects are made per entry, because each one holds the entry it was
            // given.
            for (ApmInstrumentation probe : new ApmInstrumentation[] {new GenericMethodProbe(tracer),
                    new GenericMethodReturnsVoidProbe(tracer), new GenericStaticMethodProbe(tracer),
                    new GenericStaticMethodReturnsVoidProbe(tracer)}) {
                // All four probes hold the same entry object; the per-method copies are made
                // later, inside tracing, as methods match.
                probe.setExtensionConfig(entry);
                probes.add(probe);
            }
        }
        return probes;
    }

    /** Sets the entry's Probe instance, loaded from its jarFileName. */
    private static void loadProbe(GenericMethodProbeConfig entry) {
        // An entry with a null or empty probe class name keeps no probe instance, and nothing is
        // logged.
        if (entry.getProbeClass() == null || entry.getProbeClass().length() == 0) return;
        try {
            // isUseSystemClassLoader picks the parent that the probe class's own dependencies
            // resolve through: the system loader, or the loader that loaded the agent.
            ClassLoader parent = entry.isUseSystemClassLoader() ? ClassLoader.getSystemClassLoader() : ApmAgent.class.getClassLoader();
            // A new loader is made for each entry, over only that entry's jar, so two entries
            // naming the same jar load separate copies of its classes.
            ClassLoader loader = new URLClassLoader(new URL[] {new File(entry.getJarFileName()).toURI().toURL()}, parent);
            // The class needs a public no-argument constructor and must be a Probe; otherwise the
            // reflection error or ClassCastException is caught and logged below.
            entry.setProbeInstance((Probe) loader.loadClass(entry.getProbeClass()).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Failed to load probe {} from {}", entry.getProbeClass(), entry.getJarFileName(), e);
        }
    }

    /** The entry's method matcher, handing each method it matches to the tracer with a copy of the entry of its own. */
    private static ElementMatcher<MethodDescription> tracing(ApmTracer tracer, GenericMethodProbeConfig entry,
            ElementMatcher<? super MethodDescription> methodMatcher) {
        // Registration is a side effect of matching. Each time the wrapped matcher accepts a
        // method, a fresh copy of the entry replaces whatever the tracer held for that signature;
        // a rejected method registers nothing.
        return method -> {
            if (!methodMatcher.matches(method)) return false;
            // The entry is copied because it is shared by its four probes and by every method they
            // match, while each copy carries a single traced method.
            GenericMethodProbeConfig traced = entry.copy();
            traced.setTracedMethod(method);
            // The key is method.toString(), so advice must pass that same string as the signature
            // to startTrace or getMethodConfig, or the lookup finds no entry.
            tracer.putMethodConfig(method.toString(), traced);
            return true;
        };
    }
}
