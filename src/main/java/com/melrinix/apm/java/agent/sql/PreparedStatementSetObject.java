/*
 * Records the values bound through setObject on prepared statements so they appear with the traced
 * SQL. The static advice is inlined into each matching setObject overload and reaches the tracer
 * through static fields set by the constructor. On entry the bound object is first looked up in
 * the SQL_STRUCTS data kept in the transaction context; if nothing is there it is flattened into
 * strings according to its runtime type. The strings are appended to the statement's SQL data and
 * to the INPUT_STRINGS_ARRAY list in the PD_SQL partial data, and the exit advice only logs.
 */
package com.melrinix.apm.java.agent.sql;

import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.isInterface;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.named;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.not;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.takesArgument;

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
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class PreparedStatementSetObject extends ApmInstrumentation {

  /**
   * Shared with the inlined advice and replaced by whichever instance is constructed last.
   */
  @Nullable
	public static ApmTracer tracer;
  public static @Nullable String probeClass;

  public PreparedStatementSetObject(ApmTracer tracer) {
    probeClass = PreparedStatementSetObject.class.getSimpleName();
    PreparedStatementSetObject.tracer = tracer;
  }

  /**
   * Bound to argument 1, so every setObject overload with an Object there is covered, such as
   * setObject(int, Object) and setObject(int, Object, int). Exceptions are suppressed so the
   * driver call proceeds.
   */
  @Advice.OnMethodEnter(suppress = Throwable.class)
  private static void onBeforeExecute(@Advice.Origin("#t") String className,
      @Advice.Origin("#m") String methodName,
      @Advice.Origin String fullyQualifiedMethodName,
      @Advice.Local("probeState") int probeState,
      @Advice.This PreparedStatement preparedStatement,
      @Advice.Argument(1) Object structObj) {

    if (tracer != null && tracer.isActive() && tracer.isDbTracingEnabled()) {
      try {
        ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,
            className, methodName, fullyQualifiedMethodName);

        TransactionContext context = tracer.getTransactionContext();
        
        // Binding null records nothing.
        if(context != null && structObj != null) {
          Object[] ar = null;
          // grab the struct values
          TransactionContext.IdentityHashPartialData pdarr = context.getPartialIdHashData("SQL_STRUCTS");
          ArrayList<String> arrVals = null;
          if(pdarr == null) {
            ApmTracer.getLogger().debug("PreparedStatementSetObject: SQL_STRUCTS not found {}", fullyQualifiedMethodName);
          } else {
            // A list kept for this exact object wins over decoding it.
            arrVals = (ArrayList<String>)pdarr.getData(structObj);
          }
  
          if(arrVals == null) {
            ApmTracer.getLogger().debug("PreparedStatementSetObject: Struct values not found {}", fullyQualifiedMethodName);
            // unable to find matching data, try to read from struct
            try {
              // Decoding order: Struct attributes first, then a String[] taken as is, then an
              // Array's elements. Anything else becomes a one-element array, e.g. setObject(1, 42)
              // is later recorded as "42".
              if(structObj instanceof Struct) {
                  ar = ((Struct)structObj).getAttributes();
              } else if(structObj instanceof String[]) {
                ar = (String[])structObj;
              } else if(structObj instanceof Array) {  // should really check base type
                ar = (Object[])((Array)structObj).getArray();
              } else { // any other object is recorded as a single value
                ar = new Object[1];
                ar[0] = structObj;
              }

              arrVals = new ArrayList<String>();
              // ar is null only when getAttributes or getArray returned null, which is recorded as
              // the single entry Struct_Value_Type_UNKNOWN; null elements become "null".
              if(ar != null) {
                for(Object o : ar) {
                  arrVals.add(String.valueOf(o));
                }
              } else {
                arrVals.add("Struct_Value_Type_UNKNOWN");
              }
            } catch(SQLException e) {
              // As on the other failure path, the list ends up with one marker entry carrying the
              // exception message rather than staying null.
              arrVals = new ArrayList<String>();
              arrVals.add("Struct_Value_Type_NULL-" + e.getMessage());
            } catch(Exception e) {
              arrVals = new ArrayList<String>();
              arrVals.add("Struct_Value_Type_NULL-" + e.getMessage());
            }
          }
          
          // Looks up the statement's SQL data by identity hash code and appends each string when
          // an entry exists.
          TransactionContext.SQLData sqlData = context.getSqlData(System.identityHashCode(preparedStatement));
          if(sqlData != null) {
            ApmTracer.getLogger().debug("PreparedStatementSetObject: Found sqlData in {}", fullyQualifiedMethodName);
            for(String s : arrVals) {
              sqlData.addStringValue(s);
            }
          }
          ApmTracer.getLogger().debug("PreparedStatementSetObject: Failed to find sqlData in {}", fullyQualifiedMethodName);
          
          // the values are also kept in the partial data
          TransactionContext.PartialData pd = context.getPartialData("PD_SQL");
          // if not found go ahead anyway using empty partial data
          if(pd == null) { 
            pd = new TransactionContext.PartialData();
            // Registering the new partial data lets the next parameter probe in this transaction
            // find and extend it.
            context.putPartialData("PD_SQL", pd);
            ApmTracer.getLogger().debug("PreparedStatementSetObject.setString: missing partial data, using {}", preparedStatement.toString());
          }
          
          Object inputArr = pd.getData("INPUT_STRINGS_ARRAY");
          if(inputArr == null) {
            // Lazily created list under the same key the setArray probe writes, so bound values
            // from both accumulate in call order.
            inputArr = new ArrayList<String>();
            pd.setData("INPUT_STRINGS_ARRAY", inputArr);
          }
          StringBuffer sBuf = new StringBuffer();
          for(String s : arrVals) {
            ((ArrayList<String>)inputArr).add(s);
            sBuf.append(s);
            sBuf.append(" ");
          }
          if(ApmTracer.getLogger().isDebugEnabled()) {
            ApmTracer.getLogger().debug("PreparedStatementSetObject value: {}", sBuf.toString());
          }
        }
        // Set whenever the block finishes without an exception, including when there was no
        // context or the argument was null.
        probeState = 1;

      } catch (Exception e) {
        ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", 
                                                          probeClass, probeState, fullyQualifiedMethodName, e);
        // An exception before state 1 leaves 300, which the exit advice ignores.
        if(probeState != 1) {
          probeState = 300;
        }
      }
    }
  }

  /**
   * Runs on both normal return and exception; with state 1 it moves to 2 and logs.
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
   
      if (tracer != null && tracer.isDbTracingEnabled()) {
        ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,
            className, methodName, fullyQualifiedMethodName);
        
      }
    }

  }

  @Override
  public ElementMatcher<? super TypeDescription> getTypeMatcher() {
    // Same target classes as the setArray probe: concrete PreparedStatement implementations that
    // are not CallableStatements.
    return hasSuperType(named("java.sql.PreparedStatement")).and(not(isInterface())).and(not(hasSuperType(named("java.sql.CallableStatement"))));
  }

  @Override
  public ElementMatcher<? super MethodDescription> getMethodMatcher() {
    // No argument count is fixed, so every setObject overload with an Object second parameter
    // matches.
    return named("setObject").and(takesArgument(1, named("java.lang.Object")));
  }

  @Override
  public Collection<String> getInstrumentationGroupNames() {
    return Arrays.asList("exit-point", "sql", "sql-statement-setObject");
  }

}
