/*
 * Captures the values bound through setArray on concrete CallableStatement classes, for reporting
 * on the statement. The enter advice turns the Array into a list of strings. It reuses a list
 * stored for that exact Array object under SQL_ARRAYS when one exists, and otherwise reads the
 * values from the Array itself. It adds them to the SQLData found by the statement's identity
 * hash, and to the INPUT_STRINGS_ARRAY list kept in the "STORED_PROCEDURE_CALL" partial data. No
 * trace is started; the exit advice only logs when enter set probeState to 1. The constructor
 * fills the static tracer and probeClass that the static advice methods read.
 */
package com.melrinix.apm.java.agent.sql;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.Argument;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.Local;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.OnMethodEnter;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.OnMethodExit;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.Origin;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.This;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice.Thrown;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class CallableStatementSetArray extends ApmInstrumentation {

  /**
   * Set by the constructor; while it is null, both advice methods return at once.
   */
  @Nullable
  public static ApmTracer tracer;
  /**
   * Used only as the prefix in log messages.
   */
  @Nullable
  public static String probeClass;

  public CallableStatementSetArray(ApmTracer tracer) {
    probeClass = "CallableStatementSetArray";
    CallableStatementSetArray.tracer = tracer;
  }

  /**
   * The receiver is bound as a PreparedStatement, and the Array comes from argument 1 of setArray.
   */
  @OnMethodEnter(suppress = Throwable.class)
  private static void onBeforeExecute(
    @Origin("#t") String className,
    @Origin("#m") String methodName,
    @Local("probeState") int probeState,
    @Origin String fullyQualifiedMethodName,
    @This PreparedStatement preparedStatement,
    @Argument(1) Array array) {


    // Unlike the socket probe, both an active tracer and enabled database tracing are required.
    if (tracer == null || !tracer.isActive() || !tracer.isDbTracingEnabled()) {
      return;
    }
    try {
      ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);
      TransactionContext context = tracer.getTransactionContext();
      // With no transaction context or a null array, nothing is recorded, yet probeState still
      // becomes 1 below.
      if (context != null && array != null) {
        // The lookup is keyed on the identity of the Array object, so a stored list is used only
        // for that same instance, not for an equal one.
        TransactionContext.IdentityHashPartialData pdarr = context.getPartialIdHashData("SQL_ARRAYS");
        ArrayList<String> arrVals = null;
        if (pdarr == null) {
          ApmTracer.getLogger().debug("CallableStatementSetArray: SQL_ARRAYS not found {}", fullyQualifiedMethodName);
        } else {
          arrVals = (ArrayList<String>) pdarr.getData(array);
        }
        if (arrVals == null) {
          ApmTracer.getLogger().debug("CallableStatementSetArray: Array values not found {}", fullyQualifiedMethodName);
          try {
            String typeName = array.getBaseTypeName();
            // Binary and LOB element types are not read; the list gets a single marker with the
            // type name, for example base type "BLOB" gives ["Array_Value_Type_SKIP-BLOB"].
            if (typeName.toUpperCase().contains("BLOB") || typeName.toUpperCase().contains("CLOB")
              || typeName.toUpperCase().contains("VARBINARY") || typeName.toUpperCase().contains("BINARY")) {
              arrVals = new ArrayList<>();
              arrVals.add("Array_Value_Type_SKIP-" + typeName);

            } else {
              // The values are read through getArray, so an array of {1, 2} gives ["1", "2"]. A
              // primitive array fails the cast, and a null element fails in toString; either way
              // the generic catch below replaces the list with one NULL marker.
              Object[] ar = (Object[]) array.getArray();
              arrVals = new ArrayList<>();
              for (Object o : ar) {
                arrVals.add(o.toString());
              }
            }
          } catch (SQLException e) {
            // On any failure the list holds just one entry carrying the exception message, so
            // later steps always get a non-null list.
            ApmTracer.getLogger().debug("CallableStatementSetArray: SQL Exception fetching values from array , {}, {}", fullyQualifiedMethodName, e);
            arrVals = new ArrayList<>();
            arrVals.add("Array_Value_Type_NULL-" + e.getMessage());
          } catch (Exception e) {
            ApmTracer.getLogger().debug("CallableStatementSetArray: Exception fetching values from array , {} {}", fullyQualifiedMethodName, e);
            arrVals = new ArrayList<>();
            arrVals.add("Array_Value_Type_NULL-" + e.getMessage());
          }
        }
        // SQLData is looked up by the statement's identity hash code; when none is found the
        // values are only added to the partial data below.
        TransactionContext.SQLData sqlData = context.getSqlData(System.identityHashCode(preparedStatement));
        if (sqlData != null) {
          ApmTracer.getLogger().debug("CallableStatementSetArray: Found sqlData in {}", fullyQualifiedMethodName);
          for (String s : arrVals) {
            sqlData.addStringValue(s);
          }
        } else {
          ApmTracer.getLogger().debug("CallableStatementSetArray: Failed to find sqlData in {}", fullyQualifiedMethodName);
        }

        // Created and stored when missing, so the values below are kept even if no earlier step
        // set up the stored-procedure data.
        TransactionContext.PartialData pd = context.getPartialData("STORED_PROCEDURE_CALL");
        if (pd == null) {
          pd = new TransactionContext.PartialData();
          context.putPartialData("STORED_PROCEDURE_CALL", pd);
          ApmTracer.getLogger().debug("CallableStatementSetArray.setString: missing partial data, using {}", preparedStatement.toString());
        }
        Object inputArr = pd.getData("INPUT_STRINGS_ARRAY");
        // Created once and stored; later calls append to the same list, so values build up in call
        // order.
        if (inputArr == null) {
          inputArr = new ArrayList<String>();
          pd.setData("INPUT_STRINGS_ARRAY", inputArr);
        }

        // Used only for the debug log, though it is built whether or not debug logging is on.
        StringBuffer sBuf = new StringBuffer();
        for (String s : arrVals) {
          ((ArrayList<String>) inputArr).add(s);
          sBuf.append(s);
          sBuf.append(" ");
        }
        if (ApmTracer.getLogger().isDebugEnabled()) {
          ApmTracer.getLogger().debug("CallableStatementSetArray value: {}", sBuf.toString());
        }
      }
      // Set only after recording finished; the catch turns an earlier failure into 300, so exit
      // does nothing.
      probeState = 1;
    } catch (Exception e) {
      ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
      if (probeState != 1) {
        probeState = 300;
      }
    }

  }

  /**
   * Only logs; the thrown value t is bound but not used.
   */
  @OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
  public static void onAfterExecute(
    @Origin("#t") String className,
    @Origin("#m") String methodName,
    @Origin String fullyQualifiedMethodName,
    @Local("probeState") int probeState,
    @Thrown @Nullable Throwable t) {
    if (tracer == null || probeState != 1 || !tracer.isActive() || !tracer.isDbTracingEnabled()) {
      return;
    }
    probeState = 2;
    ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);
  }


  @Override
  public ElementMatcher<? super TypeDescription> getTypeMatcher() {
    // Limited to concrete classes, since the advice is applied to method bodies.
    return ElementMatchers.hasSuperType(ElementMatchers.named("java.sql.CallableStatement"))
      .and(ElementMatchers.not(ElementMatchers.isInterface())); // Exclude interfaces
  }

  @Override
  public ElementMatcher<? super MethodDescription> getMethodMatcher() {
    // Matches two-argument setArray methods whose second parameter is java.sql.Array, such as
    // setArray(int, Array).
    return ElementMatchers.named("setArray")
      .and(ElementMatchers.takesArguments(2))
      .and(ElementMatchers.takesArgument(1, ElementMatchers.named("java.sql.Array")));

  }


  @Override
  public Collection<String> getInstrumentationGroupNames() {
    return Arrays.asList("exit-point", "sql", "sql-statement-setArray");
  }

}
