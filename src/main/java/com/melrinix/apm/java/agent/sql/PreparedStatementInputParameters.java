/*
 * Collects the string values bound to JDBC prepared statements so the execute advice can report
 * them as SqlString__Input-N entries. On each setString or setNString call, the value is appended
 * to the statement's SQLData, found by identity hash. When no SQLData exists, it goes instead to
 * an INPUT_STRINGS_ARRAY list inside the shared PD_SQL partial data, which is created on demand.
 * PreparedStatementExecuteWithResultSet later reads that list and clears it. The exit advice only
 * updates probeState and logs, and opens or closes no trace.
 */
package com.melrinix.apm.java.agent.sql;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionContext.PartialData;
import com.melrinix.apm.java.agent.impl.context.TransactionContext.SQLData;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.isInterface;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.named;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.not;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.takesArgument;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * This instrumentation captures the setstring methods of the preparedstatement class<p>
 */
public class PreparedStatementInputParameters extends ApmInstrumentation {
    /**
     * Static so the inlined advice can reach it; the constructor sets it, and both advices return
     * early while it is null.
     */
    @Nullable
    public static ApmTracer tracer;
    @Nullable
    public static String probeClass;

    public PreparedStatementInputParameters(ApmTracer tracer) {
        probeClass = PreparedStatementInputParameters.class.getSimpleName();
        PreparedStatementInputParameters.tracer = tracer;
    }

    /**
     * inputStr is argument 1, the value being bound. Argument 0, the parameter index, is not read,
     * so values are kept in call order: setString(2, "b") then setString(1, "a") stores b before
     * a.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(@Advice.Origin("#t") String className,
                                        @Advice.Origin("#m") String methodName,
                                        @Advice.Origin
                                                String fullyQualifiedMethodName,
                                        @Advice.Local("probeState") int probeState,
                                        @Advice.This PreparedStatement preparedStatement,
                                        @Advice.Argument(1) String inputStr) {
        if (tracer == null || !tracer.isActive() || !tracer.isDbTracingEnabled()) {
            return;
        }

        try {

            ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",
                                        probeClass, className, methodName, fullyQualifiedMethodName);

            TransactionContext context = tracer.getTransactionContext();

            // Null values and a missing transaction context record nothing and leave probeState at
            // 0.
            if (inputStr != null && context != null) {

                // Get the context for this instrumented object
                SQLData sqlData = context.getSqlData(System.identityHashCode(preparedStatement));

                if (sqlData != null) {
                    ApmTracer.getLogger().debug("PreparedStatementInputParameters.setString: Found sqlData in {}", fullyQualifiedMethodName);

                    //Just add the string value to the object context
                    sqlData.addStringValue(inputStr);

                } else {
                    ApmTracer.getLogger().debug("PreparedStatementInputParameters.setString: Failed to find sqlData in {}", fullyQualifiedMethodName);

                    // Fall back to the partial data kept under PD_SQL
                    PartialData pd = context.getPartialData("PD_SQL");

                    // Every statement in the transaction that lacks SQLData shares this one entry,
                    // so their values collect in one list until the execute advice clears it.
                    if (pd == null) {
                        pd = new PartialData();
                        context.putPartialData("PD_SQL", pd);
                        ApmTracer.getLogger().debug("PreparedStatementInputParameters.setString: missing partial data, using {}", preparedStatement.toString());
                    }

                    // The list is stored as an Object and cast back when adding; creating it on
                    // first use lets later calls append to the same list.
                    Object inputArr = pd.getData("INPUT_STRINGS_ARRAY");

                    if (inputArr == null) {
                        inputArr = new ArrayList<String>();
                        pd.setData("INPUT_STRINGS_ARRAY", inputArr);
                    }

                    ((ArrayList<String>) inputArr).add(inputStr);
                }

                ApmTracer.getLogger().debug("PreparedStatement.setString value: {}", inputStr);

                // State 1 records that a value was stored; the exit advice uses it only to decide
                // whether to log.
                probeState = 1;
            }
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            // A failure after the value was stored keeps state 1; an earlier failure sets 300,
            // which makes the exit advice return.
            if (probeState != 1) {
                probeState = 300;
            }
        }


    }

    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin("#t") String className,
                                      @Advice.Origin("#m") String methodName,
                                      @Advice.Origin
                                              String fullyQualifiedMethodName,
                                      @Advice.Local("probeState") int probeState,
                                      @Advice.Thrown @Nullable Throwable t) {

        // Unlike the execute advice, this also rechecks isDbTracingEnabled, so turning DB tracing
        // off between enter and exit skips the log.
        if (tracer == null || probeState != 1 || !tracer.isActive() || !tracer.isDbTracingEnabled()) {
            return;
        }

        probeState = 2;

        ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",
                                    probeClass, className, methodName, fullyQualifiedMethodName);


    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {

        // Same type selection as the execute instrumentation, so parameter capture and execution
        // tracing apply to the same classes.
        return hasSuperType(
                named("java.sql.PreparedStatement"))
                .and(not(isInterface()))
                .and(not(hasSuperType(
                        named("java.sql.CallableStatement"))))
                ;
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {

        // or is applied before the and calls, so both names require exactly two arguments with a
        // String second argument, such as setString(int, String) and setNString(int, String).
        return named("setString")
                .or(named("setNString"))
                .and(takesArguments(2))
                .and(takesArgument(1, named("java.lang.String")));
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("exit-point", "sql", "sql-statement-input");
    }
}
