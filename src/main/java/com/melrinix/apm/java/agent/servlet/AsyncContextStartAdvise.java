/*
 * Records which AsyncContext a Runnable belongs to when AsyncContext.start(Runnable) is called. It
 * stores the context in the tracer's async map under a key built from the runnable. The enter
 * advice does all the work; the exit advice only checks the tracer. probeState ends as 1 after a
 * successful registration, or as 300 when the registration step throws.
 */
package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import javax.annotation.Nullable;
import javax.servlet.AsyncContext;

public class AsyncContextStartAdvise {
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static ServletTransactionHelper servletTransactionHelper;

    @Nullable
    public static String probeClass;

    static void init(ApmTracer apmTracer) {
        probeClass = "AsyncContextStartAdvise";
        tracer = apmTracer;
        servletTransactionHelper = new ServletTransactionHelper(apmTracer);
    }

    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnterAsyncContextStart(
        @Advice.Origin("#t") String className,
        @Advice.Origin("#m") String methodName,
        @Advice.Origin String fullyQualifiedMethodName,
        @Advice.Local("probeState") int probeState,
        @Advice.This AsyncContext thiz,
        @Advice.Argument(0) Runnable runnable
    )
    {
        if (tracer == null) {
            return;
        }

        try {
            ApmTracer.getLogger().debug("AsyncContextStartAdvise: onMethodEnter class{}", fullyQualifiedMethodName);
            // The key is the decimal string of the runnable's identity hash. For example, identity
            // hash 12345 gives the key "12345". Any lookup must start from the same Runnable
            // instance, because equals and hashCode overrides play no part.
            int id = System.identityHashCode(runnable);
            tracer.addToAsyncContextMap(String.valueOf(id), thiz);

            // Set only after the map update, so 1 means the context was registered.
            probeState = 1;
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState,
                    fullyQualifiedMethodName, e);
            // 300 marks a failure during registration.
            if (probeState != 1 ) {
                probeState = 300;
            }
        }

    }

    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onExitAsyncContextStart(
        @Advice.Origin("#t") String className,
        @Advice.Origin("#m") String methodName,
        @Advice.Origin String fullyQualifiedMethodName,
        @Advice.Local("probeState") int probeState,
        @Advice.This AsyncContext thiz,
        @Advice.Argument(0) Runnable runnable
    )
    {
        // Registration already happened on enter, before the runnable reaches the container, so
        // exit has nothing to undo or record.
        if (tracer == null) {
            return;
        }

    }
}
