package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;

/**
 * What the servlet entry advices share: reading the caller's correlation and naming the
 * transaction once the request is handled.
 */
public class ServletTransactionHelper {

    private final ApmTracer tracer;

    public ServletTransactionHelper(ApmTracer tracer) {
        this.tracer = tracer;
    }

    /**
     * @param correlationHeader the request's melrinix-apm-corid value, as written by
     *        getOutgoingCorrelationHeader on the caller's side; null when the request has none
     */
    public void parseCorrelationHeader(TransactionContext txContext, String correlationHeader) {
        if (correlationHeader != null && correlationHeader.length() > 0) {
            txContext.setCaller(correlationHeader);
        }
    }

    /**
     * Names the transaction after the request's method, servlet path and path info, and records
     * the request's content type in the current element.
     */
    public void onAfter(String signature, Throwable t, boolean committed, int status, String method,
            String servletPath, String pathInfo, String contentType) {
        TransactionContext txContext = tracer.getCurrentTransactionContext();
        if (txContext == null) return;
        txContext.setName(method + " " + servletPath + (pathInfo == null ? "" : pathInfo));
        TransactionElementContext context = tracer.getCurrentTransactionElementContext();
        if (context != null && contentType != null) {
            context.setContextData("http_header__Content-Type", contentType, false);
        }
    }
}
