/*
 * Captures the values bound through PreparedStatement.setArray so they can be reported with the
 * traced SQL. Byte Buddy inlines the static enter and exit advice into each matching setArray
 * method, and that advice reaches the tracer through static fields filled in by the constructor.
 * On entry the values come from data kept in the transaction context under SQL_ARRAYS, or are read
 * from the Array itself when nothing is kept there. They are then appended to the statement's SQL
 * data and to the shared PD_SQL partial data. The exit advice only logs.
 */
package com.melrinix.apm.java.agent.sql;

import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.isInterface;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.named;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.not;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.takesArgument;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.takesArguments;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class PreparedStatementSetArray extends ApmInstrumentation {

  /**
   * Static so the inlined advice can reach it; each new instance replaces the value, so the advice
   * uses the last one constructed. The advice does nothing while it is null.
   */
  @Nullable
	public static ApmTracer tracer;
  public static @Nullable String probeClass;

  public PreparedStatementSetArray(ApmTracer tracer) {
    probeClass = PreparedStatementSetArray.class.getSimpleName();
    PreparedStatementSetArray.tracer = tracer;
  }

  /**
   * Runs before the body of setArray, and suppress swallows any Throwable so the application's
   * call goes on unaffected. probeState is an advice local shared with onAfterExecute for the same
   * call and starts at 0. It becomes 1 only once the values are recorded, and 300 if an exception
   * interrupts.
   */
  @Advice.OnMethodEnter(suppress = Throwable.class)
  private static void onBeforeExecute(@Advice.Origin("#t") String className,
      @Advice.Origin("#m") String methodName,
      @Advice.Origin String fullyQualifiedMethodName,
      @Advice.Local("probeState") int probeState,
      @Advice.This PreparedStatement preparedStatement,
      @Advice.Argument(1) Array array) {

    if (tracer != null && tracer.isActive() && tracer.isDbTracingEnabled()) {

      try {
        ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,
            className, methodName, fullyQualifiedMethodName);

        TransactionContext context = tracer.getTransactionContext();
        
        // A null Array has no values to record, so setArray(i, null) leaves everything untouched
        // and probeState stays 0.
        if(context != null && array != null) {
          
          // grab the array values
          TransactionContext.IdentityHashPartialData pdarr = context.getPartialIdHashData("SQL_ARRAYS");
          ArrayList<String> arrVals = null;
          if(pdarr == null) {
            ApmTracer.getLogger().debug("PreparedStatementSetArray: SQL_ARRAYS not found {}", fullyQualifiedMethodName);
          } else {
            // The Array object itself is the lookup key; a hit skips reading the array entirely.
            arrVals = (ArrayList<String>)pdarr.getData(array);
          }
  
          if(arrVals == null) {
            ApmTracer.getLogger().debug("PreparedStatementSetArray: Array values not found {}", fullyQualifiedMethodName);
            // unable to find matching data, try to read from array
            try {
              // Binary and large-object base types are not expanded but recorded as one marker
              // entry, e.g. a base type of VARBINARY gives the single value
              // Array_Value_Type_SKIP-VARBINARY. A null type name throws here and lands in the
              // generic catch.
              String typeName = array.getBaseTypeName();
              if(typeName.toUpperCase().contains("BLOB") || typeName.toUpperCase().contains("CLOB") ||
                 typeName.toUpperCase().contains("VARBINARY") || typeName.toUpperCase().contains("BINARY")) {
                arrVals = new ArrayList<String>();
                arrVals.add("Array_Value_Type_SKIP-" + typeName);
              } else {
                // Each element becomes its String.valueOf form, so {1, null, 3} gives "1", "null",
                // "3". If getArray returns a primitive array the cast throws and the generic catch
                // records a marker instead.
                Object[] ar = (Object[])array.getArray();
                arrVals = new ArrayList<String>();
                for(Object o : ar) {
                  arrVals.add(String.valueOf(o));
                }
              }
            } catch(SQLException e) {
              // Any failure while reading still yields exactly one entry, Array_Value_Type_NULL-
              // followed by the exception message, so the steps below never see a null list.
              ApmTracer.getLogger().debug("PreparedStatementSetArray: SQL Exception fetching values from array , {}, {}", fullyQualifiedMethodName, e);
              arrVals = new ArrayList<String>();
              arrVals.add("Array_Value_Type_NULL-" + e.getMessage());
            } catch(Exception e) {
              ApmTracer.getLogger().debug("PreparedStatementSetArray: Exception fetching values from array, {} {}", fullyQualifiedMethodName, e);
              arrVals = new ArrayList<String>();
              arrVals.add("Array_Value_Type_NULL-" + e.getMessage());
            }
          }
          
          // SQL data is keyed by the statement's identity hash code; when an entry exists the
          // values are appended in order after whatever was bound earlier.
          TransactionContext.SQLData sqlData = context.getSqlData(System.identityHashCode(preparedStatement));
          if(sqlData != null) {
            ApmTracer.getLogger().debug("PreparedStatementSetArray: Found sqlData in {}", fullyQualifiedMethodName);
            for(String s : arrVals) {
              sqlData.addStringValue(s);
            }
          }
          ApmTracer.getLogger().debug("PreparedStatementSetArray: Failed to find sqlData in {}", fullyQualifiedMethodName);
          
          // the values are also kept in the partial data
          TransactionContext.PartialData pd = context.getPartialData("PD_SQL");
          // if not found go ahead anyway using empty partial data
          if(pd == null) { 
            pd = new TransactionContext.PartialData();
            // Storing the new object lets later parameter probes in the same transaction append to
            // the same partial data.
            context.putPartialData("PD_SQL", pd);
            ApmTracer.getLogger().debug("PreparedStatementSetArray.setString: missing partial data, using {}", preparedStatement.toString());
          }
          
          Object inputArr = pd.getData("INPUT_STRINGS_ARRAY");
          if(inputArr == null) {
            // Created on first use and kept in PD_SQL, so values from successive calls accumulate
            // in one list in call order.
            inputArr = new ArrayList<String>();
            pd.setData("INPUT_STRINGS_ARRAY", inputArr);
          }
          // A space-separated copy used only for the debug message, e.g. "1 null 3 ".
          StringBuffer sBuf = new StringBuffer();
          for(String s : arrVals) {
            ((ArrayList<String>)inputArr).add(s);
            sBuf.append(s);
            sBuf.append(" ");
          }
          if(ApmTracer.getLogger().isDebugEnabled()) {
            ApmTracer.getLogger().debug("PreparedStatementSetArray value: {}", sBuf.toString());
          }
          // Reached only after all values were recorded; the exit advice acts only on this value.
          probeState = 1;
        }

      } catch (Exception e) {
        ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", 
                                                          probeClass, probeState, fullyQualifiedMethodName, e);
        if(probeState != 1) {
          probeState = 300;
        }

      }
    }
  }

  /**
   * onThrowable makes this run whether setArray returns or throws; it acts only when the entry
   * advice reached state 1, moving it to 2 and logging.
   */
  @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
  public static void onAfterExecute(
      @Advice.Origin("#t") String className,
      @Advice.Origin("#m") String methodName,
      @Advice.Origin String fullyQualifiedMethodName,
      @Advice.Local("probeState") int probeState,
      @Advice.Thrown @Nullable Throwable t) {

    if (tracer != null && probeState == 1 && tracer.isActive() && tracer.isDbTracingEnabled()) {
      probeState = 2;
      ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,
          className, methodName, fullyQualifiedMethodName);
    }

  }

  @Override
  public ElementMatcher<? super TypeDescription> getTypeMatcher() {
    // Concrete classes implementing PreparedStatement, leaving out CallableStatement
    // implementations.
    return hasSuperType(named("java.sql.PreparedStatement")).and(not(isInterface())).and(not(hasSuperType(named("java.sql.CallableStatement"))));
  }

  @Override
  public ElementMatcher<? super MethodDescription> getMethodMatcher() {
    // Only the two-argument setArray whose second parameter is java.sql.Array, matching the
    // @Advice.Argument(1) binding in the entry advice.
    return named("setArray").and(takesArguments(2)).and(takesArgument(1, named("java.sql.Array")));
  }

  @Override
  public Collection<String> getInstrumentationGroupNames() {
    return Arrays.asList("exit-point", "sql", "sql-statement-setArray");
  }

}
