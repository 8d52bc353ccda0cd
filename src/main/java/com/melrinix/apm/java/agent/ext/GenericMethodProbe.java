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
 * Generic method probe for configured methods that do not return void.
 * 
 * Depending on the method configuration, the agent tracer starts/finishes a trace and runs a configured probe.
 */
public class GenericMethodProbe extends ApmInstrumentation {

    /** General tracer reference. Initialized when static init is called. */
    @Nullable
    public static ApmTracer tracer;

    /** Internal class for utilities to reduce duplication. Initialized when static init is called. */
    @Nullable
    public static GenericMethodUtil methodUtil;

    /** Configuration for this extension. */
    public GenericMethodProbeConfig extensionConfig = null;

    /** Class name for logging purposes */
    @Nullable
    public static String probeClass;

    /**
     * Constructor
     * @param tracer Reference to the ApmTracer instance
     */
    public GenericMethodProbe(ApmTracer tracer) {
        // Every construction overwrites the static tracer, util and probeClass shared by all
        // instances. The advice methods are inlined into target classes and can reach only these
        // statics, not instance fields.
        init(tracer);        
    }

    /**
     * Init method; initializes all the static variables used in this class.
     * @param tracer Reference to the ApmTracer instance
     */
    static void init(ApmTracer tracer) {
        // Used only to tag warning messages, so the shared log text can tell this probe from the
        // void-returning one.
        probeClass = "GenericMethodProbe";
        GenericMethodProbe.tracer = tracer;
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
        // With suppress = Throwable, nothing thrown here reaches the instrumented method.
        // Returning early leaves probeState at 0 and methodContext null for the exit advice.
        if (tracer == null) return; // If this happens, tracer wasn't initialized
        try {
            // The key is the full method signature from @Advice.Origin. The same lookup is
            // repeated on exit because only the named locals carry over between the two advice
            // methods.
            GenericMethodProbeConfig config = tracer.getMethodConfig(fullyQualifiedMethodName);
            if (config == null) {
                ApmTracer.getLogger().warn("Unable to find extension configuration for {}", fullyQualifiedMethodName);
                return;
            }
            // probeState is a local shared with the exit advice by name and starts at 0. It
            // becomes 1 only when this call started a trace, which the exit advice must then
            // finish.
            probeState = GenericMethodUtil.pushStackElement(tracer, className, methodName, probeState, fullyQualifiedMethodName, config);
            TransactionElementContext context = tracer.getCurrentTransactionElementContext();
            if (context != null) {
                // The returned context is kept in a local and handed to finishProbe on exit. It
                // stays null if no probe ran.
                methodContext = GenericMethodUtil.startProbe(thisObj, args, config, context);
            } else {
                ApmTracer.getLogger().warn("Transaction element context is null for {}", fullyQualifiedMethodName);
            }
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            // A state of 1 is kept so the exit advice still finishes the trace already started.
            // Any other value just marks the failure, and the exit advice will not call
            // finishTrace for it.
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
            @Advice.Return Object retObj,
            @Advice.Thrown @Nullable Throwable t) {
        // onThrowable = Throwable makes this run on both normal and exceptional exit. On an
        // exception, t is set and retObj holds the default value null.
        if (tracer == null || !tracer.isActive()) return; // tracer wasn't initialized, or it is not active
        try {
            TransactionElementContext context = tracer.getCurrentTransactionElementContext();
            GenericMethodProbeConfig config = tracer.getMethodConfig(fullyQualifiedMethodName);
            if (context != null && config != null) {
                GenericMethodUtil.reportParameters(fullyQualifiedMethodName, args, retObj, config, context);
                // The local is typed Object, so it is cast back here. A null context passes
                // through unchanged.
                GenericMethodUtil.finishProbe(thisObj, (MethodContext)methodContext, args, retObj, config);
            }
            // finishTrace is paired with the startTrace done on entry and runs only when this call
            // pushed the stack element.
            if (probeState == 1) {
                tracer.finishTrace(fullyQualifiedMethodName, t, null);
                // Leaving 1 here would let the catch block below call finishTrace a second time if
                // the debug log threw.
                probeState = 4;
                ApmTracer.getLogger().debug("Popped method from stack - {}", fullyQualifiedMethodName);
            }
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            try {
                if (probeState == 1) { // Finish the on-going trace
                    tracer.finishTrace(fullyQualifiedMethodName, t, null);
                } else { // abort the trace.
                    // No trace of this call's own is open, so the transaction is aborted instead
                    // of being finished.
                    tracer.abortTransaction("Failed to pop stack", e);
                }
            } catch (Exception ee) {
                ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, ee);
                // If this also throws, suppress = Throwable swallows it, and the instrumented
                // method's own result or exception still stands.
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
        ApmTracer.getLogger().debug("GenericMethodProbe - getTypeMatcher");
        ElementMatcher<? super TypeDescription> ret = null;
        // Without a tracer or config, the matcher is null, and this instrumentation has no scope.
        if (tracer != null) {
            GenericMethodProbeConfig probeConfig = getExtensionConfig();
            if (probeConfig != null) {
                if (probeConfig.isSuperType()) {
                    // isSuperType widens the match from the exact class name to types that extend
                    // or implement the named type.
                    ret = ElementMatchers.hasSuperType(ElementMatchers.named(probeConfig.getClassName()));
                } else {
                    ret = ElementMatchers.named(probeConfig.getClassName());
                }
            }
        }
        if (ApmTracer.getLogger().isDebugEnabled()) {
            String typeMatcher = "None";
            if (ret != null) typeMatcher = ret.toString();
            ApmTracer.getLogger().debug("GenericMethodProbe - getTypeMatcher - {}", typeMatcher);
        }
        return ret;
    }

    /**
     * getMethodMatcher
     * 
     * Builds the ByteBuddy ElementMatcher for the target methods from the extension configuration
     * @return The ByteBuddy ElementMatcher used to define which methods are instrumented, or null if not configured
     */
    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        ElementMatcher<? super MethodDescription> ret = null;
        if (tracer != null) {
            GenericMethodProbeConfig probeConfig = getExtensionConfig();
            if (probeConfig != null) {
                String retType = probeConfig.getReturnType();
                if (probeConfig.getParameters() != null && probeConfig.getParameters().length > 0) {
                    ElementMatcher<? super MethodDescription> params = null;
                    String[] paramsArr = probeConfig.getParameters();
                    // This ANDs one takesArgument check per configured position. For example,
                    // ["a.A","b.B"] gives takesArgument(1, B).and(takesArgument(0, A)). Only the
                    // listed positions are checked, so methods with extra parameters still match.
                    for (int j = 0; j < paramsArr.length; j++) {
                        params = j == 0 ?
                            ElementMatchers.takesArgument(0, ElementMatchers.hasSuperType(ElementMatchers.named(paramsArr[j]))) :
                            ElementMatchers.takesArgument(j, ElementMatchers.hasSuperType(ElementMatchers.named(paramsArr[j]))).and(params);
                    }
                    // A non-empty return type narrows the match to that type or its subtypes.
                    // Without one, any non-void return matches, and void methods are left to
                    // GenericMethodReturnsVoidProbe.
                    if (retType != null && retType.length() > 0) {
                        ret = ElementMatchers.returns(ElementMatchers.hasSuperType(ElementMatchers.named(probeConfig.getReturnType())))
                            .and(ElementMatchers.named(probeConfig.getMethodName()))
                                .and(params)
                                .and(ElementMatchers.not(ElementMatchers.isStatic()));
                    } else {
                        ret = ElementMatchers.named(probeConfig.getMethodName())
                            .and(params)
                            .and(ElementMatchers.not(ElementMatchers.isStatic()))
                            .and(ElementMatchers.not(ElementMatchers.returns(TypeDescription.VOID)));
                    }
                } else {
                    if (retType != null && retType.length() > 0) {
                        ret = ElementMatchers.returns(ElementMatchers.hasSuperType(ElementMatchers.named(probeConfig.getReturnType())))
                            .and(ElementMatchers.named(probeConfig.getMethodName()))
                                .and(ElementMatchers.not(ElementMatchers.isStatic()));
                    } else {
                        ret = ElementMatchers.named(probeConfig.getMethodName())
                            .and(ElementMatchers.not(ElementMatchers.isStatic()))
                            .and(ElementMatchers.not(ElementMatchers.returns(TypeDescription.VOID)));
                    }
                }
            }
        }
        if (ApmTracer.getLogger().isDebugEnabled()) {
            String methodMatcher = "None";
            if (ret != null) methodMatcher = ret.toString();
            ApmTracer.getLogger().debug("GenericMethodProbe - getMethodMatcher - {}", methodMatcher);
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
        // The second name differs from the void probe's, so the two can be grouped apart.
        return Arrays.asList("agent-ext", "generic-method");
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
     * @return The class used to advise and instrument the bytecode of the target classes
     */
    @Override
    public Class<?> getAdviceClass() {
        // The advice methods are the static methods of this class itself.
        return GenericMethodProbe.class;
    }

}
