/*
 * Byte Buddy advice for SecureRandom instance methods that records the algorithm of the generator
 * in use into the current transaction element context. Unlike the getInstance advice, it reads the
 * algorithm from the receiver rather than from an argument, so it covers generators that already
 * exist. Enter and exit share the probeState local: enter sets it to 1 once it tries to record,
 * and exit logs only in that state. init must supply the tracer first.
 */
package com.melrinix.apm.java.agent.encryption;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import java.security.SecureRandom;

import javax.annotation.Nullable;

public class SecureRandomAdvice {
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static String probeClass;

    static void init(ApmTracer tracer) {
        SecureRandomAdvice.probeClass = "SecureRandomAdvice";
        SecureRandomAdvice.tracer = tracer;
    }

    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onBeforeExecute(@Advice.Origin String fullyQualifiedMethodName,
                                       @Advice.Local("probeState") int probeState,
                                       @Advice.This SecureRandom thiz) {
        if (tracer != null) {
            try {
                // With no active element, or a generic one, nothing is recorded and probeState
                // stays 0.
                final TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
                if (ctx == null || ctx.isGenericElement()) {
                    return;
                }
                ApmTracer.getLogger().debug("{} - onBeforeExecute", probeClass);
                probeState = 1;

                // getAlgorithm is called again below for the stored value; both calls read the
                // same receiver.
                ApmTracer.getLogger().debug("encryption_algorithm from 'this' object - {}", thiz.getAlgorithm());
                final TransactionElementContext context = tracer.getCurrentTransactionElementContext();
                if (context != null) {
                    context.setContextData("encryption_algorithm__securerandom", thiz.getAlgorithm(), true);
                }
            } catch (Exception e) {
                ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                // A failure before the mark turns 0 into 300. A failure after it keeps 1, so the
                // exit hook still logs.
                if(probeState != 1) {
                    probeState = 300;
                }
            }
        }
    }

    /**
     * Runs on both normal and exceptional exit. Since both hooks use suppress, an error inside
     * either is swallowed and never reaches the caller of the advised method.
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
