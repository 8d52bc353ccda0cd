/*
 * Byte Buddy advice that turns a Jetty handle(target, baseRequest, request, response) call into a
 * traced servlet entry point. onBeforeExecute starts a trace for REQUEST dispatches and, when no
 * entry was marked yet, records URL, method, user agent, remote address and the correlation
 * header. onAfterExecute gathers session id, query parameters, configured headers and cookies,
 * passes the outcome to ServletTransactionHelper and finishes the trace. The shared probeState
 * local tells the exit whether the entry started a trace, and init must run before either method
 * acts.
 */
package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.impl.transaction.Http;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import java.util.Enumeration;

import javax.annotation.Nullable;
import javax.servlet.DispatcherType;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Request;

/**
 * Advice code is inlined into each matched handle method, so it reaches its state only through
 * these public static fields.
 */
public class JettyHandlerAdvice {

    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static ServletTransactionHelper servletTransactionHelper;

    @Nullable
    public static  String probeClass;

    public JettyHandlerAdvice() {
    }

    /**
     * Called by the JettyHandlerInstrumentation constructor; until then tracer is null and both
     * advice methods return at once.
     */
    static void init(ApmTracer apmTracer) {
        probeClass = "JettyHandlerAdvice";
        tracer = apmTracer;
        servletTransactionHelper = new ServletTransactionHelper(tracer);
    }

    /**
     * suppress makes Byte Buddy swallow anything thrown here, so the handler still runs.
     * probeState starts at 0 and becomes 1 only after startTrace returns. It turns 300 when a
     * failure comes before that, so the exit finishes nothing.
     */
    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onBeforeExecute(
                @Advice.Origin("#t") String className,
                @Advice.Origin("#m") String methodName,
                @Advice.Origin() String fullyQualifiedMethodName,
                @Advice.Local("probeState") int probeState,
                @Advice.Argument(0) String target,
                @Advice.Argument(1) Request baseRequest,
                @Advice.Argument(2) ServletRequest servletRequest) {
        if (tracer == null) { return; }
        try {
            // FORWARD, INCLUDE, ERROR and ASYNC dispatches are skipped, so a re-dispatched request
            // opens no second entry.
            if ((servletRequest instanceof HttpServletRequest) &&
                    (servletRequest.getDispatcherType() == DispatcherType.REQUEST)) {

                HttpServletRequest request = (baseRequest != null) ? baseRequest : (HttpServletRequest)servletRequest;
                // Read before startTrace: request data is recorded only when no entry was marked
                // beforehand, so a nested handler for the same request still calls startTrace but
                // records nothing more.
                boolean entrySeen = tracer.hasEntryMarked();
                tracer.startTrace(className, methodName, fullyQualifiedMethodName, "__ENTRY__", "servlet", null);
                probeState = 1;
                if (!entrySeen) {
                    TransactionContext txContext = tracer.getCurrentTransactionContext();
                    if (txContext != null) {
                        txContext.putPartialData("HTTP", new TransactionContext.PartialData());
                        String corrHeader = baseRequest.getHeader("melrinix-apm-corid");
                        servletTransactionHelper.parseCorrelationHeader(txContext, corrHeader);
                    }
                    TransactionElementContext context = tracer.getCurrentTransactionElementContext();
                    if (context != null) {
                        String remoteAddr = "";
                        if (request != null) {
                            // X-FORWARDED-FOR wins over the socket address and is kept whole, so
                            // "a, b" is stored as "a, b"; an absent or empty header falls back to
                            // getRemoteAddr.
                            remoteAddr = request.getHeader("X-FORWARDED-FOR");
                            if (remoteAddr == null || "".equals(remoteAddr)) {
                                remoteAddr = request.getRemoteAddr();
                            }
                        }
                        Http http = context.getHttp();
                        // A URL set earlier is kept and the URL this handler sees goes to
                        // handler_modified_URL, while method, user agent and remote address are
                        // overwritten either way.
                        if (http.getUrl() == null || http.getUrl().length() == 0) {
                            http.withUrl(request.getRequestURL().toString())
                                    .withUserAgent(request.getHeader("User-Agent"))
                                    .withMethod(request.getMethod())
                                    .withRemoteAddress(remoteAddr);
                            ApmTracer.getLogger().debug("Entry point URL: {}", http.getUrl());
                        } else {
                            context.setContextData("handler_modified_URL", ((HttpServletRequest) servletRequest).getRequestURL().toString(), false);
                            http.withUserAgent(request.getHeader("User-Agent"))
                                    .withMethod(request.getMethod())
                                    .withRemoteAddress(remoteAddr);
                            ApmTracer.getLogger().debug("Entry point URL: {}", http.getUrl());
                        }
                    }
                }
            }
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            probeState = (probeState == 1) ? probeState : 300;
        }
    }

    /**
     * onThrowable makes this run also when handle throws, with t set to that throwable, else null.
     * It acts only when the entry set probeState to 1 and the tracer is still active; states 2, 3
     * and 4 mark progress for the catch.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(
            @Advice.Origin()  String fullyQualifiedMethodName,
            @Advice.Argument(0) String target,
            @Advice.Argument(1) Request baseRequest,
            @Advice.Local("probeState") int probeState,
            @Advice.Argument(2) ServletRequest servletRequest,
            @Advice.Argument(3) ServletResponse servletResponse,
            @Advice.Thrown @Nullable Throwable t,
            @Advice.This Object thiz
    ) {
        if (tracer == null) { return; }
        if (probeState == 1 && tracer.isActive()) {
            probeState = 2;
            try {
                if (servletTransactionHelper != null &&
                        servletRequest instanceof HttpServletRequest &&
                        servletResponse instanceof HttpServletResponse) {
                    HttpServletResponse response = (HttpServletResponse)servletResponse;
                    HttpServletRequest request = baseRequest;

                    TransactionContext txContext = tracer.getCurrentTransactionContext();
                    TransactionElementContext context = tracer.getCurrentTransactionElementContext();

                    // shouldExtractFields is cleared at the end of this block, so request fields
                    // are gathered by the first exit that gets here and skipped by later exits in
                    // the transaction.
                    if (txContext != null && context != null && txContext.shouldExtractFields()) {
                        TransactionContext.PartialData pd = txContext.getPartialData("HTTP");
                        if (pd != null) {
                            Object sessionId = pd.getData("SESSIONID");
                            if (sessionId == null) {
                                // Looked up once per transaction; getSession(false) never creates
                                // a session, so a request without one records nothing.
                                HttpSession session = request.getSession(false);
                                if (session != null) {
                                    String id = session.getId();
                                    context.setContextData("http__sessionid", id, false);
                                    pd.setData("SESSIONID", id);
                                }
                            }
                        }
                        int paramCount = 0;
                        Enumeration<String> params = request.getParameterNames();
                        StringBuffer queryParamSig = new StringBuffer();
                        // Each name gets its first value, and names are joined with a trailing
                        // '&': parameters a and b give query_param "a&b&" and param_count "2";
                        // with no parameters neither key is set.
                        while (params.hasMoreElements()) {
                            String param = params.nextElement();
                            String value = request.getParameter(param);
                            context.setContextData("query_param__" + param, value,false);
                            paramCount++;
                            queryParamSig.append(param);
                            queryParamSig.append('&');
                        }
                        if (paramCount > 0) {
                            context.setContextData("query_param", queryParamSig.toString(), true);
                            context.setContextData("param_count", String.valueOf(paramCount), true);
                        }
                        ApmTracer.getLogger().debug("Query Params :" + paramCount);
                        String[] headerNames = tracer.getRequestHeaderNames();
                        for (String header : headerNames) {
                            String val = request.getHeader(header);
                            if (val != null) {
                                context.setContextData("http_header__" + header, val, false);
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
                                        // Names match case-insensitively but the key keeps the
                                        // cookie's spelling: a configured SID matches a cookie
                                        // sid, which is stored as http_cookie__sid.
                                        if (cookie.getName().equalsIgnoreCase(cname)) {
                                            context.setContextData("http_cookie__" + cookie.getName(), cookie.getValue() ,false);
                                        }
                                    }
                                }
                            }
                        }
                        txContext.setShouldExtractFields(false);
                    }

                    // Called whether or not the field block ran, with the throwable, committed
                    // flag, status, method, servlet path, path info and Content-Type.
                    servletTransactionHelper.onAfter(fullyQualifiedMethodName, t, response.isCommitted(),
                            response.getStatus(), request.getMethod(), request.getServletPath(), request.getPathInfo(),
                            request.getHeader("Content-Type")
                    );
                    if (response != null && context != null) {
                        Http http = context.getHttp();
                        http.withStatusCode(response.getStatus());
                    }
                }
                // State 3 marks that finishTrace is running, so if it throws, the catch aborts the
                // transaction rather than finishing twice.
                probeState = 3;
                tracer.finishTrace(fullyQualifiedMethodName, t, null);
                probeState = 4;
            } catch (Exception e) {
                ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                try {
                    // A failure before state 3 still finishes the trace; a failure inside
                    // finishTrace aborts the transaction. If this recovery throws as well, the
                    // transaction is aborted as a last step.
                    if (probeState != 3) {
                        tracer.finishTrace(fullyQualifiedMethodName, t, null);
                    } else {
                        tracer.abortTransaction("Failed to pop stack", e);
                    }
                } catch (Exception ee) {
                    ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, ee);
                    tracer.abortTransaction("Failed to pop stack", ee);
                }
            }
        }
    }
}
