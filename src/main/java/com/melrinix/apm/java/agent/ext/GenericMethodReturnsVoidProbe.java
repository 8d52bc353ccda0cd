package com.melrinix.apm.java.agent.ext;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.configuration.GenericMethodProbeConfig;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Generic method probe for configured methods that return void.
 * 
 * Depending on the method configuration, the agent tracer starts/finishes a trace and runs a configured probe.
 */
public class GenericMethodReturnsVoidProbe extends ApmInstrumentation {

    /** General tracer reference. Initialized when static init is called. */
    @Nullable
    public static ApmTracer tracer;

    /** Class name for logging purposes */
    @Nullable
    public static String probeClass;

    /** Configuration for this extension. */
    public GenericMethodProbeConfig extensionConfig = null;

    /** Internal class for utilities to reduce duplication. Initialized when static init is called. */
    @Nullable
    public static GenericMethodUtil methodUtil;

    /**
     * Constructor
     * @param tracer Reference to the ApmTracer instance
     */
    public GenericMethodReturnsVoidProbe(ApmTracer tracer) {
        // This overwrites the static fields shared by every instance of this class. The inlined
        // advice can read only those statics.
        init(tracer);        
    }

     /**
     * Init method; initializes all the static variables used in this class.
     * @param tracer Reference to the ApmTracer instance
     */
    static void init(ApmTracer tracer) {
        // Appears only in warning messages, to tell this probe's failures from the non-void
        // probe's.
        probeClass = "GenericMethodReturnsVoidProbe";
        GenericMethodReturnsVoidProbe.tracer = tracer;
        methodUtil = new GenericMethodUtil(tracer);
    }

    /**
     * code to run before execution of the instrumented method
     * Makes use of the methodUtil to push stack elements and start probes, if the config requires that to happen
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(@Advice.Origin("#t") String className,
            @Advice.Origin("#m") String methodName,
            @Advice.This Object thisObj,
            @Advice.Local("probeState") int probeState,
            @Advice.Local("methodContext") Object methodContext,
            @Advice.Origin String fullyQualifiedMethodName,
            @Advice.AllArguments Object[] args) {
        // Returning here leaves probeState at 0 and methodContext null, so the exit advice neither
        // finishes a trace nor passes a started context.
        if (tracer == null) return; // If this happens, tracer wasn't initialized
        try {
            GenericMethodProbeConfig config = tracer.getMethodConfig(fullyQualifiedMethodName);
            if (config == null) {
                ApmTracer.getLogger().warn("Unable to find extension configuration for {}", fullyQualifiedMethodName);
                return;
            }
            // The shared local becomes 1 only when a trace was started here, and that state
            // obliges the exit advice to finish it.
            probeState = GenericMethodUtil.pushStackElement(tracer, className, methodName, probeState, fullyQualifiedMethodName, config);
            TransactionElementContext context = tracer.getCurrentTransactionElementContext();
            if (context != null) {
                // The probe's context is stored in a named local so the same instance reaches
                // finishProbe on exit.
                methodContext = GenericMethodUtil.startProbe(thisObj, args, config, context);
            } else {
                ApmTracer.getLogger().warn("Transaction element context is null for {}", fullyQualifiedMethodName);
            }
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            // If the trace was already started, 1 is kept so exit still finishes it. Any other
            // value stops exit from finishing a trace that never started.
            if (probeState != 1) probeState = 300;
        }
    }

    /**
     * code to run after execution of the instrumented method
     * Makes use of the methodUtil to attach parameters and finish probes, and calls finishTrace using the tracer
     * if this execution started a trace (probeState 1)
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin String fullyQualifiedMethodName,
            @Advice.This Object thisObj,
            @Advice.Local("probeState") int probeState,
            @Advice.Local("methodContext") Object methodContext,
            @Advice.AllArguments Object[] args,
            @Advice.Thrown @Nullable Throwable t) {
        // This runs on normal and exceptional exit alike. There is no @Advice.Return here because
        // the matched methods return void.
        if (tracer == null || !tracer.isActive()) return; // tracer wasn't initialized, or it is not active
        try {
            TransactionElementContext context = tracer.getCurrentTransactionElementContext();
            GenericMethodProbeConfig config = tracer.getMethodConfig(fullyQualifiedMethodName);
            if (context != null && config != null) {
                // A void method has no return value, so null is passed for it.
                GenericMethodUtil.reportParameters(fullyQualifiedMethodName, args, null, config, context);
                GenericMethodUtil.finishProbe(thisObj, (MethodContext)methodContext, args, null, config);
            }
            if (probeState == 1) {
                // finishTrace runs only when the entry advice started the trace.
                tracer.finishTrace(fullyQualifiedMethodName, t, null);
                // Moving off 1 keeps the catch block from finishing the same trace again if
                // logging throws.
                probeState = 4;
                ApmTracer.getLogger().debug("Popped method from stack - {}", fullyQualifiedMethodName);
            }
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            try {
                if (probeState == 1) { // Finish the on-going trace
                    tracer.finishTrace(fullyQualifiedMethodName, t, null);
                } else { // abort the trace.
                    // This call opened no trace, so the transaction is aborted instead.
                    tracer.abortTransaction("Failed to pop stack", e);
                }
            } catch (Exception ee) {
                ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, ee);
                // Anything thrown here is swallowed by suppress = Throwable.
                tracer.abortTransaction("Failed to pop stack", ee); // if finishTrace throws a second exception; abort the transaction.
            }
        }
    }

    /*
     * ByteBuddy instrumentation API
    */

    /**
     * getTypeMatcher
     * 
     * Builds the ByteBuddy ElementMatcher for the target types from the extension configuration
     * @return The ByteBuddy ElementMatcher used to define the scope of this instrumentation, or null if not configured
     */
    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        ApmTracer.getLogger().debug("GenericMethodReturnsVoidProbe - getTypeMatcher");
        ElementMatcher<? super TypeDescription> ret = null;
        // Without a tracer or config the result is null, and nothing is matched.
        if (tracer != null) {
            GenericMethodProbeConfig probeConfig = getExtensionConfig();
            if (probeConfig != null) {
                if (probeConfig.isSuperType()) {
                    // This matches the named type together with types that extend or implement it.
                    ret = ElementMatchers.hasSuperType(ElementMatchers.named(probeConfig.getClassName()));
                } else {
                    ret = ElementMatchers.named(probeConfig.getClassName());
                }
            }
        }
        if (ApmTracer.getLogger().isDebugEnabled()) {
            String typeMatcher = "None";
            if (ret != null) typeMatcher = ret.toString();
            ApmTracer.getLogger().debug("GenericMethodReturnsVoidProbe - getTypeMatcher - {}", typeMatcher);
        }
        return ret;
    }

    /**
     * getMethodMatcher
     * 
     * Builds the ByteBuddy ElementMatcher for the target void methods from the extension configuration
     * @return The ByteBuddy ElementMatcher used to define which methods are instrumented, or null if not configured
     */
    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        ElementMatcher<? super MethodDescription> ret = null;
        if (tracer != null) {
            GenericMethodProbeConfig probeConfig = getExtensionConfig();
            if (probeConfig != null) {
                if (probeConfig.getParameters() != null && probeConfig.getParameters().length > 0) {
                    ElementMatcher<? super MethodDescription> params = null;
                    String[] paramsArr = probeConfig.getParameters();
                    // Conditions are chained for each configured index, e.g. ["a.A"] gives
                    // takesArgument(0, A). Unlisted positions and extra parameters are not
                    // constrained.
                    for (int j = 0; j < paramsArr.length; j++) {
                        params = j == 0 ?
                            ElementMatchers.takesArgument(0, ElementMatchers.hasSuperType(ElementMatchers.named(paramsArr[j]))) :
                            ElementMatchers.takesArgument(j, ElementMatchers.hasSuperType(ElementMatchers.named(paramsArr[j]))).and(params);
                    }
                    // Only void, non-static methods match, leaving non-void ones to
                    // GenericMethodProbe. Static methods are excluded because the advice binds
                    // @Advice.This.
                    ret = ElementMatchers.named(probeConfig.getMethodName())
                        .and(params)
                        .and(ElementMatchers.not(ElementMatchers.isStatic()))
                        .and(ElementMatchers.returns(TypeDescription.VOID));
                } else {
                    ret = ElementMatchers.named(probeConfig.getMethodName())
                        .and(ElementMatchers.not(ElementMatchers.isStatic()))
                        .and(ElementMatchers.returns(TypeDescription.VOID));
                }
            }
        }
        if (ApmTracer.getLogger().isDebugEnabled()) {
            String methodMatcher = "None";
            if (ret != null) methodMatcher = ret.toString();
            ApmTracer.getLogger().debug("GenericMethodReturnsVoidProbe - getMethodMatcher - {}", methodMatcher);
        }
        return ret;
    }


    /**
     * getInstrumentationGroupNames
     * 
     * @return The instrumentation group names of this instrumentation
     */
    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // The group name differs from the non-void probe's.
        return Arrays.asList("agent-ext", "generic-method-returns-void");
    }

    /* 
     * Implementation of the abstract instrumentation API class
    */

    /**
     * is this instance a generic method probe extension?
     */
    @Override
    public boolean isExtension() {
        return true;
    }

    /**
     * Sets the generic probe extension configuration for this extension.
     */
    @Override
    public void setExtensionConfig(GenericMethodProbeConfig cfg) {
        extensionConfig = cfg;
    }

    /**
     * returns the generic probe extension configuration for this extension
     */
    @Override
    public GenericMethodProbeConfig getExtensionConfig() {
        return extensionConfig;
    }

    /**
     * @return The class used to advise and instrument the bytecode of the target classes.
     */
    @Override
    public Class<?> getAdviceClass() {
        // This class's own static advice methods are the ones inlined.
        return GenericMethodReturnsVoidProbe.class;
    }
}
