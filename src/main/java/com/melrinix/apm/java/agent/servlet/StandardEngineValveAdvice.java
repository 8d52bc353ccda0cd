/*
 * Advice that wraps each call of the instrumented method in an entry trace and marks the
 * transaction with an HSTS partial-data entry hsts_flow=true. On exit it reads the request URL,
 * the response Location header and the response status by reflection, since both arguments are
 * typed Object. It then stores them on the current element and finishes the trace. probeState,
 * shared between the two advice methods, records how far the exit got, so its catch finishes the
 * trace only when finishTrace was not yet reached.
 */
package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

public class StandardEngineValveAdvice {
    @Nullable
    public static ApmTracer tracer;



    @Nullable
    public static  String probeClass;


    /**
     * Sets the static state the inlined advice reads; until then tracer is null and both methods
     * return at once.
     */
    static void init(ApmTracer apmTracer) {
        probeClass = "StandardEngineValveAdvice";
        tracer = apmTracer;
    }





    @Nullable
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void OnMethodEnter(
            @Advice.Origin("#t") String className,
            @Advice.Origin("#m") String methodName,
            @Advice.Origin() String fullyQualifiedMethodName,

            @Advice.Local("probeState") int probeState
    ) {

        if (tracer == null) { return; }
        try {

            ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);
            probeState = 1;
            // No request type or dispatcher check is made, so every call starts a trace.
            tracer.startTrace(className, methodName, fullyQualifiedMethodName, "__ENTRY__", "servlet", null);

            TransactionContext txContext = tracer.getTransactionContext();
            if (txContext != null) {
                txContext.putPartialData("HSTS", new TransactionContext.PartialData());
                TransactionContext.PartialData pd = txContext.getPartialData("HSTS");
                pd.setData("hsts_flow", true);
            }

        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            probeState = (probeState == 1) ? probeState : 300;
        }
    }


    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void OnMethodExit(
            @Advice.Origin("#t") String className,
            @Advice.Origin("#m") String methodName,
            @Advice.Origin() String fullyQualifiedMethodName,



            @Advice.Local("probeState") int probeState,
            @Advice.Thrown @Nullable Throwable t,
            @Advice.Argument(0) Object request,
            @Advice.Argument(1) Object response
    ) {
        if (tracer == null) { return; }
        if (probeState == 1) {
            ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);
            try {
                // When the tracer is no longer active, nothing is recorded and the trace is not
                // finished here.
                if (tracer.isActive()) {
                    ApmTracer.getLogger().debug("{} - finish trace", probeClass);
                    probeState = 2;
                    TransactionElementContext transactionElementContext = tracer.getCurrentTransactionElementContext();
                    // getMethod finds only public methods, so the argument classes must expose
                    // public getRequestURL, getHeader(String) and getStatus. A missing one throws
                    // NoSuchMethodException into the catch while probeState is 2.
                    Method getRequestUrlMethod = request.getClass().getMethod("getRequestURL");
                    String requestURL = getRequestUrlMethod.invoke(request).toString();
                    transactionElementContext.setContextData("URL", requestURL, true);
                    Method getHeaderMethod = response.getClass().getMethod("getHeader", String.class);
                    String location = (String) getHeaderMethod.invoke(response, "Location");
                    transactionElementContext.setContextData("http_response_header__Location", location, true);
                    Method getStatusMethod = response.getClass().getMethod("getStatus");
                    int status = (Integer) getStatusMethod.invoke(response);
                    // Stored as decimal text, so 404 becomes "404".
                    transactionElementContext.setContextData("Status_Code", String.valueOf(status), false);
                    
                    // If a reflective call fails, the catch finishes the trace without the rest.
                    probeState = 3;
                    tracer.finishTrace(fullyQualifiedMethodName, t, null);
                    probeState = 4;
                    
                } else {
                    ApmTracer.getLogger().debug("{} transaction not active.", probeClass);
                }
            } catch (Exception e) {
                ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                // State 2 means the failure came before finishTrace, so the trace is still
                // finished; at state 3 finishTrace itself threw and nothing more is tried.
                if (probeState == 2) tracer.finishTrace(fullyQualifiedMethodName, t, null);
            }
        }
    }

}
