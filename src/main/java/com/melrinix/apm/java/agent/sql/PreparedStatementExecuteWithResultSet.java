/*
 * Records JDBC prepared-statement executions as traced SQL calls by inlining enter and exit advice
 * into execute and executeUpdate of concrete PreparedStatement classes. The enter advice starts a
 * trace and copies the SQL text, the collected string parameters and a tenant value into the
 * innermost transaction element. It reads these first from SQLData keyed by the statement's
 * identity hash, and otherwise from PartialData entries. The exit advice adds result-set column
 * data or SQLException details and then finishes the trace. Both advices share the probeState
 * local, and only the value 1, set right after startTrace, lets the exit advice finish a trace.
 */
package com.melrinix.apm.java.agent.sql;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.impl.context.TransactionContext.PartialData;
import com.melrinix.apm.java.agent.impl.context.TransactionContext.SQLData;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.isInterface;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.named;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.not;

/**
 * This instrumentation captures the sql execute methods of the preparedstatement class<p>
 */
public class PreparedStatementExecuteWithResultSet extends ApmInstrumentation {

    /**
     * Static because the advice bodies are inlined into the instrumented classes and can reach
     * agent state only through static fields. It is null until an instance is constructed, and
     * both advices return early while it is null.
     */
    @Nullable
    public static ApmTracer tracer;
    /**
     * Simple class name used as the prefix of the log messages from both advices.
     */
    @Nullable
    public static String probeClass;

    /**
     * Constructing the instrumentation publishes the tracer to the static fields, which the
     * inlined advice reads on each call, so a later construction replaces the tracer that
     * instrumented code uses.
     */
    public PreparedStatementExecuteWithResultSet(ApmTracer tracer) {
        probeClass = PreparedStatementExecuteWithResultSet.class.getSimpleName();
        PreparedStatementExecuteWithResultSet.tracer = tracer;
    }

    /**
     * suppress = Throwable.class swallows any throwable from this advice, so it never reaches the
     * application's call. probeState is a local shared with the exit advice. It starts at 0,
     * becomes 1 once startTrace returns, and becomes 300 if this advice fails before that.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(
			@Advice.Origin("#t") String className,
			@Advice.Origin("#m") String methodName,
			@Advice.Local("probeState") int probeState,
			@Advice.Origin String fullyQualifiedMethodName,
			@Advice.This PreparedStatement preparedStatement) {

        // Returning here leaves probeState at 0, so the exit advice also returns and no trace is
        // opened or closed.
        if (tracer == null || !tracer.isActive() || !tracer.isDbTracingEnabled()) {
            return;
        }

        ApmTracer.getLogger().debug("{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass, className, methodName, fullyQualifiedMethodName);

        try {

			// Callable statements are traced as stored procedures and all others as prepared
			// statements; both branches use the same lookup order for SQL text and parameters.
			if (preparedStatement instanceof CallableStatement) {

                ApmTracer.getLogger().debug("{} is a callable", probeClass);

                tracer.startTrace(className, methodName, fullyQualifiedMethodName, "SQL_STORED_PROCEDURE", "SQL_STORED_PROCEDURE", null);
                // Set immediately after startTrace, so a failure in the enrichment below still
                // leaves state 1 and the exit advice finishes the trace.
                probeState = 1;

                TransactionContext txnContext = tracer.getTransactionContext();
                TransactionElementContext context = tracer.getCurrentTransactionElementContext();

                if (context != null && txnContext != null) {

                    // Get the context for this instrumented object, and, if present, associate it with our new context
                    SQLData sqlData = txnContext.getSqlData(System.identityHashCode(preparedStatement));

                    if (sqlData != null) {

                        ApmTracer.getLogger().debug("{} - Callable: Found sqlData in {}", probeClass, fullyQualifiedMethodName);

                        // Add this query to the innermost transaction element
                        String storedProcSQL = sqlData.getSql();
                        context.setContextData("STORED_PROCEDURE", storedProcSQL, true);
                        ApmTracer.getLogger().debug("{} SQL: {}", probeClass, storedProcSQL);

                        // Inputs are numbered by their position in the stored list, not by JDBC
                        // parameter index: stored values a and b become SqlString__Input-0 = a and
                        // SqlString__Input-1 = b.
                        if (sqlData.containsValues()) {
                            ArrayList<String> stringArrayList = sqlData.getStringValues();
                            int count = 0;
                            for (String val : stringArrayList) {
                                context.setContextData("SqlString__Input-" + count, val, false);
                                count++;
                            }
                        } else {
                            ApmTracer.getLogger().debug("{} - Callable - No string input for prepared statement {}", probeClass, storedProcSQL);
                        }
                    } else {

                        ApmTracer.getLogger().debug("{} - Callable: Failed to find sqlData in {}", probeClass, fullyQualifiedMethodName);

                        // Look for a partial data keyed by the identity hash code of the instance
                        int id = System.identityHashCode(preparedStatement);
                        // Partial data is looked up by a string key, so the identity hash is
                        // converted; a hash of 12345 gives the key "12345".
                        PartialData pd = txnContext.getPartialData(String.valueOf(id));

                        if (pd == null) {
                            // Backup trail
                            pd = txnContext.getPartialData("STORED_PROCEDURE_CALL");
                        }

                        if (pd != null) {

                            // Add the stored proc query to the innermost transaction element
                            String storeProcSQL = (String) pd.getData("STORED_PROCEDURE_SQL");

                            if (storeProcSQL == null) {
                                ApmTracer.getLogger().debug("{} SQL is null", probeClass);
                            } else {
                                // Add this query to the innermost transaction element
                                context.setContextData("STORED_PROCEDURE", storeProcSQL, true);
                                ApmTracer.getLogger().debug("{} SQL: {}", probeClass, storeProcSQL);
                            }

                            // The stored entry is cast to a list; an entry of another type throws
                            // here, and the catch below logs it while state 1 keeps the trace open
                            // for the exit advice.
                            ArrayList<String> inputParams = (ArrayList<String>) pd.getData("INPUT_STRINGS_ARRAY");

                            if (inputParams != null) {
                                int count = 0;
                                for (String param : inputParams) {
                                    context.setContextData("SqlString__Input-" + count, param, false);
                                    count++;
                                }
                            } else {
                                ApmTracer.getLogger().debug("{} Callable - No string input for stored procedure  {}", probeClass, preparedStatement.toString());
                            }

                            // Record the tenant, if any
                            String tenant = (String) pd.getData("SQL Tenant");
                            context.setContextData("SQL Tenant", tenant, false);

                            // Clearing the entry after copying it keeps these values from being
                            // attached to the next statement that falls back to the same partial
                            // data.
                            pd.clearData();
                        } else {
                            // No partial data found, only log the statement
                            String SQL = preparedStatement.toString();
                            ApmTracer.getLogger().debug("{} Callable PartialData for StoredProcedure not found in current TxnContext, using {}", probeClass, SQL);
                        }
                    }
                }
            } else {
                tracer.startTrace(className, methodName, fullyQualifiedMethodName, "SQL_PREPARED_STATEMENT", "SQL_PREPARED_STATEMENT", null);
                probeState = 1;

                TransactionContext txnContext = tracer.getTransactionContext();
                TransactionElementContext context = tracer.getCurrentTransactionElementContext();

                if (preparedStatement != null && context != null && txnContext != null) {

                    // Get the context for this instrumented object, and, if present, associate it with our new context
                    SQLData sqlData = txnContext.getSqlData(System.identityHashCode(preparedStatement));

                    if (sqlData != null) {
                        ApmTracer.getLogger().debug("{}: Found sqlData in {}", probeClass, fullyQualifiedMethodName);

                        // Add the prepared statement query to the innermost transaction element
                        String preparedSQL = sqlData.getSql();
                        context.setContextData("PREPARED_STATEMENT", preparedSQL, true);
                        ApmTracer.getLogger().debug("{} SQL: {}", probeClass, preparedSQL);

                        if (sqlData.containsValues()) {
                            ArrayList<String> stringArrayList = sqlData.getStringValues();
                            int count = 0;

                            for (String val : stringArrayList) {
                                context.setContextData("SqlString__Input-" + count, val, false);
                                count++;
                            }
                        } else {
                            ApmTracer.getLogger().debug("{} - No string input for prepared statement {}", probeClass, preparedSQL);
                        }

                        // Even when SQLData supplied the SQL, the tenant comes from the shared
                        // PD_SQL entry, which this path only reads and does not clear.
                        PartialData pd = txnContext.getPartialData("PD_SQL");
                        if (pd != null) {

                            String tenant = (String) pd.getData("SQL Tenant");
                            if (tenant != null) {
                                context.setContextData("SQL Tenant", tenant, false);
                            }
                        }
                    } else {
                        ApmTracer.getLogger().debug("{}: Failed to find sqlData in {}", probeClass, fullyQualifiedMethodName);

                        // Look for a partial data keyed by the identity hash code of the instance
                        int id = System.identityHashCode(preparedStatement);
                        PartialData pd = txnContext.getPartialData(String.valueOf(id));

                        // PD_SQL is the entry where PreparedStatementInputParameters appends bound
                        // string values when no SQLData exists, so those values are picked up and
                        // cleared here.
                        if (pd == null) {
                            // Backup trail
                            pd = txnContext.getPartialData("PD_SQL");
                        }

                        if (pd != null) {

                            // Add the prepared statement query to the innermost transaction element
                            String preparedSQL = (String) pd.getData("PreparedSQL");
                            ArrayList<String> inputParams = (ArrayList<String>) pd.getData("INPUT_STRINGS_ARRAY");

                            if (preparedSQL != null) {
                                context.setContextData("PREPARED_STATEMENT", preparedSQL, true);
                                ApmTracer.getLogger().debug("{} SQL: {}", probeClass, preparedSQL);
                            } else {
                                String SQL = preparedStatement.toString();
                                ApmTracer.getLogger().debug("{} - No prepared statement string found, using  {} ", probeClass, SQL);
                            }

                            if (inputParams != null) {
                                int count = 0;
                                for (String param : inputParams) {
                                    context.setContextData("SqlString__Input-" + count, param, false);
                                    count++;
                                }
                            } else {
                                ApmTracer.getLogger().debug("{} - No string input for prepared statement {}", probeClass, preparedSQL);
                            }

                            // Record the tenant, if any
                            String tenant = (String) pd.getData("SQL Tenant");
                            context.setContextData("SQL Tenant", tenant, false);

                            pd.clearData();
                        } else {
                            // No partial data found, only log the statement
                            String SQL = preparedStatement.toString();
                            ApmTracer.getLogger().debug("{} PartialData for PreparedStatement not found in current TxnContext, using {}", probeClass, SQL);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If startTrace already ran, the state stays 1 so the exit advice still finishes the
            // trace; otherwise 300 tells the exit advice that no trace was opened.
            ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            if (probeState != 1) {
                probeState = 300;
            }
        }
    }

    /**
     * onThrowable = Throwable.class makes this advice run also when the instrumented method
     * throws, with t holding that throwable; after a normal return t is null.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin("#t") String className,
                                      @Advice.Origin("#m") String methodName,
                                      @Advice.Origin
                                              String fullyQualifiedMethodName,
                                      @Advice.Local("probeState") int probeState,
                                      @Advice.This PreparedStatement preparedStatement,
                                      @Advice.Thrown @Nullable Throwable t) {


        // Only state 1 proves startTrace ran during this call, so any other state skips finishing
        // a trace this call never opened.
        if (tracer == null || probeState != 1 || !tracer.isActive()) {
            return;
        }

        ApmTracer.getLogger().debug("{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",
                probeClass, className, methodName, fullyQualifiedMethodName);

        // State 2 marks that exit processing has begun but finishTrace has not yet been called.
        probeState = 2;
        try {

            TransactionElementContext elemCtx = tracer.getCurrentTransactionElementContext();
            // For a callable execute, the first parameter is read with getObject(1). When it holds
            // a ResultSet, the column count and names are recorded: columns ID and NAME give "2"
            // and "ID,NAME," with a trailing comma.
            if (("execute".equalsIgnoreCase(methodName)) && preparedStatement instanceof CallableStatement) {
                ApmTracer.getLogger().debug("In CallableStatement.execute method, getting resultset");
                Object rs = ((CallableStatement) preparedStatement).getObject(1);
                if (rs instanceof ResultSet) {
                    ResultSetMetaData meta = ((ResultSet) rs).getMetaData();
                    int colCount = meta.getColumnCount();
                    StringBuilder colNames = new StringBuilder();
                    for (int i = 1; i <= colCount; i++) {
                        colNames.append(meta.getColumnName(i)).append(",");
                    }
                    if (elemCtx != null) {
                        elemCtx.setContextData("ResultSet_Column_Count", String.valueOf(colCount), true);
                        elemCtx.setContextData("ResultSet_Columns", colNames.toString(), true);
                    }
                }

            }
            // Error code, SQLState and message are stored only for SQLException; any other
            // throwable is still passed to finishTrace below.
            if (t != null && t instanceof SQLException) {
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

            // State 3 marks that finishTrace is running. The handler below uses it to choose
            // between finishing and aborting.
            probeState = 3;
            tracer.finishTrace(fullyQualifiedMethodName, t, null);
            probeState = 4;
            ApmTracer.getLogger().debug("Finished {}", probeClass);
        } catch (Exception e) {
            // Failures before finishTrace, such as from getObject(1) or reading the result-set
            // metadata, arrive here with state 2.
            ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, e);
            try {
                // State 3 means finishTrace itself failed, so the transaction is aborted instead
                // of finished a second time. If this recovery throws as well, the transaction is
                // aborted.
                if (probeState != 3) {
                    tracer.finishTrace(fullyQualifiedMethodName, t, null);
                } else {
                    tracer.abortTransaction("Failed to pop stack", e);
                }
            } catch (Exception ee) {
                ApmTracer.getLogger().warn("Agent Exception - 2nd Chance in {}.finish Probe state {}, at {}: ", probeClass, probeState, fullyQualifiedMethodName, ee);
                // This last call is not guarded itself; anything it throws is swallowed by the
                // advice's suppress setting.
                tracer.abortTransaction("Failed to pop stack", ee);
            }
        }
    }

    /**
     * Matches concrete classes that implement PreparedStatement but not CallableStatement;
     * interfaces are never matched.
     */
    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {

        return hasSuperType(
                named("java.sql.PreparedStatement"))
                .and(not(isInterface()))
                .and(not(hasSuperType(
                        named("java.sql.CallableStatement"))))
                ;
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {

        // Every overload of execute and executeUpdate matches, including those taking SQL text;
        // executeQuery is not matched.
        return named("execute")
                .or(named("executeUpdate"));
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("exit-point", "sql", "sql-prepared-statement-execute");
    }
}
