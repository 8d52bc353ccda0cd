/*
 * Flags a traced request whose body is read directly. On entry to getInputStream or getReader, if
 * tracing is active and a root transaction element exists, it marks the root element's context
 * with Inputstream=True and turns off field extraction on the transaction context. That is the
 * same flag the getParameter advice turns on, so the later call wins. Calling getParameter then
 * getInputStream leaves extraction off, and the reverse order leaves it on. The exit advice only
 * logs.
 */
package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.impl.transaction.TransactionElement;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import javax.annotation.Nullable;

public class HttpServletRequestGetInputStreamAdvise
{

    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static ServletTransactionHelper servletTransactionHelper;

    @Nullable
    public static String probeClass;

    static void init( ApmTracer apmTracer ) {
        probeClass = "HttpServletRequestGetInputStreamAdvise";
        tracer = apmTracer;
        servletTransactionHelper = new ServletTransactionHelper(apmTracer);
    }

    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnterHttpServletRequestGetInputStream(
        @Advice.Origin("#t") String className,
        @Advice.Origin("#m") String methodName,
        @Advice.Origin String fullyQualifiedMethodName,
        @Advice.Local("probeState") int probeState
    )
    {
        // Unlike exit, enter also skips the call when the tracer is inactive.
        if (tracer == null || !tracer.isActive()) {
            return;
        }

        try {
            ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);
            // The root element is used, not the current one, so the mark lands on the
            // transaction's entry element however deep the read happens.
            TransactionElement elem = tracer.getRootTransactionElement();

            if (elem != null) {
                TransactionContext txCtx = tracer.getTransactionContext();
                TransactionElementContext ctx = elem.getContext();
                // Both contexts must exist; if either is null, neither the mark nor the flag is
                // set, so the two never disagree.
                if (ctx != null  && txCtx != null) {
                    ctx.setContextData("Inputstream", "True", true);
                    txCtx.setShouldExtractFields(false);
                }
            }

            probeState = 1;
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState,
                    fullyQualifiedMethodName, e);
            // 300 marks a failure during the flagging steps.
            if (probeState != 1 ) {
                probeState = 300;
            }
        }

    }

    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onExitHttpServletRequestGetInputStream(
        @Advice.Origin("#t") String className,
        @Advice.Origin("#m") String methodName,
        @Advice.Origin String fullyQualifiedMethodName,
        @Advice.Local("probeState") int probeState
    )
    {
        if (tracer == null) {
            return;
        }

        ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,  className, methodName, fullyQualifiedMethodName);
    }
}
