/*
 * Byte Buddy advice wrapped around getInstance calls on MessageDigest types that writes the
 * requested algorithm name into the current transaction element context. The enter hook records
 * the algorithm and sets the shared local probeState to 1. The exit hook logs only when it finds
 * that state. init must run first, because both hooks do nothing while tracer is null.
 */
package com.melrinix.apm.java.agent.encryption;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import javax.annotation.Nullable;

public class MessageDigestGetInstanceAdvice {
    /**
     * Read statically by the inlined hooks; it stays null until init runs, and while it is null
     * both hooks are no-ops.
     */
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static String probeClass;

    static void init(ApmTracer tracer) {
        MessageDigestGetInstanceAdvice.probeClass = "MessageDigestGetInstanceAdvice";
        MessageDigestGetInstanceAdvice.tracer = tracer;
    }

    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onBeforeExecute(@Advice.Origin String fullyQualifiedMethodName,
                                              @Advice.Local("probeState") int probeState,
                                              @Advice.Argument(0) String algorithm) {
        if (tracer != null) {
            try {
                final TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
                // With no active element, or a generic one, nothing is recorded and probeState
                // keeps its default 0, so the exit hook logs nothing.
                if (ctx == null || ctx.isGenericElement()) {
                    return;
                }
                ApmTracer.getLogger().debug("{} - onBeforeExecute", probeClass);
                probeState = 1;
                ApmTracer.getLogger().debug("encryption_algorithm - {}", algorithm);
                final TransactionElementContext context = tracer.getCurrentTransactionElementContext();
                if (context != null) {
                    context.setContextData("encryption_algorithm__message_digest", algorithm, true);
                }
            } catch (Exception e) {
                ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                // Example: if the context lookup throws, probeState is still 0 and becomes 300. If
                // setContextData throws after the mark, the state stays 1 and the exit hook still
                // logs.
                if(probeState != 1) {
                    probeState = 300;
                }
            }
        }
    }

    /**
     * onThrowable makes this run even when getInstance throws. It sees the probeState written on
     * entry and logs only for a recorded call while the tracer is active.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Local("probeState") int probeState) {
        if (tracer != null) {
            if(probeState == 1 && tracer.isActive()) {
                probeState = 2;
                ApmTracer.getLogger().debug("{} - onAfterExecute", probeClass);
            }
        }
    }
}
