/*
 * Marks a traced request as a WebSocket upgrade. On entry to HttpServletRequest.upgrade, if a root
 * transaction element exists, the current element's context gets Websocket=True. With no root, the
 * call is only logged as being outside a filter or servlet. probeState becomes 1 on success or 300
 * on a failure before that. The exit advice, which runs even when upgrade throws, only logs.
 */
package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.impl.transaction.TransactionElement;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

public class HttpServletRequestUpgradeAdvise
{
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static ServletTransactionHelper servletTransactionHelper;

    @Nullable
    public static String probeClass;

    static void init( ApmTracer apmTracer ) {
        probeClass = "HttpServletRequestUpgradeAdvise";
        tracer = apmTracer;
        servletTransactionHelper = new ServletTransactionHelper(apmTracer);
    }

    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnterHttpServletRequestUpgrade(
        @Advice.Origin("#t") String className,
        @Advice.Origin("#m") String methodName,
        @Advice.Origin String fullyQualifiedMethodName,
        @Advice.Local("probeState") int probeState,
        @Advice.This HttpServletRequest thiz
    )
    {
        // Neither advice checks whether the tracer is active, so the mark and logs apply even
        // while tracing is inactive.
        if (tracer == null) {
            return;
        }

        try {
            // The URL is built for this log whatever the log level; if getRequestURL throws, the
            // catch below handles it and no mark is set.
            ApmTracer.getLogger().debug("HttpServletRequestUpgrade: onMethodEnter class:{}  URL:{}", fullyQualifiedMethodName, thiz.getRequestURL().toString());
            TransactionElement root = tracer.getRootTransactionElement();

            // The root only decides whether a transaction exists; the mark goes on the current
            // element's context, which can be a nested element rather than the root.
            if (root == null) {
                ApmTracer.getLogger().debug("HttpServletRequestUpgrade:not called within a filter or servlet - {}", thiz.getRequestURL().toString());
            } else {
                TransactionElementContext context = tracer.getCurrentTransactionElementContext();
                if (context != null) {
                    context.setContextData("Websocket", "True", true);
                }
            }

            probeState = 1;
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState,
                    fullyQualifiedMethodName, e);
            if (probeState != 1 ) {
                // 300 marks a failure before the probe reached state 1.
                probeState = 300;
            }
        }

    }

    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onExitHttpServletRequestUpgrade(
        @Advice.Origin("#t") String className,
        @Advice.Origin("#m") String methodName,
        @Advice.Origin String fullyQualifiedMethodName,
        @Advice.Local("probeState") int probeState,
        @Advice.Thrown @Nullable Throwable t,
        @Advice.This HttpServletRequest thiz
    )
    {
        if (tracer == null) {
            return;
        }

        ApmTracer.getLogger().debug("HttpServletRequestUpgrade: OnMethodExit class{}", fullyQualifiedMethodName);
    }
}
