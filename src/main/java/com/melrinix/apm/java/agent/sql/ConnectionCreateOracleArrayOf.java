/*
 * Records the values passed to createOracleArray or createArrayOf calls whose second parameter is
 * declared as Object. These are calls on classes implementing oracle.jdbc.OracleConnection or
 * org.postgresql.PGConnection. The enter advice switches DB tracing off and starts a trace. The
 * exit advice switches it back on, renders the elements as text, and stores SQL_ARRAY_TYPE and
 * SQL_ARRAY on the current element context. It also records the element list under SQL_ARRAYS in
 * the transaction context, keyed by the returned Array, and then finishes the trace. The two
 * advice methods share only the probeState local and the static fields set by the constructor.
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

import java.sql.Array;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.isInterface;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.named;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.not;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.returns;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.takesArgument;

public class ConnectionCreateOracleArrayOf extends ApmInstrumentation {

    /**
     * The advice methods are static and read this field directly. Each construction overwrites it,
     * so every advised call uses the latest tracer, and null makes both advice methods return at
     * once.
     */
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static String probeClass;

    public ConnectionCreateOracleArrayOf(ApmTracer tracer) {
        ConnectionCreateOracleArrayOf.probeClass = "ConnectionCreateOracleArrayOf";
        ConnectionCreateOracleArrayOf.tracer = tracer;
    }

    /**
     * suppress swallows any Throwable from this method. probeState starts at 0 and ends as 0 when
     * the tracer is absent or inactive, 1 once startTrace has returned, and 300 when starting
     * failed. A failure after startTrace keeps it at 1, so the exit advice still finishes the
     * trace.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(@Advice.Origin("#t") String className,
                                        @Advice.Origin("#m") String methodName,
                                        @Advice.Origin String fullyQualifiedMethodName,
                                        @Advice.Local("probeState") int probeState,
                                        @Advice.This Connection connection,
                                        @Advice.Argument(0) String typeName,
                                        @Advice.Argument(1) Object elements) {

        if (tracer == null || !tracer.isActive()) {
            return;
        }

        ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",
                probeClass, className, methodName, fullyQualifiedMethodName);

        try {
            // Turned off before startTrace, so a failed start also leaves it off until the exit
            // advice restores it for any nonzero state.
            tracer.setDbTracingEnabled(false);

            tracer.startTrace(className, methodName, fullyQualifiedMethodName, "SQL_STORED_PROCEDURE",
                    "SQL_STORED_PROCEDURE", null);
            probeState = 1;

            tracer.getTransactionContext();
            ApmTracer.getLogger().debug("ConnectionCreateOracleArrayOf startTrace " + typeName);
        }
        catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ",
                    probeClass, probeState, fullyQualifiedMethodName, e);

            // 300 marks a start that failed before startTrace returned, so the exit advice only
            // turns DB tracing back on.
            if (probeState != 1) probeState = 300;    // Couldn't start trace
        }
    }

    /**
     * Also runs when the call throws; retArray is then null, so only finishTrace runs, with t set.
     * probeState moves to 2 while recording, 3 just before finishTrace, and 4 after it.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin("#t") String className,
                                      @Advice.Origin("#m")  String methodName,
                                      @Advice.Origin String fullyQualifiedMethodName,
                                      @Advice.Return Array retArray,
                                      @Advice.This Connection connection,
                                      @Advice.Local("probeState") int probeState,
                                      @Advice.Argument(0) String typeName,
                                      @Advice.Argument(1) Object elements,
                                      @Advice.Thrown @Nullable Throwable t) {

        // The enter advice turned DB tracing off once past its own isActive check.
        if (tracer != null && probeState != 0) tracer.setDbTracingEnabled(true);
        // States 0 and 300 have no trace to finish, so only state 1 with a still-active tracer
        // continues.
        if (tracer == null || probeState != 1 || !tracer.isActive()) {
            return;
        }

        probeState = 2;
        try {
            ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",
                    probeClass, className, methodName, fullyQualifiedMethodName);

            TransactionContext context = tracer.getTransactionContext();

            // elements is a plain Object here, so a String[] is taken first without any base-type
            // check. For example, {"a","b"} gives [a, b] and "a  b  ".
            if (elements != null && context != null && retArray != null) {
                ArrayList<String> stringArr = new ArrayList<>();
                StringBuffer stBuf = new StringBuffer();

                if ( elements instanceof String []) {
                    for (String s : (String [])elements) {
                        stringArr.add(s);
                        stBuf.append(s).append("  ");
                    }

                }
                else {
                    if (!retArray.getBaseTypeName().equalsIgnoreCase("CLOB") &&
                        !retArray.getBaseTypeName().equalsIgnoreCase("BLOB") &&
                        !retArray.getBaseTypeName().equalsIgnoreCase("VARBINARY"))   {

                        // A primitive array such as int[] is not an Object[], so this cast throws,
                        // and the catch then still finishes the trace. A null element shows as "null".
                        Object[] ar = (Object[]) elements;
                        for (Object s : ar) {
                            stringArr.add(String.valueOf(s));
                            stBuf.append(s).append("  ");
                        }
                    }
                }
                // An empty array still writes an empty SQL_ARRAY text and an empty list.
                final TransactionElementContext elemCtx = tracer.getCurrentTransactionElementContext();

                if (elemCtx != null) {
                    elemCtx.setContextData("SQL_ARRAY_TYPE", typeName, false);
                    elemCtx.setContextData("SQL_ARRAY", stBuf.toString(), false);
                }

                // A holder is created and registered only when getPartialIdHashData returns null
                // for this transaction.
                TransactionContext.IdentityHashPartialData pd =
                             context.getPartialIdHashData("SQL_ARRAYS");

                if (pd == null) {
                    pd = new TransactionContext.IdentityHashPartialData();
                    context.putPartialIdHashData("SQL_ARRAYS", pd);
                }
                pd.setData(retArray, stringArr);
            }

            // State 3 marks a failure inside finishTrace itself, which the catch answers by
            // aborting the transaction rather than finishing again.
            probeState = 3;
            tracer.finishTrace(fullyQualifiedMethodName, t, null);
            probeState = 4;
        }
        catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ",
                    probeClass, probeState, fullyQualifiedMethodName, e);
            // A failure while recording, at state 2, still finishes the trace. If that also
            // throws, the transaction is aborted, and suppress swallows anything thrown by the
            // abort.
            try {
                if (probeState != 3) {
                    tracer.finishTrace(fullyQualifiedMethodName, t, null);
                }
                else {
                    tracer.abortTransaction("Failed to pop stack", e);
                }
            }
            catch (Exception ee) {
                ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ",
                        probeClass, probeState, fullyQualifiedMethodName, ee);
                tracer.abortTransaction("Failed to pop stack", ee);
            }
        }
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        // not(isInterface()) applies to both alternatives of the or.
        return hasSuperType(named("oracle.jdbc.OracleConnection")).or(hasSuperType(named("org.postgresql.PGConnection")))
                .and(not(isInterface()));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // takesArgument(1, named("java.lang.Object")) matches only a parameter declared as Object,
        // not Object[], so methods of that other shape are not advised here.
        return (named("createOracleArray").or(named("createArrayOf")))
               .and(returns(hasSuperType(named("java.sql.Array"))))
               .and(takesArgument(0, named("java.lang.String")))
               .and(takesArgument(1, named("java.lang.Object")));
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("exit-point", "sql", "sql-create-array-of");
    }
}
