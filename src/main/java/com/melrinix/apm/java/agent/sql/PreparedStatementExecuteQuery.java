/*
 * Traces JDBC executeQuery calls on concrete PreparedStatement implementations using ByteBuddy
 * advice. The enter advice starts a trace labelled as a prepared statement or a stored procedure.
 * It then attaches the SQL text, the string inputs and the tenant. These come first from SQL data
 * keyed by the statement's identity hash, or else from partial data recorded earlier on the
 * transaction context. The exit advice records result set column details and SQLException data,
 * then finishes the trace. The two advices share the probeState local: enter sets it to 1 once a
 * trace has started, exit acts only then, and later values steer how exit recovers from its own
 * failures.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class PreparedStatementExecuteQuery extends ApmInstrumentation {
    /**
     * Static so the advice code, which runs inside the instrumented statement classes, can reach
     * the tracer; it is assigned by the constructor, so a later instance replaces an earlier one's
     * tracer.
     */
    @Nullable
    public static ApmTracer tracer;
    /**
     * Prefix used in every log message of this probe, also assigned by the constructor.
     */
    @Nullable
    public static String probeClass;

    public PreparedStatementExecuteQuery(ApmTracer tracer) {
        PreparedStatementExecuteQuery.probeClass = "PreparedStatementExecuteQuery";
        PreparedStatementExecuteQuery.tracer = tracer;
    }

    // This is local in each thread - do not change naming
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(@Advice.Origin("#t") String className,
                                        @Advice.Origin("#m") String methodName,
                                        @Advice.Local("probeState") int probeState, @Advice.Origin String fullyQualifiedMethodName,
                                        @Advice.This PreparedStatement preparedStatement) {

        // Returning here leaves probeState at its default of 0, so the exit advice does nothing
        // for this call.
        if (tracer == null || !tracer.isActive() || !tracer.isDbTracingEnabled()) {
            return;
        }

        try {
            ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", PreparedStatementExecuteQuery.probeClass, className, methodName, fullyQualifiedMethodName);
            // Statements implementing CallableStatement are labelled as stored procedures; every
            // other statement takes the prepared statement branch below.
            if (preparedStatement instanceof CallableStatement) {
                tracer.startTrace(className,
                        methodName,
                        fullyQualifiedMethodName,
                        "SQL_STORED_PROCEDURE",
                        "SQL_STORED_PROCEDURE",
                        null);

                // Set right after startTrace so the exit advice still finishes this trace even if
                // the lookups below return early.
                probeState = 1;

                TransactionContext txnContext = tracer.getTransactionContext();
                TransactionElementContext context = tracer.getCurrentTransactionElementContext();

                // An early return here keeps probeState at 1, so the trace started above is still
                // closed on exit.
                if (context == null || txnContext == null) {
                    return;
                }

                // The identity hash ties the lookup to this exact statement object, whatever
                // equals or hashCode the driver class defines.
                TransactionContext.SQLData sqlData = txnContext.getSqlData(System.identityHashCode(preparedStatement));

                if (sqlData != null) {
                    ApmTracer.getLogger().debug("{} - Callable: Found sqlData in {}", PreparedStatementExecuteQuery.probeClass, fullyQualifiedMethodName);
                    String storedProcSQL = sqlData.getSql();
                    context.setContextData("STORED_PROCEDURE", storedProcSQL, true);
                    ApmTracer.getLogger().debug("{} SQL: {}", PreparedStatementExecuteQuery.probeClass, storedProcSQL);

                    // Inputs are stored under zero-based keys: two captured values become
                    // SqlString__Input-0 and SqlString__Input-1.
                    if (sqlData.containsValues()) {
                        ArrayList<String> stringArrayList = sqlData.getStringValues();
                        int count = 0;
                        for (String val : stringArrayList) {
                            context.setContextData("SqlString__Input-" + count, val, false);
                            count++;
                        }
                    } else {
                        ApmTracer.getLogger().debug("{} - Callable - No string input for prepared statement {}", PreparedStatementExecuteQuery.probeClass, storedProcSQL);
                    }
                    
                } else {
                    ApmTracer.getLogger().debug("{} - Callable: Failed to find sqlData in {}", PreparedStatementExecuteQuery.probeClass, fullyQualifiedMethodName);
                    // Fallback order: partial data keyed by the statement's identity hash as a
                    // string, then the shared STORED_PROCEDURE_CALL entry.
                    int id = System.identityHashCode(preparedStatement);
                    TransactionContext.PartialData pd = txnContext
                        .getPartialData(String.valueOf(id));

                    if (pd == null) {
                        pd = txnContext
                            .getPartialData("STORED_PROCEDURE_CALL");
                    }

                    if (pd != null) {
                        String storeProcSQL = (String) pd.getData("STORED_PROCEDURE_SQL");

                        if (storeProcSQL == null) {
                            ApmTracer.getLogger().debug("{} SQL is null", PreparedStatementExecuteQuery.probeClass);
                        }
                        // The context entry is still set when the SQL is null; the null case is
                        // only logged above.
                        context.setContextData("STORED_PROCEDURE", storeProcSQL, true);
                        ApmTracer.getLogger().debug("{} SQL: {}", PreparedStatementExecuteQuery.probeClass, storeProcSQL);
                        ArrayList<String> inputParams = (ArrayList<String>) pd.getData("INPUT_STRINGS_ARRAY");
                        if (inputParams != null) {
                            int count = 0;
                            for (String param : inputParams) {
                                context.setContextData("SqlString__Input-" + count, param, false);
                                count++;
                            }
                        } else {
                            ApmTracer.getLogger().debug("{} Callable - No string input for stored procedure  {}",
                                    PreparedStatementExecuteQuery.probeClass, preparedStatement.toString());
                        }
                        // The tenant is copied even when absent, so a missing value is written as
                        // null.
                        String tenant = (String) pd.getData("SQL Tenant");
                        context.setContextData("SQL Tenant", tenant, false);

                        // remove data from PD
                        pd.clearData();
                    } else {
                        // With no captured data, the statement's toString is only logged and
                        // nothing is added to the context.
                        String SQL = preparedStatement.toString();
                        ApmTracer.getLogger().debug("{} Callable " +
                                        "PartialData for StoredProcedure not found in current TxnContext, using {}",
                                PreparedStatementExecuteQuery.probeClass, SQL);
                    }
                }
            } else {
                tracer.startTrace(className,
                        methodName,
                        fullyQualifiedMethodName,
                        "SQL_PREPARED_STATEMENT",
                        "SQL_PREPARED_STATEMENT",
                        null);

                // Same rule as the callable branch: once the trace exists, exit must finish it.
                probeState = 1;

                TransactionContext txnContext = tracer.getTransactionContext();
                TransactionElementContext context = tracer.getCurrentTransactionElementContext();
                // The preparedStatement check sits after startTrace, so an early return here still
                // leaves a trace for the exit advice to close.
                if (preparedStatement == null || context == null || txnContext == null) {
                    return;
                }

                TransactionContext.SQLData sqlData = txnContext.getSqlData(System.identityHashCode(preparedStatement));

                if (sqlData != null) {
                    ApmTracer.getLogger().debug("{}: Found sqlData in {}", PreparedStatementExecuteQuery.probeClass,
                            fullyQualifiedMethodName);

                    String preparedSQL = sqlData.getSql();
                    context.setContextData("PREPARED_STATEMENT", preparedSQL, true);
                    ApmTracer.getLogger().debug("{} SQL: {}", PreparedStatementExecuteQuery.probeClass, preparedSQL);

                    if (sqlData.containsValues()) {
                        ArrayList<String> stringArrayList = sqlData.getStringValues();
                        int count = 0;
                        for (String val : stringArrayList) {
                            context.setContextData("SqlString__Input-" + count, val, false);
                            count++;
                        }
                    } else {
                        ApmTracer.getLogger().debug("{} - No string input for prepared statement {}", PreparedStatementExecuteQuery.probeClass, preparedSQL);
                    }

                    // Set tenant received from prepare call partial data
                    TransactionContext.PartialData pd = txnContext.getPartialData("PD_SQL");
                    // The tenant comes from the shared PD_SQL entry and is set only when present;
                    // unlike the fallback branch, this partial data is not cleared.
                    if (pd != null) {
                        String tenant = (String) pd.getData("SQL Tenant");
                        if (tenant != null)
                        {
                            context.setContextData("SQL Tenant", tenant, false);
                        }
                    }
                } else {
                    ApmTracer.getLogger().debug("{}: Failed to find sqlData in {}", PreparedStatementExecuteQuery.probeClass, fullyQualifiedMethodName);
                    int id = System.identityHashCode(preparedStatement);
                    TransactionContext.PartialData pd = txnContext
                        .getPartialData(String.valueOf(id));

                    // The identity-keyed entry takes precedence over the shared PD_SQL entry.
                    if (pd == null) {
                        pd = txnContext
                            .getPartialData("PD_SQL");
                    }

                    if (pd != null) {
                        // A missing PreparedSQL value means no PREPARED_STATEMENT entry is
                        // written; the statement's toString is only logged.
                        String preparedSQL = (String) pd.getData("PreparedSQL");
                        ArrayList<String> inputParams = (ArrayList<String>) pd.getData("INPUT_STRINGS_ARRAY");
                        if (preparedSQL != null) {
                            context.setContextData("PREPARED_STATEMENT", preparedSQL, true);
                            ApmTracer.getLogger().debug("{} SQL: {}", PreparedStatementExecuteQuery.probeClass, preparedSQL);
                        } else {
                            String SQL = preparedStatement.toString();
                            ApmTracer.getLogger().debug("{} - No prepared statement string found, using " +
                                    " {} ", PreparedStatementExecuteQuery.probeClass, SQL);
                        }
                        if (inputParams != null) {
                            int count = 0;
                            for (String param : inputParams) {
                                context.setContextData("SqlString__Input-" + count, param, false);
                                count++;
                            }
                        } else {
                            ApmTracer.getLogger().debug("{} - No string input for prepared statement {}", PreparedStatementExecuteQuery.probeClass, preparedSQL);
                        }
                        String tenant = (String) pd.getData("SQL Tenant");
                        // Written even when null, matching the callable branch.
                        context.setContextData("SQL Tenant", tenant, false);

                        // remove data from PD
                        pd.clearData();
                    } else {
                        String SQL = preparedStatement.toString();
                        ApmTracer.getLogger().debug("{} PartialData for PreparedStatement " +
                                        "not found in current TxnContext, using {}",
                                PreparedStatementExecuteQuery.probeClass, SQL);
                    }
                }
            }
        } catch (Exception e) {
            // A failure before startTrace finishes leaves probeState at 0 and it becomes 300, so
            // exit skips the call; a failure after it keeps 1, so exit still finishes the trace.
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", PreparedStatementExecuteQuery.probeClass, probeState, fullyQualifiedMethodName, e);
            if (probeState != 1) {
                probeState = 300;
            }
        }
    }

    /**
     * Runs on both normal return and thrown exceptions; t is null and result is absent when
     * executeQuery returned normally or threw, respectively.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin("#t") String className,
                                            @Advice.Origin("#m") String methodName,
                                            @Advice.Origin String fullyQualifiedMethodName,
                                            @Advice.Local("probeState") int probeState,
                                            @Advice.Return ResultSet result,
                                            @Advice.Thrown @Nullable Throwable t) {
        // Only calls whose enter advice reached startTrace are finished here.
        if (tracer == null || probeState != 1 || !tracer.isActive()) {
            return;
        }

        ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", PreparedStatementExecuteQuery.probeClass, className, methodName, fullyQualifiedMethodName);
        // States 2, 3 and 4 mark how far exit got, which the catch block uses to choose between
        // finishing again and aborting.
        probeState = 2;
        try {
            TransactionElementContext elemCtx = tracer.getCurrentTransactionElementContext();

            // Try getting column names
            if (result != null) {
                // The result is null when executeQuery threw, so column capture is skipped for
                // failures.
                ResultSetMetaData meta = result.getMetaData();
                int colCount = meta.getColumnCount();
                StringBuilder colNames = new StringBuilder();
                // JDBC column indexes start at 1, and each name gets a trailing comma: columns ID
                // and NAME yield "ID,NAME,".
                for (int i = 1; i <= colCount; i++) {
                    colNames.append(meta.getColumnName(i)).append(",");
                }

                if (elemCtx != null) {
                    elemCtx.setContextData("ResultSet_Column_Count", String.valueOf(colCount), true);
                    elemCtx.setContextData("ResultSet_Columns", colNames.toString(), true);
                }
            }
            // Reaching 3 means metadata capture completed or was skipped.
            probeState = 3;

            // Add error data
            if (t != null && t instanceof SQLException) {
                // Vendor error code, SQLState and message are attached only for SQLException;
                // other throwables reach the trace solely through finishTrace.
                SQLException sqlE = (SQLException) t;
                int sqlExceptionCode = sqlE.getErrorCode();
                String sqlState = sqlE.getSQLState();
                String sqlMessage = sqlE.getMessage();
                if (elemCtx != null) {
                    elemCtx.setContextData("SQLExceptionErrorCode", String.valueOf(sqlExceptionCode), false);
                    elemCtx.setContextData("SQLState", sqlState, false);
                    elemCtx.setContextData("SQLExceptionMessage", sqlMessage, false);
                }
            }

            // The throwable is passed on so the trace records the failed call.
            tracer.finishTrace(fullyQualifiedMethodName, t, null);
            probeState = 4;
            ApmTracer.getLogger().debug("Finished {}", PreparedStatementExecuteQuery.probeClass);
        } catch (Exception e) {
            ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", PreparedStatementExecuteQuery.probeClass, probeState, fullyQualifiedMethodName, e);
            try {
                // Any state other than 3 retries finishTrace; at state 3 the failure happened in
                // error capture or in finishTrace itself, so the transaction is aborted instead.
                if (probeState != 3) {
                    tracer.finishTrace(fullyQualifiedMethodName, t, null);
                } else {
                    tracer.abortTransaction("Failed to pop stack", e);
                }
            } catch (Exception ee) {
                ApmTracer.getLogger().warn("Agent Exception - 2nd Chance in {}.finish Probe state {}, at {}: ", PreparedStatementExecuteQuery.probeClass, probeState, fullyQualifiedMethodName, ee);
                // If the recovery attempt fails too, the transaction is aborted as a last resort.
                tracer.abortTransaction("Failed to pop stack", ee);

            }
        }
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        // Matches concrete classes having PreparedStatement as a supertype, skipping interfaces
        // and any class that also implements CallableStatement.
        return ElementMatchers
                .hasSuperType(ElementMatchers.named("java.sql.PreparedStatement"))
                .and(ElementMatchers.not(ElementMatchers.isInterface()))
                // exclude callable statements
                .and(ElementMatchers.not(ElementMatchers.hasSuperType(
                        ElementMatchers.named("java.sql.CallableStatement")))
                );
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Matching is by name only, so every executeQuery overload on a matched class receives the
        // advice.
        return ElementMatchers
                .named("executeQuery");
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // Group names under which this instrumentation can be selected, a general sql group and
        // one specific to this probe.
        return Arrays.asList("sql", "sql-prepared-statement-executeQuery");
    }

}
