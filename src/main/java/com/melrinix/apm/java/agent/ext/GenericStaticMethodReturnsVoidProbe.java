/*
 * Traces static methods that return void, as picked by one GenericMethodProbeConfig. The matchers
 * turn the config into Byte Buddy matchers that demand a void return, and the two static advice
 * methods are woven into each matched method. On entry the advice looks up the config by full
 * signature, pushes a stack element on the tracer and starts the generic probe with a null target.
 * On exit, including exits by exception, it reports the parameters with a null return value,
 * finishes the probe and, only when entry left probeState at 1, finishes the trace. Both advice
 * methods share probeState and methodContext through Byte Buddy locals and read tracer from a
 * static field set by init.
 */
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

public class GenericStaticMethodReturnsVoidProbe extends ApmInstrumentation {
    /**
     * Read only by the matchers; the advice looks its config up from the tracer by signature.
     */
    public GenericMethodProbeConfig extensionConfig = null;

    @Nullable
    public static ApmTracer tracer;
    @Nullable
    public static String probeClass;
    @Nullable
    public static GenericMethodUtil methodUtil;

    public GenericStaticMethodReturnsVoidProbe(ApmTracer t) {
        super();
        init(t);
    }

    /**
     * Called from the constructor and replaces the static fields it sets, so a later instance
     * changes the tracer used by the advice of all earlier ones.
     */
    static void init(ApmTracer t) {
        probeClass = "GenericStaticMethodReturnsVoidProbe";
        tracer = t;
    }

    /**
     * Runs before each matched method body, and suppress keeps its exceptions from reaching the
     * traced method. When no config is found, probeState stays 0 and methodContext null, so the
     * exit advice will not finish a trace.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(
            @Advice.Origin("#t") String className,
            @Advice.Origin("#m") String methodName,
            @Advice.Local("probeState") int probeState,
            @Advice.Local("methodContext") Object methodContext,
            @Advice.Origin String fullyQualifiedMethodName,
            @Advice.AllArguments Object[] args) {

        if (tracer == null)
            return;

        try {
            GenericMethodProbeConfig probeConfig = tracer.getMethodConfig(fullyQualifiedMethodName);
            if (probeConfig == null) {
                ApmTracer.getLogger().warn("Unable to find extension configuration for {}", fullyQualifiedMethodName);
                return;
            }

            // A returned state of 1 marks this call as owning a trace that the exit must close.
            probeState = GenericMethodUtil.pushStackElement(tracer, className, methodName, probeState, fullyQualifiedMethodName, probeConfig);
            TransactionElementContext tc = tracer.getCurrentTransactionElementContext();
            if (tc != null) {
                // A null target is passed because the method is static; the result is kept for
                // finishProbe on exit.
                methodContext = GenericMethodUtil.startProbe(null, args, probeConfig, tc);
            } else {
                ApmTracer.getLogger().warn("Transaction element context is null for {}", fullyQualifiedMethodName);
            }
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            // State 1 is kept so the exit still closes the trace; anything else becomes 300, which
            // never counts as owning one.
            if (probeState != 1) probeState = 300;
        }
    }

    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(
            @Advice.Origin String fullyQualifiedMethodName,
            @Advice.Local("probeState") int probeState,
            @Advice.Local("methodContext") Object methodContext,
            @Advice.AllArguments Object[] args,
            @Advice.Thrown @Nullable Throwable t) {

        if (tracer == null || !tracer.isActive())
            return;

        try {
            TransactionElementContext tc = tracer.getCurrentTransactionElementContext();
            GenericMethodProbeConfig probeConfig = tracer.getMethodConfig(fullyQualifiedMethodName);
            if (tc != null && probeConfig != null) {
                // null stands for the return value, since the method returns nothing.
                GenericMethodUtil.reportParameters(fullyQualifiedMethodName, args, null, probeConfig, tc);
                GenericMethodUtil.finishProbe(null, (MethodContext) methodContext, args, null, probeConfig);
            }

            // Only a call whose entry returned 1 closes the trace; a missing config or context
            // above skips reporting but not this step.
            if (probeState == 1) {
                tracer.finishTrace(fullyQualifiedMethodName, t, null);
                probeState = 4;
                ApmTracer.getLogger().debug("Popped method from stack - {}", fullyQualifiedMethodName);
            }
        } catch (Exception e) {
            // Second chance: a call that owns the trace retries finishTrace, any other call aborts
            // the transaction, and if that throws too the transaction is aborted with the new
            // exception.
            ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);

            try {
                if (probeState == 1)
                    tracer.finishTrace(fullyQualifiedMethodName, t, null);
                else
                    tracer.abortTransaction("Failed to pop stack", e);
            } catch (Exception ee) {
                ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, ee);
                tracer.abortTransaction("Failed to pop stack", ee);
            }
        }
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        ApmTracer.getLogger().debug("GenericStaticMethodReturnsVoidProbe - getTypeMatcher");
        ElementMatcher<? super TypeDescription> typeMatcher = null;

        // Yields null without a tracer or config; isSuperType widens the match to the named type
        // and its subtypes.
        if (tracer != null) {
            GenericMethodProbeConfig probeConfig = getExtensionConfig();
            if (probeConfig != null) {
                if (probeConfig.isSuperType()) {
                    typeMatcher = ElementMatchers.hasSuperType(ElementMatchers.named(probeConfig.getClassName()));
                } else {
                    typeMatcher = ElementMatchers.named(probeConfig.getClassName());
                }
            }
        }
        // toString is built only when debug logging is on.
        if (ApmTracer.getLogger().isDebugEnabled()) {
            String res = "None";
            if (typeMatcher != null) {
                res = typeMatcher.toString();
            }
            ApmTracer.getLogger().debug("GenericStaticMethodReturnsVoidProbe - getTypeMatcher - {}", res);
        }
        return typeMatcher;
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        ElementMatcher<? super MethodDescription> methodMatcher = null;

        if (tracer != null) {
            GenericMethodProbeConfig probeConfig = getExtensionConfig();
            if (probeConfig != null) {
                // Each listed parameter adds a takesArgument check for the named type or a subtype
                // at its index, without checking the argument count. For ["java.lang.String",
                // "int[]"] this yields takesArgument(1, int[]).and(takesArgument(0, String)).
                if (probeConfig.getParameters() != null && probeConfig.getParameters().length > 0) {
                    ElementMatcher<? super MethodDescription> argMatcher = null;
                    String[] parameters = probeConfig.getParameters();
                    for (int i = 0; i < parameters.length; ++i) {
                        if (i == 0) {
                            argMatcher = ElementMatchers.takesArgument(i, ElementMatchers.hasSuperType(ElementMatchers.named(parameters[i])));
                        } else {
                            argMatcher = ElementMatchers.takesArgument(i, ElementMatchers.hasSuperType(ElementMatchers.named(parameters[i]))).and(argMatcher);
                        }
                    }
                    // The void return check is always added, so no configured return type is
                    // consulted here.
                    methodMatcher = ElementMatchers.named(probeConfig.getMethodName()).and(argMatcher).and(ElementMatchers.isStatic()).and(ElementMatchers.returns(TypeDescription.VOID));
                } else {
                    methodMatcher = ElementMatchers.named(probeConfig.getMethodName())
                            .and(ElementMatchers.isStatic())
                            .and(ElementMatchers.returns(TypeDescription.VOID));
                }
            }
        }
        if (ApmTracer.getLogger().isDebugEnabled()) {
            String res = "None";
            if (methodMatcher != null) {
                res = methodMatcher.toString();
            }
            ApmTracer.getLogger().debug("GenericStaticMethodReturnsVoidProbe - getMethodMatcher - {}", res);
        }
        return methodMatcher;
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("agent-ext", "generic-static-method-returns-void");
    }

    @Override
    public boolean isExtension() {
        return true;
    }

    @Override
    public void setExtensionConfig(GenericMethodProbeConfig cfg) {
        extensionConfig = cfg;
    }

    @Override
    public GenericMethodProbeConfig getExtensionConfig() {
        return extensionConfig;
    }

    /**
     * The class itself supplies the advice, which is why the advice reads only static state.
     */
    @Override
    public Class<?> getAdviceClass() {
        return GenericStaticMethodReturnsVoidProbe.class;
    }
}
