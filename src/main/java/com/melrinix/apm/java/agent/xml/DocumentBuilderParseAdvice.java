/*
 * Traces DocumentBuilder parse calls as a child trace of the current transaction element. It flags
 * the element as having parsed a document and copies the two JAXP external-access system
 * properties into its context. On exit it also records the message of any SAXParseException the
 * parse threw, before finishing the trace. Enter and exit share only the probeState local, so exit
 * finishes the trace only when enter reached state 1. Both read the tracer from a static field set
 * by init.
 */
package com.melrinix.apm.java.agent.xml;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import javax.annotation.Nullable;

import org.xml.sax.SAXParseException;

public class DocumentBuilderParseAdvice {
    @Nullable
    public static ApmTracer tracer;
    @Nullable
    public static String probeClass;

    static void init(ApmTracer t) {
        probeClass = "DocumentBuilderParseAdvice";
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
            // With no current context or a generic element, nothing is started and probeState
            // stays 0, so exit does nothing.
            if (context != null && !context.isGenericElement()) {
                ApmTracer.getLogger().debug("{} - start trace", probeClass);
                tracer.startTrace(clsName, methodName, fullMethodName, "Client_Socket",
                        "Client_Socket", null);
                probeState = 1;
                context = tracer.getCurrentTransactionElementContext();
                context.setContextData("xml__document_parsed", "true", true);
                // idx counts only properties that are set, so suffixes stay consecutive: with only
                // accessExternalDTD set it goes under _1; with both set, schema gets _1 and DTD
                // gets _2.
                int idx = 0;
                String accessExternalSchema = System.getProperty("javax.xml.accessExternalSchema");
                // An unset property adds no keys at all.
                if (accessExternalSchema != null) {
                    idx++;
                    context.setContextData("xml__env_attribute_name_" + idx, "javax.xml.accessExternalSchema", false);
                    context.setContextData("xml__env_attribute_value_" + idx, accessExternalSchema, false);
                }
                String accessExternalDTD = System.getProperty("javax.xml.accessExternalDTD");
                if (accessExternalDTD != null) {
                    idx++;
                    context.setContextData("xml__env_attribute_name_" + idx, "javax.xml.accessExternalDTD", false);
                    context.setContextData("xml__env_attribute_value_" + idx, accessExternalDTD, false);
                }
            }
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState,
                    fullMethodName, e);
            // Once startTrace has succeeded, a later failure keeps probeState at 1 so exit still
            // finishes the trace.
            if (probeState != 1) {
                probeState = 300;
            }
        }
    }

    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin String fullMethodName, @Advice.Thrown @Nullable Throwable t,
            @Advice.Local("probeState") int probeState) {

        // Exit runs on normal return and on a thrown exception, so it is the single place where
        // the started trace is finished.
        if (tracer == null || probeState != 1 || !tracer.isActive()) {
            return;
        }
        probeState = 2;

        try {
            ApmTracer.getLogger().debug("{} - finish trace", probeClass);
            probeState = 3;
            // Only a SAXParseException from the parse is recorded; other throwables are just
            // passed to finishTrace.
            if (t != null && t instanceof SAXParseException) {
                String message = t.getMessage();
                // This runs before finishTrace, so the message goes on whichever element is
                // current while the trace is still open.
                TransactionElementContext elemCtx = tracer.getCurrentTransactionElementContext();
                if (elemCtx != null) {
                    elemCtx.setContextData("xml__XXEException", message, true);
                }
            }
            tracer.finishTrace(fullMethodName, t, null);
            probeState = 4;
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.finish, Probe state is {}, at {}: ", probeClass,
                    probeState, fullMethodName, e);
            try {
                // State 3 also covers the exception recording above, so a failure there aborts the
                // transaction instead of calling finishTrace again.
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
