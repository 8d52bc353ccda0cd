/*
 * Records each call to a public set-prefixed method on concrete java.sql.Statement classes as a
 * traced exit call. The constructor stores the tracer in a static field, the matchers pick the
 * classes and methods, and the two advice methods are woven around every matched call. Enter
 * advice starts a trace and tags the current transaction element with the called method name, and
 * exit advice finishes that trace. The probeState advice local carries progress from enter to
 * exit, so exit finishes only a trace that enter actually opened.
 */
package com.melrinix.apm.java.agent.sql;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

/*
 * Instruments the public set* methods of java.sql.Statement implementations
 * and records the called method name as context data.
 */

public class StatementSetAll extends ApmInstrumentation {


    /**
     * Static because the advice bodies are woven into the instrumented classes and reach agent
     * state only through static members; it is null until a probe is constructed, and every advice
     * path checks it before use.
     */
    @Nullable
    public static ApmTracer tracer;
    /**
     * Label that prefixes this probe's log lines; set by the constructor.
     */
    @Nullable
    public static String probeClass ;


    /**
     * Each construction overwrites both static fields, so the last tracer passed in is the one all
     * woven advice uses.
     */
    public StatementSetAll(ApmTracer tracer) {
        // Name of the Probe used in Traces for Troubleshooting
        probeClass = "StatementSetAll";
        this.tracer = tracer;
    }

    /**
     * suppress = Throwable.class discards anything thrown here, so the set call itself still runs
     * when tracing fails.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(@Advice.Origin("#t") String className,
                                        @Advice.Origin("#m") String methodName,
                                        @Advice.Origin String fullyQualifiedMethodName,
                                        @Advice.Local("probeState") int probeState,
                                        @Advice.This Statement statement) {
        // Nothing is recorded unless a tracer exists, is active and has database tracing on;
        // probeState then stays 0 and the exit advice does nothing.
        if ((tracer != null) && tracer.isActive() && tracer.isDbTracingEnabled()) {
            try {
                tracer.startTrace(className, methodName, fullyQualifiedMethodName, "SQL_STORED_PROCEDURE", "SQL_STORED_PROCEDURE", null);
                // Set only after startTrace returns, so 1 means a trace is open and must be
                // finished at exit, even if a later step in this block throws.
                probeState = 1;
                ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,className, methodName, fullyQualifiedMethodName);

                TransactionContext txnContext = tracer.getTransactionContext();
                TransactionElementContext context =  tracer.getCurrentTransactionElementContext();


                // The method name is stored under the key StatementSetAll only when both contexts
                // exist; a call to setFetchSize, for example, stores setFetchSize.
                if ((statement != null) && (context != null) && (txnContext != null)) {
                    // capture method invocation
                    context.setContextData("StatementSetAll", methodName , true);
                }

            } catch (Exception e) {
                ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                // A failure before probeState reached 1 means startTrace itself failed; 300 keeps
                // the exit advice from finishing a trace that was never opened.
                if (probeState !=1) {
                    probeState = 300;
                }
            }
        }
    }

    /**
     * onThrowable makes this run also when the set method throws, with t holding that throwable,
     * which is handed to finishTrace so the trace closes in both cases.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin("#t") String className,
                                      @Advice.Origin("#m") String methodName,
                                      @Advice.Origin String fullyQualifiedMethodName,
                                      @Advice.Local("probeState") int probeState,
                                      @Advice.Thrown @Nullable Throwable t) {

        // Compares with 1 rather than non-zero, so both the untouched 0 and enter's failure marker
        // 300 skip finishing.
        if ((tracer != null) && (probeState == 1) && tracer.isActive() ) {
            probeState = 2;
            try {
                ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,className, methodName, fullyQualifiedMethodName);

                probeState = 3;
                tracer.finishTrace(fullyQualifiedMethodName, t, null);

                probeState = 4;
                ApmTracer.getLogger().debug("Finished StatementSetAll");

            } catch (Exception e) {
                ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                try {
                    // Any state other than 3 retries finishTrace; at 3 finishTrace itself threw,
                    // so the transaction is aborted instead of calling it a second time.
                    if (probeState !=3) {
                        tracer.finishTrace(fullyQualifiedMethodName, t, null);
                    } else {
                        tracer.abortTransaction("Failed to pop stack", e);
                    }
                } catch (Exception ee) {
                    ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ",  probeClass, probeState, fullyQualifiedMethodName, ee);
                    tracer.abortTransaction("Failed to pop stack", ee);
                }
            }
        }
    }


    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        // Matches any non-interface class with java.sql.Statement among its supertypes, including
        // subclasses of other matched classes.
        return ElementMatchers.hasSuperType(ElementMatchers.named("java.sql.Statement")).and(ElementMatchers.not(ElementMatchers.isInterface()));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        ApmTracer.getLogger().debug("StatementSetAll.execute");
        // Matches every public method whose name begins with set on a matched class, whatever its
        // parameters.
        return ElementMatchers.nameStartsWith("set").and(ElementMatchers.isPublic());
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("exit-point", "sql", "sql-statement-set-all");
    }

}
