/*
 * Advice on Runnable.run that continues a traced servlet request on the thread running an async
 * task. onEnterRunnableRun looks up an AsyncContext registered on the tracer under the runnable's
 * identity hash. When one exists, it starts an entry trace and, for the first entry of the
 * transaction, records URL, method, user agent, remote address, correlation header, query
 * parameters, configured headers and cookies. The probeState and entry locals carry over to
 * onExitRunnableRun, which finishes that trace; runnables with no registered context run untraced.
 */
package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.impl.transaction.Http;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import java.util.Enumeration;

import javax.annotation.Nullable;
import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Static so the inlined advice can reach them; init fills them.
 */
public class RunnableRunAdvise {
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static ServletTransactionHelper servletTransactionHelper;

    @Nullable
    public static  String probeClass;



    public RunnableRunAdvise() {
    }

    /**
     * Called by the RunnableRunInstrumentation constructor; before that tracer is null and both
     * advice methods return immediately.
     */
    static void init(ApmTracer apmTracer) {
        probeClass = "RunnableRunAdvise";
        tracer = apmTracer;
        servletTransactionHelper = new ServletTransactionHelper(tracer);
    }


    /**
     * suppress keeps any failure here away from run(). probeState becomes 1 only after startTrace
     * returns, and entry then holds the element current right after it, which the exit compares
     * against.
     */
    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnterRunnableRun(
            @Advice.Origin("#t") String className,
            @Advice.Origin("#m") String methodName,
            @Advice.Origin() String fullyQualifiedMethodName,
            @Advice.Local("probeState") int probeState,
            @Advice.Local("entry") TransactionElementContext entry,
            @Advice.This Runnable thiz
            ) {

        if (tracer == null) { return; }
        try {
            ApmTracer.getLogger().trace("RunnableRunAdvise: onMethodEnter class{}", fullyQualifiedMethodName);
            // The key is the runnable's identity hash as decimal text, so 12345 becomes "12345",
            // independent of any equals or hashCode override.
            int id = System.identityHashCode(thiz);
            Object asyncContext = tracer.getAsyncContext(String.valueOf(id));

            if (asyncContext != null) {
                AsyncContext asynctx = (AsyncContext) asyncContext;
                ServletRequest servletRequest = asynctx.getRequest();
                ApmTracer.getLogger().debug("RunnableRunAdvise: found async context ***** {}  Dispatcher Type: {}", servletRequest.getServletContext(), servletRequest.getDispatcherType());

                // Unlike the Jetty handler advice, ASYNC dispatches also qualify here, and so does
                // none: Jetty's request has no dispatcher type once its thread left the dispatch.
                if ((servletRequest instanceof HttpServletRequest) &&
                        (servletRequest.getDispatcherType() == DispatcherType.REQUEST
                                || servletRequest.getDispatcherType() == DispatcherType.ASYNC
                                || servletRequest.getDispatcherType() == null
                        )) {

                    HttpServletRequest request = (HttpServletRequest) servletRequest;
                    // Read before startTrace: request data is recorded only when no entry was
                    // marked yet, so a task running inside an already traced entry only calls
                    // startTrace.
                    boolean entrySeen = tracer.hasEntryMarked();
                    tracer.startTrace(className, methodName, fullyQualifiedMethodName, "__ENTRY__", "servlet", null);
                    probeState = 1;
                    entry = tracer.getCurrentTransactionElementContext();
                    if (!entrySeen) {
                        TransactionContext txContext = tracer.getCurrentTransactionContext();
                        if (txContext != null) {
                            txContext.putPartialData("HTTP", new TransactionContext.PartialData());
                            // The correlation header value, or null when absent, goes to the
                            // helper as is.
                            servletTransactionHelper.parseCorrelationHeader(txContext, request.getHeader("melrinix-apm-corid"));
                        }
                        TransactionElementContext context = tracer.getCurrentTransactionElementContext();
                        if (context != null) {
                            String remoteAddr = "";
                            if (request != null) {
                                // The forwarded header wins and is kept whole; an absent or empty
                                // one falls back to getRemoteAddr.
                                remoteAddr = request.getHeader("X-FORWARDED-FOR");
                                if (remoteAddr == null || "".equals(remoteAddr)) {
                                    remoteAddr = request.getRemoteAddr();
                                }
                            }
                            Http http = context.getHttp();
                            // A URL set earlier is kept, and this request's URL is stored as
                            // handler_modified_URL.
                            if (http.getUrl() == null || http.getUrl().length() == 0) {
                                http.withUrl(request.getRequestURL().toString())
                                        .withUserAgent(request.getHeader("User-Agent"))
                                        .withMethod(request.getMethod())
                                        .withRemoteAddress(remoteAddr);
                            } else {
                                context.setContextData("handler_modified_URL", request.getRequestURL().toString(), false);
                                http.withUserAgent(request.getHeader("User-Agent"))
                                        .withMethod(request.getMethod())
                                        .withRemoteAddress(remoteAddr);
                            }

                            // Unlike the Jetty handler advice, parameters, headers and cookies are
                            // read here on entry, with no shouldExtractFields check. Parameters a
                            // and b give query_param "a&b&" and param_count "2"; with none,
                            // neither key is set.
                            int paramCount = 0;
                            Enumeration<String> params = request.getParameterNames();
                            StringBuffer queryParamSig = new StringBuffer();
                            while (params.hasMoreElements()) {
                                String param = params.nextElement();
                                String value = request.getParameter(param);
                                context.setContextData("query_param__"+param, value,false);
                                paramCount++;
                                queryParamSig.append(param);
                                queryParamSig.append('&');
                            }
                            if (paramCount > 0 ) {
                                context.setContextData("query_param", queryParamSig.toString(), true);
                                context.setContextData("param_count", String.valueOf(paramCount) , true);
                            }
                            ApmTracer.getLogger().debug("Query Params :"+paramCount);

                            // set known request headers
                            String[] headerNames = tracer.getRequestHeaderNames();
                            for (String header : headerNames) {
                                String val = request.getHeader(header);
                                if (val != null) {
                                    context.setContextData("http_header__" + header, val,false);
                                    ApmTracer.getLogger().debug("Request Header :" + header + "=" + val);
                                }
                            }

                            String[] cNames = tracer.getRequestCookieNames();
                            if (cNames != null && cNames.length > 0) {
                                Cookie[] cookies = request.getCookies();
                                // getCookies() returns null when the request carries no cookies
                                if (cookies != null) {
                                    for (Cookie cookie : cookies) {
                                        for (String cname : cNames) {
                                            // Configured names match case-insensitively; the
                                            // stored key keeps the cookie's own spelling.
                                            if (cookie.getName().equalsIgnoreCase(cname)) {
                                                context.setContextData("http_cookie__" + cookie.getName(), cookie.getValue(),false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            // A failure before startTrace returned leaves state 300, so the exit finishes nothing.
            probeState = (probeState == 1) ? probeState : 300;
        }
    }

    /**
     * Finishes the trace started in onEnterRunnableRun, unless AsyncContext.complete() has
     * finished it already: then it is no longer the thread's current element.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onExitRunnableRun(
            @Advice.Origin("#t") String className,
            @Advice.Origin("#m") String methodName,
            @Advice.Origin() String fullyQualifiedMethodName,
            @Advice.Local("probeState") int probeState,
            @Advice.Local("entry") TransactionElementContext entry,
            @Advice.Thrown @Nullable Throwable t,
            @Advice.This Runnable thiz
            ) {
        if (tracer == null) { return; }
        ApmTracer.getLogger().trace("RunnableRunAdvise: OnMethodExit {}", fullyQualifiedMethodName);
        // No status, session or helper call is made on this exit, only the finish.
        if (probeState == 1 && entry == tracer.getCurrentTransactionElementContext()) {
            probeState = 3;
            try {
                tracer.finishTrace(fullyQualifiedMethodName, t, null);
                probeState = 4;
            } catch (Exception e) {
                ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                // There is no second attempt: a failing finishTrace aborts the whole transaction.
                tracer.abortTransaction("Failed to pop stack", e);
            }
        }
    }
}
