/*
 * Captures the values bound through setObject on concrete CallableStatement classes, for reporting
 * on the statement. The enter advice turns the bound object into a list of strings. It reuses a
 * list stored for that exact object under SQL_STRUCTS when one exists, and otherwise unpacks
 * Struct attributes, String arrays, SQL Array elements or the single value. It adds them to the
 * SQLData found by the statement's identity hash, and to the INPUT_STRINGS_ARRAY list in the
 * "STORED_PROCEDURE_CALL" partial data. The exit advice only logs when enter set probeState to 1.
 * The static tracer and probeClass are filled by the constructor.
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
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class CallableStatementSetObject extends ApmInstrumentation {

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

  public CallableStatementSetObject(ApmTracer tracer) {
    probeClass = "CallableStatementSetObject";
    CallableStatementSetObject.tracer = tracer;
  }

  /**
   * The value comes from argument 1, which may be any object, and is not only a Struct.
   */
  @OnMethodEnter(suppress = Throwable.class)
  private static void onBeforeExecute(
    @Origin("#t") String className,
    @Origin("#m") String methodName,
    @Origin String fullyQualifiedMethodName,
    @Local("probeState") int probeState,
    @This PreparedStatement preparedStatement,
    @Argument(1) Object structObj) {


    // Both an active tracer and enabled database tracing are required.
    if (tracer == null || !tracer.isActive() || !tracer.isDbTracingEnabled()) {
      return;
    }
    try {
      ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);
      TransactionContext context = tracer.getTransactionContext();
      // A null value records nothing, but probeState still becomes 1 below.
      if (context != null && structObj != null) {
        // The lookup is keyed on object identity, so a stored list applies only to this same
        // instance.
        TransactionContext.IdentityHashPartialData pdarr = context.getPartialIdHashData("SQL_STRUCTS");
        ArrayList<String> arrVals = null;
        if (pdarr == null) {
          ApmTracer.getLogger().debug("CallableStatementSetObject: SQL_STRUCTS not found {}", fullyQualifiedMethodName);
        } else {
          arrVals = (ArrayList<String>) pdarr.getData(structObj);
        }
        if (arrVals == null) {
          ApmTracer.getLogger().debug("CallableStatementSetObject: Struct values not found {}", fullyQualifiedMethodName);
          try {
            Object[] ar = null;
            // Shapes are tried in order: a Struct gives its attributes, a String[] is used as is,
            // and an Array gives getArray(). Anything else becomes one element, so Integer 42
            // gives ["42"].
            if (structObj instanceof Struct) {
              ar = ((Struct) structObj).getAttributes();
            } else if (structObj instanceof String[]) {
              ar = (String[]) structObj;
            } else if (structObj instanceof Array) {
              ar = (Object[]) ((Array) structObj).getArray();
            } else {
              ar = new Object[1];
              ar[0] = structObj;
            }
            arrVals = new ArrayList<>();
            // ar is null only when getAttributes or getArray returned null; then the list holds
            // one UNKNOWN marker.
            if (ar != null) {
              for (Object o : ar) {
                // A null element, or an Array of primitives failing the cast, throws; the catches
                // below replace the list with a single NULL marker carrying the message.
                arrVals.add(o.toString());
              }
            } else {
              arrVals.add("Struct_Value_Type_UNKNOWN");
            }
          } catch (SQLException e) {
            arrVals = new ArrayList<>();
            arrVals.add("Struct_Value_Type_NULL-" + e.getMessage());
          } catch (Exception e) {
            arrVals = new ArrayList<>();
            arrVals.add("Struct_Value_Type_NULL-" + e.getMessage());
          }
        }
        // SQLData is looked up by the statement's identity hash code; when none is found the
        // values are only added to the partial data below.
        TransactionContext.SQLData sqlData = context.getSqlData(System.identityHashCode(preparedStatement));
        if (sqlData != null) {
          ApmTracer.getLogger().debug("CallableStatementSetObject: Found sqlData in {}", fullyQualifiedMethodName);
          for (String s : arrVals) {
            sqlData.addStringValue(s);
          }
        } else {
          ApmTracer.getLogger().debug("CallableStatementSetObject: Failed to find sqlData in {}", fullyQualifiedMethodName);
        }

        // Created and stored when missing, so the values below are always kept in the
        // stored-procedure data.
        TransactionContext.PartialData pd = context.getPartialData("STORED_PROCEDURE_CALL");
        if (pd == null) {
          pd = new TransactionContext.PartialData();
          context.putPartialData("STORED_PROCEDURE_CALL", pd);
          ApmTracer.getLogger().debug("CallableStatementSetObject.setString: missing partial data, using {}", preparedStatement.toString());
        }
        Object inputArr = pd.getData("INPUT_STRINGS_ARRAY");
        // Created once and stored; later calls append to the same list in call order.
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
          ApmTracer.getLogger().debug("CallableStatementSetObject value: {}", sBuf.toString());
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
    // Matches any setObject whose second parameter is declared as Object, whatever the argument
    // count, such as setObject(int, Object) or setObject(int, Object, int).
    return ElementMatchers.named("setObject")
      .and(ElementMatchers.takesArgument(1, ElementMatchers.named("java.lang.Object")));

  }


  @Override
  public Collection<String> getInstrumentationGroupNames() {
    return Arrays.asList("exit-point", "sql", "sql-statement-setObject");
  }

}
