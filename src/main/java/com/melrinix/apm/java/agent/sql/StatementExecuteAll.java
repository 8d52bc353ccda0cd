/*
 * Wraps each execute-family call on a JDBC statement in a trace element. Entry advice starts a
 * trace of type SQL_STORED_PROCEDURE and tags the current element with the name of the execute
 * method. Exit advice runs on return or on exception, finishes that trace, and passes along any
 * thrown Throwable. The shared probeState local records how far each step got. The exit side
 * therefore finishes only traces that were started, and aborts the transaction when finishing
 * fails.
 */
package com.melrinix.apm.java.agent.sql;

import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.isInterface;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.named;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.not;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;

import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class StatementExecuteAll extends ApmInstrumentation {

  @Nullable
	public static ApmTracer tracer;
  public static @Nullable String probeClass;

  public StatementExecuteAll(ApmTracer tracer) {
    probeClass = StatementExecuteAll.class.getSimpleName();
    StatementExecuteAll.tracer = tracer;
  }

  @Advice.OnMethodEnter(suppress = Throwable.class)
  private static void onBeforeExecute(@Advice.Origin("#t") String className,
      @Advice.Origin("#m") String methodName,
      @Advice.Origin String fullyQualifiedMethodName,
      @Advice.Local("probeState") int probeState,
      @Advice.This Statement statement) {

    if (tracer != null && tracer.isActive() && tracer.isDbTracingEnabled()) {

      try {
        // probeState is set to 1 right after this call, so a later failure in this method still
        // lets the exit advice finish the started trace. A failure here leaves 300 and no finish.
        tracer.startTrace(className, methodName, fullyQualifiedMethodName, "SQL_STORED_PROCEDURE", "SQL_STORED_PROCEDURE", null);

        probeState = 1;

        ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,
            className, methodName, fullyQualifiedMethodName);

        TransactionElementContext context = tracer.getCurrentTransactionElementContext();
        TransactionContext txnContext = tracer.getTransactionContext();
        // record which execute method was called
        if (statement != null && context != null && txnContext != null) {
            // Stores the method name, e.g. executeBatch, under SQL_ExecuteAll on the current
            // element so the trace shows which execute variant ran.
            context.setContextData("SQL_ExecuteAll", methodName, true);
        }

      } catch (Exception e) {
        ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
        if (probeState != 1) {
          probeState = 300;
        }
      }
    }
  }

  @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
  public static void onAfterExecute(
      @Advice.Origin("#t") String className,
      @Advice.Origin("#m") String methodName,
      @Advice.Origin String fullyQualifiedMethodName,
      @Advice.Local("probeState") int probeState,
      @Advice.Thrown @Nullable Throwable t) {

    // isDbTracingEnabled is not rechecked, so a trace started on entry is still finished if
    // database tracing is switched off in between.
    if (tracer != null && probeState == 1 && tracer.isActive()) {
      probeState = 2;
      try {
        ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,
            className, methodName, fullyQualifiedMethodName);

        // States 2, 3 and 4 mark progress: 3 means finishTrace was entered, 4 that it returned.
        probeState = 3;

        tracer.finishTrace(fullyQualifiedMethodName, t, null);

        probeState = 4;

        ApmTracer.getLogger().debug("Finished StatementExecuteAll");

      } catch (Exception e) {
        ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);

        try {
          // State 3 means finishTrace itself threw, so it is not retried and the transaction is
          // aborted instead; in any other state finishing is attempted once more.
          if (probeState != 3) {
            tracer.finishTrace(fullyQualifiedMethodName, t, null);
          } else {
            tracer.abortTransaction("Failed to pop stack", e);
          }

        } catch (Exception ee) {
          ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ", probeClass, probeState,
              fullyQualifiedMethodName, ee);
          // If the second attempt also fails, the transaction is aborted.
          tracer.abortTransaction("Failed to pop stack", ee);
        }
      }
    }
  }

  @Override
  public ElementMatcher<? super TypeDescription> getTypeMatcher() {
    // Matches every concrete Statement implementation, which includes prepared and callable
    // statements.
    return hasSuperType(named("java.sql.Statement")).and(not(isInterface()));
  }

  @Override
  public ElementMatcher<? super MethodDescription> getMethodMatcher() {
    ApmTracer.getLogger().debug("StatementExecuteAll.execute");
    // Matches by name only, so every overload of these methods is instrumented, e.g. both
    // execute(String) and the no-argument execute() of a PreparedStatement.
    return named("execute").or(named("executeQuery")).or(named("executeUpdate")).or(named("executeLargeUpdate"))
        .or(named("executeBatch")).or(named("executeLargeBatch")).or(named("execute"));
  }

  @Override
  public Collection<String> getInstrumentationGroupNames() {
    return Arrays.asList("exit-point", "sql", "sql-statement-execute-all");
  }

}
