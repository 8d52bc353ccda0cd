/*
 * Starts a child trace around the XML entity manager's entity-setup method and sets the
 * xml__external_entity flag in the current element's context. Enter starts the trace and sets the
 * flag, and exit finishes it. They share only the probeState local, so exit acts only when enter
 * reached state 1. The tracer comes from a static field set by init, and both advice methods
 * return at once while it is null.
 */
package com.melrinix.apm.java.agent.xml;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import javax.annotation.Nullable;

public class XMLEntityManagerAdvice {
    @Nullable
    public static ApmTracer tracer;
    @Nullable
    public static String probeClass;

    static void init(ApmTracer t) {
        probeClass = "XMLEntityManagerAdvice";
        tracer = t;
    }

    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onBeforeExecute(@Advice.Origin("#t") String clsName, @Advice.Origin("#m") String methodName,
            @Advice.Origin String fullMethodName, @Advice.Local("probeState") int probeState) {

        if (tracer == null) {
            return;
        }
        try {
            TransactionElementContext context = tracer.getCurrentTransactionElementContext();
            // Skipped when there is no context or the element is generic, leaving probeState at 0
            // so exit returns straight away.
            if (context != null && !context.isGenericElement()) {
                ApmTracer.getLogger().debug("{} - start trace", probeClass);
                tracer.startTrace(clsName, methodName, fullMethodName, "Client_Socket",
                        "Client_Socket", null);
                probeState = 1;
                // Re-read so the flag lands on the element that is current after startTrace.
                context = tracer.getCurrentTransactionElementContext();
                context.setContextData("xml__external_entity", "true", true);
            }
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState,
                    fullMethodName, e);
            // Only a failure before startTrace completes moves the state off 1, which stops exit
            // from finishing an unstarted trace.
            if (probeState != 1) {
                probeState = 300;
            }
        }
    }

    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin String fullMethodName, @Advice.Thrown @Nullable Throwable t,
            @Advice.Local("probeState") int probeState) {

        if (tracer == null || probeState != 1 || !tracer.isActive()) {
            return;
        }
        // Later states let the catch tell a logging failure at 2 apart from a finishTrace failure
        // at 3.
        probeState = 2;

        try {
            ApmTracer.getLogger().debug("{} - finish trace", probeClass);
            probeState = 3;
            tracer.finishTrace(fullMethodName, t, null);
            probeState = 4;
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.finish, Probe state is {}, at {}: ", probeClass,
                    probeState, fullMethodName, e);

            try {
                // A retry of finishTrace is only safe when it never ran; if it threw, the
                // transaction is aborted instead.
                if (probeState != 3) {
                    tracer.finishTrace(fullMethodName, t, null);
                } else {
                    tracer.abortTransaction("Failed to pop stack", e);
                }
            } catch (Exception ee) {
                ApmTracer.getLogger().warn("Agent Exception - 2nd Chance in {}.finish Probe state {}, at {}: ",
                        probeClass, probeState, fullMethodName, ee);
                tracer.abortTransaction("Failed to pop stack", ee);
            }
        }
    }

}
