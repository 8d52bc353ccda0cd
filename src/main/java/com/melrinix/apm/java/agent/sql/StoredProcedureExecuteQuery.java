/*
 * Traces CallableStatement executeQuery calls as stored-procedure exit calls and attaches the
 * procedure text, its string inputs, a tenant value, SQL error details and the result columns to
 * the current transaction element. Enter advice starts the trace and fills context data from one
 * of two sources held in the transaction context: an SQLData entry keyed by the statement's
 * identity hash code, or else a PartialData entry under that key as a string or under
 * STORED_PROCEDURE_CALL. Exit advice records failures and the layout of the returned ResultSet,
 * then finishes the trace. The probeState advice local, shared by both advice methods, tells exit
 * whether enter opened a trace.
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

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

/*
 * Instruments CallableStatement#executeQuery
 */
public class StoredProcedureExecuteQuery extends ApmInstrumentation {

    /**
     * Static so that advice woven into driver classes can reach it; every advice path checks it
     * for null first.
     */
    @Nullable
    public static ApmTracer tracer;

    /**
     * Label that prefixes this probe's log lines; set by the constructor.
     */
    @Nullable
    public static String probeClass ;


    /**
     * Overwrites the static fields on each construction; the last tracer passed in serves all
     * woven calls.
     */
    public StoredProcedureExecuteQuery(ApmTracer tracer) {

        // Name of the Probe used in Traces for Troubleshooting
        probeClass = "StoredProcedureExecuteQuery";
        this.tracer = tracer;
    }

    /**
     * Throwables from this advice are suppressed, so executeQuery proceeds even when tracing
     * fails.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(@Advice.Origin("#t") String className,
                                        @Advice.Origin("#m") String methodName,
                                        @Advice.Origin String fullyQualifiedMethodName,
                                        @Advice.Local("probeState") int probeState,
                                        @Advice.This CallableStatement callableStatement) {

        // Without a tracer that is active with database tracing on, probeState stays 0 and the
        // exit advice skips all work.
        if ((tracer != null) && tracer.isActive()  && tracer.isDbTracingEnabled()) {
            ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,className, methodName, fullyQualifiedMethodName);

            try {
                tracer.startTrace(className, methodName, fullyQualifiedMethodName, "SQL_STORED_PROCEDURE", "SQL_STORED_PROCEDURE", null);
                // From here on a trace is open; even if a later lookup throws, state 1 makes the
                // exit advice finish it.
                probeState = 1;
                // Lookup SQLString from SQL Data such as the possible string inputs
                TransactionContext txnContext = tracer.getTransactionContext();
                TransactionElementContext context =  tracer.getCurrentTransactionElementContext();


                // Every later write needs the element context and every lookup needs the
                // transaction context; if either is missing, only the bare trace is kept.
                if ((callableStatement != null) && (context != null) && (txnContext != null)) {

                    // The key is the statement's identity hash code, so an entry is found only if
                    // it was stored under that same int for this very object.
                    TransactionContext.SQLData sqlData = txnContext.getSqlData(System.identityHashCode(callableStatement));
                    if (sqlData != null) {
                        ApmTracer.getLogger().debug("{}: Found sqlData in {}", probeClass, fullyQualifiedMethodName);

                        String storedProcSQL = sqlData.getSql();
                        context.setContextData("STORED_PROCEDURE", storedProcSQL , true);
                        ApmTracer.getLogger().debug("{} SQL: {}", probeClass, storedProcSQL);

                        // Each captured string gets its own key by position: values ["42", "east"]
                        // give SqlString__Input-0 = 42 and SqlString__Input-1 = east.
                        if (sqlData.containsValues()) {
                            ArrayList<String> stringArrayList = sqlData.getStringValues();
                            int count = 0;
                            for (String val : stringArrayList) {
                                context.setContextData("SqlString__Input-" + count, val, false);
                                count++;
                            }
                        } else {
                            ApmTracer.getLogger().debug("{} - No string input for prepared statement {}", probeClass, storedProcSQL);
                        }

                    } else {
                        ApmTracer.getLogger().debug("{}: Failed to find sqlData in {}", probeClass, fullyQualifiedMethodName);

                        // PartialData uses the same identity hash code but as a decimal string, so
                        // 12345678 is looked up as "12345678".
                        int id = System.identityHashCode(callableStatement);
                        TransactionContext.PartialData partialData = txnContext.getPartialData(String.valueOf(id));
                        if (partialData == null) {
                            // Fall back to the generic stored procedure call entry
                    		partialData = txnContext.getPartialData("STORED_PROCEDURE_CALL");
                        }
                        // With partial data found, the procedure text falls back to the
                        // statement's toString when no STORED_PROCEDURE_SQL value was stored.
                        if (partialData != null) {
                            String storeProcSQL =  (String) partialData.getData("STORED_PROCEDURE_SQL");
                            if (storeProcSQL!= null ) {
                                context.setContextData("STORED_PROCEDURE",  storeProcSQL, true);
                                ApmTracer.getLogger().debug("{} SQL: {}", probeClass, storeProcSQL );
                            } else {
                                storeProcSQL = callableStatement.toString() ;
                                context.setContextData("STORED_PROCEDURE",  storeProcSQL, true);
                            }
                            // add input params
                            ArrayList<String> inputParams = (ArrayList<String>) partialData.getData("INPUT_STRINGS_ARRAY");
                            // Inputs are numbered from 0 exactly as in the SQLData branch, so both
                            // sources produce the same key names.
                            if (inputParams != null) {
                                int count = 0;
                                for (String param : inputParams) {
                                    context.setContextData("SqlString__Input-" + count, param, false);
                                    count++;
                                }
                            } else {
                                ApmTracer.getLogger().debug("{} - No string input for stored procedure {}", probeClass, callableStatement.toString());
                            }
                            // tenant
                            String tenant = (String) partialData.getData("SQL Tenant");
                            // Written without a null check, so an entry lacking SQL Tenant passes
                            // null to setContextData.
                            context.setContextData("SQL Tenant", tenant, false);
                            // Clean to avoid sticking Data for this Stored Proc Invocation
                            partialData.clearData();
                        } else {
                            // With neither SQLData nor PartialData, the statement's toString is
                            // only logged and no STORED_PROCEDURE value is set.
                            String sqlText = callableStatement.toString() ;
                            ApmTracer.getLogger().debug("{} PartialData for StoredProcedure not found in current TxnContext, using {}",probeClass, sqlText);

                        }
                    }
                }
            }
            catch (Exception e) {
                ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                // 300 marks a failure in startTrace itself, so exit does not finish a trace that
                // was never opened.
                if (probeState !=1) {
                    probeState = 300;
                }
            }
        }
    }

    /**
     * Runs on normal return and when executeQuery throws; result is the returned ResultSet and t
     * the throwable, if any.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin("#t") String className,
                                      @Advice.Origin("#m") String methodName,
                                      @Advice.Origin String fullyQualifiedMethodName,
                                      @Advice.Local("probeState") int probeState,
                                      @Advice.Return ResultSet result,
                                      @Advice.Thrown @Nullable Throwable t) {

        // Only a trace opened by the enter advice, shown by state 1, is finished here.
        if ((tracer != null) && (probeState == 1) && tracer.isActive() ) {

            probeState = 2;
            ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,className, methodName, fullyQualifiedMethodName);


             try {
                 TransactionElementContext elemCtx = tracer.getCurrentTransactionElementContext();

                 // Only SQLException failures add error code, SQL state and message; other
                 // throwables still reach finishTrace through t.
                 if (t != null && t instanceof SQLException) {
                     SQLException sqlE = (SQLException)t;

                     int sqlExceptionCode = sqlE.getErrorCode();
                     String sqlState = sqlE.getSQLState();
                     String sqlMessage = sqlE.getMessage();

                     if (elemCtx != null) {
                         elemCtx.setContextData("SQLExceptionErrorCode", String.valueOf(sqlExceptionCode), false);
                         elemCtx.setContextData("SQLState", sqlState, false);
                         elemCtx.setContextData("SQLExceptionMessage", sqlMessage, false);
                     }
                 }

                 // JDBC column indexes start at 1. Columns ID, NAME and AGE give a count of "3" and
                 // the names "ID,NAME,AGE," with a trailing comma. A query that threw has no result.
                 if (result != null) {
        		// Reading metadata calls into the driver; if that throws, the catch below still
        		// finishes the trace because probeState is then 2.
        		ResultSetMetaData meta = result.getMetaData();
        		int colCount = meta.getColumnCount(); //not 0 indexed
                StringBuilder colNames = new StringBuilder();
                 for (int i = 1; i <= colCount; i++) {
                     colNames.append( meta.getColumnName(i)).append(",");
                 }
                 if (elemCtx != null) {
                     elemCtx.setContextData("ResultSet_Column_Count", String.valueOf(  colCount), true);
                     elemCtx.setContextData("ResultSet_Columns", colNames.toString() , true);
                 }
                 }

                 // State 3 marks entry into finishTrace, letting the catch tell whether
                 // finishTrace itself failed.
                 probeState = 3;
                 tracer.finishTrace(fullyQualifiedMethodName, t, null);
                 probeState = 4;
                 ApmTracer.getLogger().debug("Finished {}",probeClass);

            } catch (Exception e) {
                ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
                try {
                    // Any state other than 3 retries finishTrace; at 3 finishTrace itself threw,
                    // so the transaction is aborted rather than finished twice.
                    if (probeState !=3) {
                        tracer.finishTrace(fullyQualifiedMethodName, t, null);
                    } else {
                        tracer.abortTransaction("Failed to pop stack", e);
                    }
                } catch (Exception ee) {
                    ApmTracer.getLogger().warn("Agent Exception - 2nd Chance in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, ee);
                    // Last resort when the retry also throws: the transaction is aborted with the
                    // second exception.
                    tracer.abortTransaction("Failed to pop stack", ee);
                }
            }
        }
    }



    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        // Matches non-interface classes that have java.sql.CallableStatement as a supertype.
        return ElementMatchers.hasSuperType(ElementMatchers.named("java.sql.CallableStatement")).and(ElementMatchers.not(ElementMatchers.isInterface()));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Matches by name only, so every executeQuery overload on a matched class is woven, with
        // or without a SQL string argument.
        return ElementMatchers.named("executeQuery");
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("exit-point", "sql", "sql-stored-procedure-executequery");
    }

}
