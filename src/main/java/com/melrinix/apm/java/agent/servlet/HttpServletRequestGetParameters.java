/*
 * Combines instrumentation and advice for request parameter reads in one class. The advice runs on
 * entry to getParameter, getParameterMap, getParameterValues or getParameterNames on a concrete
 * ServletRequest while tracing is active. It then sets the transaction context's extract-fields
 * flag to true, unless there is no transaction context or the context reports agent tracing. The
 * stream-read advice clears the same flag, so whichever call comes last decides. The constructor
 * sets the static fields that the advice reads, and the exit advice only logs after a successful
 * enter.
 */
package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;

import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.isInterface;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.isPublic;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.named;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.not;

/**
 * Instrumentation for javax.servlet.ServletRequest
 *     Hooks getParameter/getParameterMap/getParameterValues/getParameterNames and marks the current
 *     transaction context so that request fields get extracted.
 */
public class HttpServletRequestGetParameters extends ApmInstrumentation {

    /**
     * Static, because advice inlined into request classes can reach only static state; it stays
     * null until the constructor runs.
     */
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static String probeClass;

    public HttpServletRequestGetParameters( ApmTracer apmTracer ){
        probeClass = "HttpServletRequestGetParameters";
        tracer = apmTracer;
    }

    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(
        @Advice.Origin("#t") String className,
        @Advice.Origin("#m") String methodName,
        @Advice.Local("probeState") int probeState,
        @Advice.Origin String fullyQualifiedMethodName,
        @Advice.This ServletRequest thiz
    )
    {
        if (tracer == null || !tracer.isActive()) {
            return;
        }
        try {
            TransactionContext ctx = tracer.getTransactionContext();
            // Calls outside any transaction, and requests the agent is tracing itself, are left
            // unchanged.
            if (ctx == null || ctx.isAgentTracing()) {
                return;
            }

            ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);
            // HTTP requests log the full URL; other requests fall back to the servlet context
            // path.
            if (thiz instanceof HttpServletRequest) {
                ApmTracer.getLogger().debug("{}.start -{}, {}", probeClass, ((HttpServletRequest)thiz).getRequestURL().toString(), fullyQualifiedMethodName );
            } else {
                ApmTracer.getLogger().debug("{}.start -{}, {}", probeClass, thiz.getServletContext().getContextPath(), fullyQualifiedMethodName );
            }

            // Set on every matching call, not just the first, so repeated parameter reads keep the
            // flag true until a stream read clears it.
            ctx.setShouldExtractFields(true);
            probeState = 1;
        } catch (Exception e) {
            // Only the probe state and method are logged, not the exception. probeState stays
            // unset, so exit does nothing.
            ApmTracer.getLogger().warn("{}.start - probe state :{}  in {}", probeClass, probeState,  fullyQualifiedMethodName  );
        }
    }

    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(
        @Advice.Origin("#t") String className,
        @Advice.Origin("#m") String methodName,
        @Advice.Origin String fullyQualifiedMethodName,
        @Advice.Local("probeState") int probeState,
        @Advice.This ServletRequest thiz,
        @Advice.Thrown @Nullable Throwable t
    )
    {
        // Exit acts only when enter reached probeState 1, so skipped or failed entries produce no
        // exit log.
        if (tracer == null || !tracer.isActive() || probeState != 1) {
            return;
        }

        // 4 marks the exit as done.
        probeState = 4;
        ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);
    }

    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return not(isInterface()).and(hasSuperType(named("javax.servlet.ServletRequest")));
    }

    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // The chain groups left to right, so isPublic applies only to getParameter; the other
        // three names match at any visibility. For example, a non-public getParameterMap is
        // matched, but a non-public getParameter is not.
        return isPublic().and(named("getParameter"))
                .or(named("getParameterMap"))
                .or(named("getParameterValues"))
                .or(named("getParameterNames"));
    }

    public Collection<String> getInstrumentationGroupNames(){
        return Arrays.asList("entry-point", "servlet-api", "servlet-request-get-parameter");
    }
}
