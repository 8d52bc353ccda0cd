package com.melrinix.apm.java.agent.encryption;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import javax.annotation.Nullable;

/**
 * Byte Buddy advice for Math.random that notes each call in the current transaction element
 * context, under one fixed key. init sets the static tracer and probeClass, and both advice
 * methods return at once while tracer is null. The probeState local carries state from enter to
 * exit: 1 once entry passes its checks, 300 when entry fails before that, and 2 after exit
 * completes a started probe with an active tracer. Suppression keeps any Throwable from disturbing
 * the random call.
 */
public class MathRandomAdvice {
    @Nullable
    public static ApmTracer tracer;
    @Nullable
    public static String probeClass;

    static void init(ApmTracer tracer) {
        MathRandomAdvice.probeClass = "MathRandomAdvice";
        MathRandomAdvice.tracer = tracer;
    }

    /**
     * Records the called class and method in the current transaction element context.
     * <code>probeState</code> is set to 1 once the probe has started.
     */
    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onBeforeExecute(@Advice.Origin("#t") String methodClass,
                                       @Advice.Origin("#m") String method,
                                       @Advice.Origin String fullyQualifiedMethodName,
                                       @Advice.Local(value = "probeState") int probeState) {

        if(tracer == null){
            return;
        }

        try {
            TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
            // A missing context or a generic element means no record, and probeState stays 0.
            if (ctx == null || ctx.isGenericElement())
                return;

            probeState = 1;
            ApmTracer.getLogger().debug("{} - onBeforeExecute",probeClass);

            TransactionElementContext context = tracer.getCurrentTransactionElementContext();
            if (context != null)
                context.setContextData("encryption_algorithm__mathrandom", methodClass + "_" + method, true);

        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ",probeClass, probeState, fullyQualifiedMethodName, e);
            //If instrumentation is interrupted continue with original method logic (Exception is suppressed)
            probeState = probeState != 1 ? 300 : probeState;
        }
    }

    /**
     * Marks a started probe as executed.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Local(value = "probeState") int probeState) {

        if(tracer == null){
            return;
        }

        // Exit only advances state 1. The values 0 and 300 are ignored.
        if (probeState == 1) {
            if (tracer.isActive()) {
                probeState = 2;
                ApmTracer.getLogger().debug("{} - onAfterExecute",probeClass);
            }
        }
    }
}
