/*
 * Records a trace element around each execute, executeQuery or executeUpdate call on JDBC prepared
 * statements, using Byte Buddy advice inlined into matched driver classes. The enter advice starts
 * a trace and copies the statement's SQL, string inputs and tenant into the current element
 * context. It finds them first in SQLData keyed by the statement's identity hash, then in
 * PartialData keyed by that hash as a string, then in a shared PartialData key. The exit advice
 * adds SQLException details and finishes the trace. The two advice methods share the probeState
 * local, which tells the exit whether a trace was started.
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

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class PreparedStatementExecute extends ApmInstrumentation {
	/**
	 * Advice code is copied into the instrumented classes, so it can reach the tracer only through
	 * these statics; each new instance overwrites them.
	 */
	public  @Nullable static ApmTracer tracer;
	public  @Nullable static String probeClass;
	
	public PreparedStatementExecute(ApmTracer tracer) {
		probeClass = "PreparedStatementExecute";
		PreparedStatementExecute.tracer = tracer;
	}
	
    /**
     * suppress = Throwable.class makes Byte Buddy discard anything this advice throws, so the
     * driver call proceeds even if tracing fails.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    private static void onBeforeExecute(@Advice.Origin("#t") String className, @Advice.Origin("#m") String methodName, @Advice.Local("probeState") int probeState, @Advice.Origin String fullyQualifiedMethodName, @Advice.This PreparedStatement preparedStatement) {
        // Returning here leaves probeState at its default 0, so the exit advice skips finishTrace.
        if (tracer == null || !tracer.isActive() || !tracer.isDbTracingEnabled()) return;
        try {
			// check if it's a Callable or a Prepared statement
			if (preparedStatement instanceof CallableStatement) {
				tracer.startTrace(className, methodName, fullyQualifiedMethodName, "SQL_STORED_PROCEDURE", "SQL_STORED_PROCEDURE", null);
				// probeState becomes 1 only after startTrace returns, and the exit advice finishes
				// a trace only in that state, so each started trace is finished once.
				probeState=1;
				ApmTracer.getLogger().debug("PreparedStatementExecute is a callable::" + methodName + " - Starttrace");
				TransactionContext txnContext = tracer.getTransactionContext();
				TransactionElementContext context = tracer
						.getCurrentTransactionElementContext();

				if (context != null && txnContext != null) {

					// SQL text is looked up by System.identityHashCode, so it is found only for
					// this exact statement object, whatever its equals or hashCode do.
					TransactionContext.SQLData sqlData = txnContext
							.getSqlData(System.identityHashCode(preparedStatement));
					if (sqlData != null) {

						ApmTracer.getLogger().debug("PreparedStatementExecute - Callable: Found sqlData in {}", fullyQualifiedMethodName);
						String storedProcSQL = sqlData.getSql();
						context.setContextData("STORED_PROCEDURE", storedProcSQL, true);
						ApmTracer.getLogger().debug("PreparedStatementExecute SQL: {}", storedProcSQL);

						if (sqlData.containsValues()) {
							ArrayList<String> stringArrayList = sqlData.getStringValues();
							int count = 0;
							// Inputs get numbered keys in list order; for ["a","b"] this sets
							// SqlString__Input-0 to "a" and SqlString__Input-1 to "b".
							for (String val : stringArrayList) {
								context.setContextData("SqlString__Input-" + count, val, false);
								count++;
							}
						} else {
							ApmTracer.getLogger().debug(
									"PreparedStatementExecute - Callable - No string input for prepared statement {}",
									storedProcSQL);
						}

					} else {
						ApmTracer.getLogger().debug("PreparedStatementExecute - Callable: Failed to find sqlData in {}", fullyQualifiedMethodName);
						
						// Fall back to the partial data kept on the Transaction Context
						int id = System.identityHashCode(preparedStatement);
						// A PartialData entry keyed by this statement's own hash is tried before
						// the shared STORED_PROCEDURE_CALL entry.
						TransactionContext.PartialData pd = txnContext.getPartialData(String.valueOf(id));
						if (pd == null) {
							pd = txnContext.getPartialData("STORED_PROCEDURE_CALL");
						}
						
						if (pd != null) {
							String storeProcSQL = (String)pd.getData("STORED_PROCEDURE_SQL");
							if (storeProcSQL==null) {
								ApmTracer.getLogger().debug("PreparedStatementExecute SQL is null");	
								} else {
									context.setContextData("STORED_PROCEDURE", storeProcSQL, true);
									ApmTracer.getLogger().debug("PreparedStatementExecute SQL: {}", storeProcSQL);	
								}	
							
							ArrayList<String> inputParams = (ArrayList<String>)pd.getData("INPUT_STRINGS_ARRAY");
							if (inputParams != null) {
								int count = 0;
								for (String param : inputParams) {
									context.setContextData("SqlString__Input-" + count, param, false);
									count++;
								}
							} else {
								ApmTracer.getLogger().debug(
										"PreparedStatementExecute Callable - No string input for stored procedure  {}",
										preparedStatement.toString());
							}
							
							// On this path the tenant is stored even when it is null, and the
							// partial data is cleared afterwards.
							String tenant = (String)pd.getData("SQL Tenant");
							context.setContextData("SQL Tenant",tenant, false);
							pd.clearData();
						} else {
							// With no SQLData or PartialData, nothing is added to the context; the
							// statement's toString is only logged.
							String SQL = preparedStatement.toString();
							ApmTracer.getLogger().debug("PreparedStatementExecute Callable PartialData for StoredProcedure not found in current TxnContext, using {}", SQL);
					}
					}

				}

			} else {
				ApmTracer.getLogger().debug("PreparedStatementExecute - Starttrace");
				tracer.startTrace(className, methodName, fullyQualifiedMethodName, "SQL_PREPARED_STATEMENT", "SQL_PREPARED_STATEMENT", null);
				probeState=1;
				ApmTracer.getLogger().debug("PreparedStatementExecute - Starttrace");
				TransactionContext txnContext = tracer.getTransactionContext();
				TransactionElementContext context = tracer
						.getCurrentTransactionElementContext();

				// Any of these being null skips all context data, though the trace started above
				// is still finished on exit.
				if (preparedStatement != null && context != null && txnContext != null) {
					TransactionContext.SQLData sqlData = txnContext
							.getSqlData(System.identityHashCode(preparedStatement));
					if (sqlData != null) {

						ApmTracer.getLogger().debug("PreparedStatementExecute: Found sqlData in {}", fullyQualifiedMethodName);
						
						String preparedSQL = sqlData.getSql();
						context.setContextData("PREPARED_STATEMENT", preparedSQL, true);
						ApmTracer.getLogger().debug("PreparedStatementExecute SQL: {}", preparedSQL);

						if (sqlData.containsValues()) {
							ArrayList<String> stringArrayList = sqlData.getStringValues();
							int count = 0;
							for (String val : stringArrayList) {
								context.setContextData("SqlString__Input-" + count, val, false);
								count++;
							}
						} else {
							ApmTracer.getLogger().debug(
									"PreparedStatementExecute - No string input for prepared statement {}",
									preparedSQL);
						}

						// On the SQLData path the shared PD_SQL record is read only for a non-null
						// tenant and is not cleared.
						TransactionContext.PartialData pd = txnContext.getPartialData("PD_SQL");
						if (pd != null) {
							String tenant = (String)pd.getData("SQL Tenant");
							if (tenant != null) {
								context.setContextData("SQL Tenant",tenant, false);
							}
						}

					} else {
						// Fall back to the partial data kept on the Transaction Context
						ApmTracer.getLogger().debug("PreparedStatementExecute: Failed to find sqlData in {}", fullyQualifiedMethodName);
						int id = System.identityHashCode(preparedStatement);
						// The same lookup order as the callable branch: this statement's hash as a
						// string first, then the shared PD_SQL entry.
						TransactionContext.PartialData pd = txnContext.getPartialData(String.valueOf(id));
						if (pd == null) {
							pd = txnContext.getPartialData("PD_SQL");
						}

						if (pd != null) {
							// The SQL is stored under PreparedSQL here, while the callable branch
							// reads STORED_PROCEDURE_SQL.
							String preparedSQL = (String) pd.getData("PreparedSQL");
							ArrayList<String> inputParams = (ArrayList<String>) pd
									.getData("INPUT_STRINGS_ARRAY");
							
							if (preparedSQL != null) {
								context.setContextData("PREPARED_STATEMENT",preparedSQL, true);
								ApmTracer.getLogger().debug("PreparedStatementExecute SQL: {}", preparedSQL);	
							} else {
								String SQL = preparedStatement.toString();
								ApmTracer.getLogger().debug("PreparedStatementExecute - No prepared statement string found, using  {} ", SQL);
							}

							if (inputParams != null) {
								int count = 0;
								for (String param : inputParams) {
									context.setContextData("SqlString__Input-" + count, param, false);
									count++;
								}
							} else {
								ApmTracer.getLogger().debug(
										"PreparedStatementExecute - No string input for prepared statement {}",
										preparedSQL);
							}
							String tenant = (String)pd.getData("SQL Tenant");
							context.setContextData("SQL Tenant",tenant, false);
							// clearData runs only on this fallback path, after the SQL, inputs and
							// tenant have been copied.
							pd.clearData();
						} else {
								String SQL = preparedStatement.toString();
								ApmTracer.getLogger().debug("PreparedStatementExecute PartialData for PreparedStatement not found in current TxnContext, using {}", SQL);
						}

					}
				}
			}
        } catch (Exception e) {
	        ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ",
	        		probeClass, probeState,fullyQualifiedMethodName, e);
        	// If startTrace was reached, probeState stays 1 so the exit still finishes the trace;
        	// otherwise 300 makes the exit return early.
        	if (probeState != 1) { 
        		probeState = 300;  // This tells the exit that we have not started 
        	}
    	}
    }

  
    
    /**
     * onThrowable = Throwable.class runs this advice on both normal and exceptional exits; t is
     * null when the method returned normally.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void onAfterExecute(@Advice.Origin String fullyQualifiedMethodName, @Advice.Local("probeState") int probeState, @Advice.Thrown @Nullable Throwable t) {
        // probeState is the value left by the enter advice for the same call, so only calls whose
        // trace was started reach finishTrace.
        if (tracer == null || probeState != 1 || !tracer.isActive())return;

        probeState=2;
        try {
        	// probeState is 3 while the exception details and finishTrace run, and 4 after
        	// finishTrace returns; the catch block decides what to do from this value.
        	probeState=3;   
            // Only SQLException adds its error code, SQL state and message to the element; any
            // other throwable is just passed to finishTrace.
            if (t != null && t instanceof SQLException) {
            	SQLException sqlE = (SQLException)t;
            	int sqlExceptionCode = sqlE.getErrorCode();
            	String sqlState = sqlE.getSQLState();
            	String sqlMessage = sqlE.getMessage();
            	TransactionElementContext elemCtx = tracer
						.getCurrentTransactionElementContext();
            	if (elemCtx != null) {
            		elemCtx.setContextData("SQLExceptionErrorCode",String.valueOf(sqlExceptionCode),false);
            		elemCtx.setContextData("SQLState",sqlState,false);
            		elemCtx.setContextData("SQLExceptionMessage",sqlMessage,false);
            	}
            }
        	
        	tracer.finishTrace(fullyQualifiedMethodName, t, null);
        	probeState=4;
        	ApmTracer.getLogger().debug("Finished PreparedStatement Execute");

        } catch (Exception e) {
	    	ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ",
	    			probeClass, probeState, fullyQualifiedMethodName, e);
	    	try {
	    		// In state 3 the trace is not known to have finished, so the transaction is
	    		// aborted; in any other state finishTrace is called again.
	    		if (probeState != 3) {
	    			tracer.finishTrace(fullyQualifiedMethodName, t, null);
	    		} else {
	    			tracer.abortTransaction("Failed to pop stack", e);
	    		}
	    	} catch (Exception ee) {
	    		ApmTracer.getLogger().warn("Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ",
    	    			probeClass, probeState, fullyQualifiedMethodName, ee);
	    		// If the recovery step also throws, the transaction is aborted.
	    		tracer.abortTransaction("Failed to pop stack", ee);
	    	}

        }
    }
  
    
    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        // Matches concrete classes that have PreparedStatement as a supertype but not
        // CallableStatement; interfaces are excluded because they have no method bodies to
        // instrument.
        return hasSuperType(named("java.sql.PreparedStatement"))
        		.and(not(isInterface())).and(not(hasSuperType(named("java.sql.CallableStatement"))));
        }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
    	ApmTracer.getLogger().debug("PreparedStatement.execute, PreparedStatement.executeQuery, PreparedStatement.executeUpdate");
        // Matching is by name only, so every overload of these three methods is instrumented,
        // including ones that take a SQL string.
        return named("execute")
        		.or(named("executeQuery"))
        		.or(named("executeUpdate"));
    }
      
    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // Returns a fixed list of three group names for this instrumentation.
        return Arrays.asList("exit-point", "sql", "sql-prepared-statement-execute");
    }
}
