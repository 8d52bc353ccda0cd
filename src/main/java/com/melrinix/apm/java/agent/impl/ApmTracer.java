package com.melrinix.apm.java.agent.impl;

import com.melrinix.apm.java.agent.configuration.CoreConfiguration;
import com.melrinix.apm.java.agent.configuration.GenericMethodProbeConfig;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.impl.transaction.TransactionElement;
import com.melrinix.apm.java.agent.shaded.google.gson.Gson;
import com.melrinix.apm.java.agent.shaded.google.gson.GsonBuilder;
import com.melrinix.apm.java.agent.shaded.slf4j.Logger;
import com.melrinix.apm.java.agent.shaded.slf4j.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracer that every probe calls. A transaction belongs to the thread that started it: its
 * first startTrace opens the root element, and the finishTrace that closes the root reports it.
 */
public class ApmTracer {

    /** Name of the header that carries the configured custom header value on outgoing calls. */
    public static final String MELRINIX_TRANSACTION_HEADER_DECORATION = "melrinix-apm-decoration";

    private static final Logger logger = LoggerFactory.getLogger(ApmTracer.class);

    private static final Gson gson = new GsonBuilder().serializeNulls().create();

    private final CoreConfiguration configuration;

    private final ThreadLocal<TransactionContext> transaction = new ThreadLocal<>();

    private final ThreadLocal<Boolean> dbTracingEnabled = ThreadLocal.withInitial(() -> Boolean.TRUE);

    /** Generic probe entries by the signature of the method they matched. */
    private final Map<String, GenericMethodProbeConfig> methodConfigs = new ConcurrentHashMap<>();

    /** AsyncContexts by the identity hash of the runnable handed to their start. */
    private final Map<String, Object> asyncContexts = new ConcurrentHashMap<>();

    public ApmTracer(CoreConfiguration configuration) {
        this.configuration = configuration;
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Opens an element under the thread's innermost open one, or starts a transaction with it as
     * root.
     * @param name names the transaction, when not null
     */
    public void startTrace(String className, String methodName, String signature, String nodeType, String subType, String name) {
        TransactionContext context = transaction.get();
        boolean root = context == null;
        if (root) context = new TransactionContext();
        GenericMethodProbeConfig config = methodConfigs.get(signature);
        context.openElement(className, methodName, signature, nodeType, subType, config != null && !config.isEntryPoint());
        if (name != null) context.setName(name);
        // set once the root is open, so that probes run by the agent's own work before it see no transaction
        if (root) transaction.set(context);
    }

    /**
     * Closes the thread's innermost open element of that signature with the error its call threw,
     * with any element left open inside it (see TransactionContext.closeElement); closing the root
     * reports the transaction.
     * @param name names the transaction, when not null
     */
    public void finishTrace(String signature, Throwable t, String name) {
        TransactionContext context = transaction.get();
        if (context == null) return;
        if (name != null) context.setName(name);
        if (context.closeElement(signature, t)) {
            transaction.remove();
            logger.info("Transaction {}", gson.toJson(context));
        }
    }

    /** Drops the thread's transaction unreported. */
    public void abortTransaction(String reason, Throwable t) {
        transaction.remove();
        logger.warn("Transaction aborted: {}", reason, t);
    }

    public boolean isActive() {
        return transaction.get() != null;
    }

    public TransactionElementContext getCurrentTransactionElementContext() {
        TransactionContext context = transaction.get();
        TransactionElement element = context == null ? null : context.getCurrentElement();
        return element == null ? null : element.getContext();
    }

    public TransactionContext getTransactionContext() {
        return transaction.get();
    }

    public TransactionContext getCurrentTransactionContext() {
        return transaction.get();
    }

    public TransactionElement getRootTransactionElement() {
        TransactionContext context = transaction.get();
        return context == null ? null : context.getRootElement();
    }

    /** Whether the thread's transaction already holds an __ENTRY__ element. */
    public boolean hasEntryMarked() {
        TransactionContext context = transaction.get();
        return context != null && context.hasEntry();
    }

    public GenericMethodProbeConfig getMethodConfig(String signature) {
        return methodConfigs.get(signature);
    }

    /** Makes config what getMethodConfig gives for the method of that signature. */
    public void putMethodConfig(String signature, GenericMethodProbeConfig config) {
        methodConfigs.put(signature, config);
    }

    public boolean isDbTracingEnabled() {
        return dbTracingEnabled.get();
    }

    /** Pauses or resumes DB tracing for the calling thread. */
    public void setDbTracingEnabled(boolean enabled) {
        dbTracingEnabled.set(enabled);
    }

    public boolean isSocketTracingEnabled() {
        return configuration.isSocketTracingEnabled();
    }

    public String[] getRequestHeaderNames() {
        return configuration.getRequestHeaderNames().toArray(new String[0]);
    }

    public String[] getRequestCookieNames() {
        return configuration.getRequestCookieNames().toArray(new String[0]);
    }

    public String getCustomHeader() {
        return configuration.getCustomHeader();
    }

    public void addToAsyncContextMap(String runnableId, Object asyncContext) {
        asyncContexts.put(runnableId, asyncContext);
    }

    public Object getAsyncContext(String runnableId) {
        return asyncContexts.get(runnableId);
    }

    /** Removes every entry of that AsyncContext. @return it, or null when it had none */
    public Object removeAsyncContext(Object asyncContext) {
        return asyncContexts.values().removeIf(value -> value == asyncContext) ? asyncContext : null;
    }
}
