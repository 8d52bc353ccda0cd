/*
 * Closes an async servlet trace when AsyncContext.complete() runs. The enter advice needs only a
 * non-null tracer: it sets probeState to 1 and captures the request's session, and Byte Buddy
 * carries both locals from enter to exit. The exit advice also runs when complete() throws. It
 * removes this context's entry from the tracer's async map, copies the session id into the
 * transaction's HTTP partial data if none is recorded yet, and finishes the trace. probeState
 * records progress, so the error path can choose between retrying finishTrace and aborting the
 * transaction.
 */
package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import javax.annotation.Nullable;
import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AsyncContextCompleteAdvise
{
    /**
     * Set by init(), which the instrumentation constructor calls; while it is null, both advice
     * methods return at once.
     */
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static ServletTransactionHelper servletTransactionHelper;

    @Nullable
    public static String probeClass;

    /**
     * Must run before any instrumented complete() executes, since the inlined advice reads only
     * these static fields.
     */
    static void init( ApmTracer apmTracer ) {
        probeClass = "AsyncContextCompleteAdvise";
        tracer = apmTracer;
        servletTransactionHelper = new ServletTransactionHelper(apmTracer);
    }

    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnterAsyncContextComplete(
        @Advice.Origin("#t") String className,
        @Advice.Origin("#m") String methodName,
        @Advice.Origin String fullyQualifiedMethodName,
        @Advice.Local("probeState") int probeState,
        @Advice.Local("session") HttpSession session,
        @Advice.This AsyncContext thiz
    )
    {
        if (tracer == null) {
            return;
        }

        // Tells exit that enter passed the tracer check; exit does nothing unless it sees 1. It is
        // set before the session read, so a failing cast still lets exit run, with session null.
        probeState = 1;
        ApmTracer.getLogger().debug("AsyncContextCompleteAdvise: onMethodEnter class{}", fullyQualifiedMethodName);
        // Read before complete() runs, which may recycle the request (Jetty's does once the
        // dispatch is over). A non-HTTP request makes this cast throw and leaves it null.
        session = ((HttpServletRequest) thiz.getRequest()).getSession(false);
    }

    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onExitAsyncContextComplete(
        @Advice.Origin("#t") String className,
        @Advice.Origin("#m") String methodName,
        @Advice.Origin String fullyQualifiedMethodName,
        @Advice.Local("probeState") int probeState,
        @Advice.Local("session") HttpSession session,
        @Advice.Thrown @Nullable Throwable t,
        @Advice.This AsyncContext thiz
    )
    {
        // probeState is 1 only when enter ran with a tracer set, so a tracer assigned between
        // enter and exit does not trigger a finish.
        if (tracer == null || probeState != 1) {
            return;
        }
        // Removed even when this thread has no transaction, as when the runnable handed the
        // completion to another thread. Null means no entry was found for this context, and the
        // trace is then not finished here.
        Object asyncContextObj = tracer.removeAsyncContext(thiz);
        // The activity check comes after the removal, so the map entry is cleared even while
        // tracing is inactive.
        if (!tracer.isActive()) {
            return;
        }

        probeState = 2;

        try {
            ApmTracer.getLogger().debug("AsyncContextCompleteAdvise: OnMethodExit class{}", fullyQualifiedMethodName);

            if (asyncContextObj != null) {
                ApmTracer.getLogger().debug("AsyncContextCompleteAdvise: removed async context {}", fullyQualifiedMethodName);
                TransactionContext txContext = tracer.getCurrentTransactionContext();
                TransactionElementContext context = tracer.getCurrentTransactionElementContext();

                if (txContext != null && context != null) {
                    // The session id is filled at most once per transaction: an existing SESSIONID
                    // wins, and a null session leaves both stores untouched. Example: no SESSIONID
                    // and a session id of abc give http__sessionid=abc on the element context and
                    // SESSIONID=abc in the partial data.
                    TransactionContext.PartialData pd = txContext.getPartialData("HTTP");
                    if (pd != null) {
                        Object sessionId = pd.getData("SESSIONID");
                        if (sessionId == null) {
                            if (session != null) {
                                String id = session.getId();
                                context.setContextData("http__sessionid", id, false);
                                pd.setData("SESSIONID", id);
                            }
                        }
                    }
                }

                // State 3 means the session step is done and finishTrace is about to run; the
                // state stays 3 only if finishTrace throws.
                probeState = 3;

                tracer.finishTrace(fullyQualifiedMethodName, t, null);

                probeState = 4;
            } else {
                ApmTracer.getLogger().debug("RunnableRunAdvise: Failed to remove async context {}", fullyQualifiedMethodName);
            }
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState,
                    fullyQualifiedMethodName, e);
            try {
                // A failure before finishTrace (state 2) retries it once, while a failure inside
                // finishTrace (state 3) aborts instead of finishing twice. If the retry also
                // throws, the transaction is aborted.
                if (probeState != 3) {
                    tracer.finishTrace(fullyQualifiedMethodName, t, null);
                } else {
                    tracer.abortTransaction("Failed to pop stack", e);
                }
            } catch (Exception ee) {
                ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ", probeClass, probeState,
                    fullyQualifiedMethodName, ee);
                tracer.abortTransaction("Failed to pop stack", ee);
            }
        }
    }
}
