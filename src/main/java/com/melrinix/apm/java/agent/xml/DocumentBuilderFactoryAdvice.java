/*
 * Traces calls to a DocumentBuilderFactory attribute setter as a child trace of the current
 * transaction element, and records the attribute name and value in that element's context. The
 * enter advice starts the trace and the exit advice finishes it. They talk only through the
 * probeState local, which Byte Buddy shares between the two, so exit acts only when enter reached
 * state 1. The tracer and the probe label are static fields that init fills before any advice can
 * do work.
 */
package com.melrinix.apm.java.agent.xml;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import javax.annotation.Nullable;

public class DocumentBuilderFactoryAdvice {
    @Nullable
    public static ApmTracer tracer;
    @Nullable
    public static String probeClass;

    /**
     * Called from the instrumentation constructor; until then tracer is null and both advice
     * methods return at once.
     */
    static void init(ApmTracer t) {
        probeClass = "DocumentBuilderFactoryAdvice";
        tracer = t;
    }

    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onBeforeExecute(@Advice.Origin("#t") String clsName, @Advice.Origin("#m") String methodName,
            @Advice.Origin String fullMethodName, @Advice.Argument(0) String name, @Advice.Argument(1) Object value,
            @Advice.Local("probeState") int probeState) {

        if (tracer == null) {
            return;
        }
        try {
            TransactionElementContext context = tracer.getCurrentTransactionElementContext();
            // Only a non-generic element is traced; with no current context, probeState stays 0
            // and exit returns without finishing anything.
            if (context != null && !context.isGenericElement()) {
                ApmTracer.getLogger().debug("{} - start trace", probeClass);
                tracer.startTrace(clsName, methodName, fullMethodName, "Client_Socket",
                        "Client_Socket", null);
                probeState = 1;
                // Re-read after startTrace so the attributes go on whichever element is current
                // once the trace has started.
                context = tracer.getCurrentTransactionElementContext();
                context.setContextData("xml__attribute_name", name, false);
                // A null value throws here; probeState is already 1, so the catch leaves it and
                // exit still finishes the started trace.
                context.setContextData("xml__attribute_value", value.toString(), false);
            }
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState,
                    fullMethodName, e);
            // Any value other than 1 makes exit skip finishTrace, so a trace that never started is
            // never finished.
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
        // States 2, 3 and 4 record how far finishing got, so the catch can tell whether
        // finishTrace itself threw.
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
                // At state 2 only the debug log failed, so finishing is tried again; at state 3
                // finishTrace threw, so the transaction is aborted rather than finished a second
                // time.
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
