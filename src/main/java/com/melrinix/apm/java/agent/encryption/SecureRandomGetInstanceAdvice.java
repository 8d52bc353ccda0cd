/*
 * Byte Buddy advice around SecureRandom getInstance calls that stores the requested algorithm
 * name, taken from the first argument, in the current transaction element context. The probeState
 * local is shared between the hooks: enter sets it to 1 when it tries to record, and exit logs
 * only when it finds 1. Both hooks do nothing until init has stored a tracer.
 */
package com.melrinix.apm.java.agent.encryption;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import javax.annotation.Nullable;

public class SecureRandomGetInstanceAdvice {
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static String probeClass;

    static void init(ApmTracer tracer) {
        SecureRandomGetInstanceAdvice.probeClass = "SecureRandomGetInstanceAdvice";
        SecureRandomGetInstanceAdvice.tracer = tracer;
    }

    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onBeforeExecute(@Advice.Origin String fullyQualifiedMethodName,
                                              @Advice.Local("probeState") int probeState,
                                              @Advice.Argument(0) String algorithm) {
        if (tracer != null) {
            try {
                final TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
                // With no active element, or a generic one, the method returns early with
                // probeState at 0, and exit logs nothing.
                if (ctx == null || ctx.isGenericElement()) {
                    return;
                }
                ApmTracer.getLogger().debug("{} - onBeforeExecute", probeClass);
                probeState = 1;
                ApmTracer.getLogger().debug("encryption_algorithm - {}", algorithm);
                final TransactionElementContext context = tracer.getCurrentTransactionElementContext();
                if (context != null) {
                    // This key is the same one SecureRandomAdvice writes, so the algorithm from
                    // getInstance and from later next calls is stored under one key.
                    context.setContextData("encryption_algorithm__securerandom", algorithm, true);
                }
            } catch (Exception e) {
                ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                // Example: if the context lookup throws first, the state goes from 0 to 300; if
                // setContextData throws, the state stays 1.
                if(probeState != 1) {
                    probeState = 300;
                }
            }
        }
    }
    /**
     * onThrowable means this also runs when getInstance throws.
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
