/*
 * Records the attributes an application passes to createStruct(String, Object[]) on classes
 * implementing java.sql.Connection or oracle.jdbc.OracleConnection. The enter advice switches DB
 * tracing off and starts a trace. The exit advice switches it back on, renders every attribute as
 * text, and stores SQL_STRUCT_TYPE and SQL_STRUCT on the current element context. It also records
 * the attribute list under SQL_STRUCTS in the transaction context, together with the returned
 * Struct, and then finishes the trace. The two advice methods share only the probeState local and
 * the static fields set by the constructor.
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

import java.sql.Connection;
import java.sql.Struct;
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

public class ConnectionCreateStruct extends ApmInstrumentation {

    /**
     * The advice methods are static and read this field directly. Each construction overwrites it,
     * so all advised calls use the latest tracer, and null turns both advice methods into no-ops.
     */
    @Nullable
    public static ApmTracer tracer;

    @Nullable
    public static String probeClass;

    public ConnectionCreateStruct(ApmTracer tracer) {
        ConnectionCreateStruct.probeClass = "ConnectionCreateStruct";
        ConnectionCreateStruct.tracer = tracer;
    }

    /**
     * suppress keeps any Throwable from reaching the application. probeState starts at 0 and ends
     * as 0 when tracing is off, 1 once startTrace has returned, and 300 when starting failed. An
     * exception after startTrace leaves 1, so the exit advice still finishes the trace.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(@Advice.Origin("#t") String className,
                                        @Advice.Origin("#m") String methodName,
                                        @Advice.Origin String fullyQualifiedMethodName,
                                        @Advice.This Connection connection,
                                        @Advice.Argument(0) String typeName,
                                        @Advice.Local("probeState") int probeState,
                                        @Advice.Argument(1) Object [] elements) {

        if (tracer == null || !tracer.isActive()) {
            return;
        }

        ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",
                probeClass, className, methodName, fullyQualifiedMethodName);

        try {
            // Switched off before startTrace, so it stays off even if the start fails; the exit
            // advice restores it for every nonzero state.
            tracer.setDbTracingEnabled(false);

            tracer.startTrace(className, methodName, fullyQualifiedMethodName, "SQL_STORED_PROCEDURE",
                    "SQL_STORED_PROCEDURE", null);
            probeState = 1;

            tracer.getTransactionContext();
            ApmTracer.getLogger().debug("ConnectionCreateStruct startTrace " + typeName);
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
     * Also runs when createStruct throws. retStruct is then null, so recording is skipped and
     * finishTrace receives the Throwable as t. probeState moves to 2 while recording, 3 just
     * before finishTrace, and 4 after it.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin("#t") String className,
                                      @Advice.Origin("#m")  String methodName,
                                      @Advice.Origin String fullyQualifiedMethodName,
                                      @Advice.Return Struct  retStruct,
                                      @Advice.This Connection connection,
                                      @Advice.Argument(0) String typeName,
                                      @Advice.Local("probeState") int probeState,
                                      @Advice.Argument(1) Object [] elements,
                                      @Advice.Thrown @Nullable Throwable t) {

        // The enter advice turned DB tracing off once past its own isActive check.
        if (tracer != null && probeState != 0) tracer.setDbTracingEnabled(true);
        // Only state 1 has a started trace; 0 and 300 stop after DB tracing is restored, as does a
        // tracer that has become inactive.
        if (tracer == null || probeState != 1 || !tracer.isActive()) {
            return;
        }

        probeState = 2;
        try {
            ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",
                    probeClass, className, methodName, fullyQualifiedMethodName);

            TransactionContext context = tracer.getTransactionContext();
            // A null argument, a missing context or a null result skips recording, but the trace
            // is still finished below.
            if (elements != null && context != null && retStruct != null) {
                ArrayList<String> stringArr = new ArrayList<>();
                StringBuffer stBuf = new StringBuffer();

                // Every attribute goes through toString, so {1,"x"} gives "1  x  ". There is no
                // type filter here, and a null attribute shows as "null".
                for (Object s : elements) {
                    stringArr.add(String.valueOf(s));
                    stBuf.append(s).append("  ");
                }

                // An empty attribute array still stores an empty SQL_STRUCT text and an empty
                // list.
                final TransactionElementContext elemCtx = tracer.getCurrentTransactionElementContext();
                if (elemCtx != null ) {
                    elemCtx.setContextData("SQL_STRUCT_TYPE", typeName, false);
                    elemCtx.setContextData("SQL_STRUCT", stBuf.toString(), false);
                }

                // A holder is created and registered only when getPartialIdHashData returns null
                // for this transaction.
                TransactionContext.IdentityHashPartialData pd =
                                context.getPartialIdHashData("SQL_STRUCTS");

                if (pd == null) {
                    pd = new TransactionContext.IdentityHashPartialData();
                    context.putPartialIdHashData("SQL_STRUCTS", pd);
                }
                pd.setData(retStruct, stringArr);
            }

            // State 3 tells the catch that finishTrace itself failed, so it aborts the transaction
            // rather than finishing twice.
            probeState = 3;
            tracer.finishTrace(fullyQualifiedMethodName, t, null);
            probeState = 4;
        }
        catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ",
                    probeClass, probeState, fullyQualifiedMethodName, e);
            // A recording failure, at state 2, still finishes the trace. If that throws too, the
            // transaction is aborted, and suppress swallows anything the abort throws.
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
        // The trailing and(not(isInterface())) applies to both alternatives of the or.
        return hasSuperType(named("java.sql.Connection")).or(hasSuperType(named("oracle.jdbc.OracleConnection")))
                .and(not(isInterface()));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
      // Exact parameter types are required, which the advice relies on by binding Argument(1) as
      // Object[] and the return value as Struct.
      return named("createStruct")
                .and(returns(hasSuperType(named("java.sql.Struct"))))
                .and(takesArgument(0, named("java.lang.String")))
                .and(takesArgument(1, named("java.lang.Object[]")));
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // The first two group names are shared with both array probes; the third is specific to
        // this one.
        return Arrays.asList("exit-point", "sql", "sql-create-struct");
    }
}
