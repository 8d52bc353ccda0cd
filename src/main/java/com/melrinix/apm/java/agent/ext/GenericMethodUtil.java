package com.melrinix.apm.java.agent.ext;

import com.melrinix.apm.java.agent.configuration.GenericMethodProbeConfig;
import com.melrinix.apm.java.agent.ext.impl.MethodContextImpl;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;

/**
 * Utilities for the two generic method probe classes
 *
 */

public class GenericMethodUtil {

    public GenericMethodUtil(ApmTracer tracer) {
    }

    /**
     * Checks if this trace event should push onto the stack, and if so - starts a trace using the config
     * @param tracer The tracer instance
     * @param className The target's class name provided to the method using annotations
     * @param methodName The target's method name provided to the method using annotations
     * @param probeState Current probe state
     * @param fullyQualifiedMethodName The fully qualified method name, for lookups and for the new stack element
     * @param config The config retrieved using fullyQualifiedMethodName
     * @return The new probeState (unchanged, or 1 if a new stack element was pushed)
     */
    public static int pushStackElement(ApmTracer tracer, String className, String methodName, int probeState, String fullyQualifiedMethodName, GenericMethodProbeConfig config) {
        // Without shouldPushStack, no trace starts and probeState is returned as passed in.
        if (config.shouldPushStack()) {
            String subType = config.getSignatureType();
            if (subType == null || subType.length() == 0) {
                // An empty or null signature type falls back to "__ENTRY__" for entry points and
                // "Undefined Type" otherwise.
                subType = config.isEntryPoint() ? "__ENTRY__" : "Undefined Type";
            }
            // Entry points always get node type "__ENTRY__". For example, an entry point with
            // signature type "X" gets nodeType "__ENTRY__" and subType "X".
            String nodeType = config.isEntryPoint() ? "__ENTRY__" : subType;
            tracer.startTrace(className, methodName, fullyQualifiedMethodName, nodeType, subType, null);
            probeState = 1;
            ApmTracer.getLogger().debug("Added method to stack - {}, extension: {}", fullyQualifiedMethodName, tracer.getMethodConfig(fullyQualifiedMethodName).getMethodName());
        }
        return probeState;
    }

    /**
     * Checks config for which params and whether the return value are reported, and puts those values into the trace context
     * @param fullyQualifiedMethodName The fully qualified method name of the parent method; used for debug logging
     * @param parameters The parameters of the parent method, as reported using the Byte Buddy Advice.AllArguments annotation
     * @param retObj The return value of the parent method, or null
     * @param config The config retrieved using fullyQualifiedMethodName
     * @param context The trace transaction context, to add the parameters on to.
     */
    public static void reportParameters(String fullyQualifiedMethodName, Object[] parameters, Object retObj, GenericMethodProbeConfig config, TransactionElementContext context) {
        int[] reportParams = config.getReportParameters();
        if (reportParams != null && reportParams.length > 0) {
            // Indices are zero-based positions in the arguments, e.g. {0,2} gives keys "param-0"
            // and "param-2". An index past the end throws, and the calling advice catches that.
            for (int param : reportParams) {
                StringBuilder p = new StringBuilder("param-");
                p.append(param);
                String pVal = parameters[param] != null ? parameters[param].toString() : "NULL";
                context.setContextData(p.toString(), pVal, false);
                ApmTracer.getLogger().debug("Reported parameter for {} - {} ", fullyQualifiedMethodName, pVal);
            }
        }
        // Void-typed configs never report a return value. A null result is stored as "NULL".
        if (config.shouldReportReturnValue() && !config.isVoidReturnType()) {
            String retVal = retObj != null ? retObj.toString() : "NULL";
            context.setContextData("ReturnValue", retVal, false);
        }
    }

    /**
     * Checks configs for a probe class; if a probe instance is available, creates the method context and starts the probe
     * @param thisObj The instance enclosing the parent method
     * @param args The parameters of the parent method, as reported using the Byte Buddy Advice.AllArguments annotation
     * @param config The config retrieved using fullyQualifiedMethodName
     * @param context The trace transaction context
     * @return The created method context, or null if no probe was started
     */
    public static MethodContext startProbe(Object thisObj, Object[] args, GenericMethodProbeConfig config, TransactionElementContext context) {
        MethodContext methodContext = null;
        if (config.getProbeClass() != null && config.getProbeClass().length() > 0) {
            Probe probeInst = config.getProbeInstance();
            if (probeInst != null) {
                // A fresh context is created per call and returned so that finishProbe receives
                // this same instance.
                methodContext = new MethodContextImpl(context, config);   
                probeInst.start(methodContext, thisObj, args);
            }
        }
        return methodContext;
    }

    /**
     * methodContext is null when startProbe did not run at entry, for example with no transaction
     * context. It is still passed to finish.
     */
    public static void finishProbe(Object thisObj, MethodContext methodContext, Object[] args, Object retObj, GenericMethodProbeConfig config) {
        if (config.getProbeClass() != null && config.getProbeClass().length() > 0) {
            Probe probeInst = config.getProbeInstance();
            if (probeInst != null) {
                probeInst.finish(methodContext, thisObj, args, retObj);
            }
        }
    }
}
