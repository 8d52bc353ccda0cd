/*
 * Byte Buddy advice for MessageDigest methods that stores the digest's algorithm name in the
 * current transaction element context. init supplies the static tracer and probeClass, and while
 * tracer is null the advice does nothing. The probeState local ties enter to exit: 1 after entry
 * passes its checks, 300 if entry fails before reaching 1, and 2 once exit sees a started probe
 * while the tracer is active. Suppressed Throwables never reach the digest call.
 */
package com.melrinix.apm.java.agent.encryption;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import java.security.MessageDigest;

import javax.annotation.Nullable;

public class MessageDigestAdvice {
    @Nullable
    public static ApmTracer tracer;
    @Nullable
    public static String probeClass;

    static void init(ApmTracer tracer) {
        probeClass = "MessageDigestAdvice";
        MessageDigestAdvice.tracer = tracer;
    }

    /**
     * Records the algorithm of the message digest in the current transaction element context.
     * <code>probeState</code> is set to 1 once the probe has started.
     */
    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onBeforeExecute( @Advice.Origin String method,
                                        @Advice.Local(value = "probeState") int probeState,
                                        @Advice.This MessageDigest thiz) {

        if(tracer == null){
            return;
        }

        try {
            TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();
            // No context, or a generic element, leaves nothing to record, and probeState stays 0.
            if (ctx == null || ctx.isGenericElement())
                return;

            ApmTracer.getLogger().debug("{} - onBeforeExecute",probeClass);
            probeState = 1;

            // The algorithm comes from the MessageDigest receiving the call, not from an argument.
            // This lets the advice serve any matched instance method.
            ApmTracer.getLogger().debug("encryption_algorithm from 'this' object - {}",thiz.getAlgorithm());

            TransactionElementContext context = tracer.getCurrentTransactionElementContext();
            if (context != null)
                context.setContextData("encryption_algorithm__message_digest", thiz.getAlgorithm(), true);

        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, method, e);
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

        // Only a started probe, in state 1, moves to 2, and only while the tracer is active.
        if (probeState == 1) {
            if (tracer.isActive()) {
                probeState = 2;
                ApmTracer.getLogger().debug("{} - onAfterExecute",probeClass);
            }
        }
    }
}
