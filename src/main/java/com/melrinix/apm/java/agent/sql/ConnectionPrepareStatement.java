/*
 * Instruments JDBC statement preparation. The enter advice opens a SQL_PREPARED_STATEMENT trace
 * and stores the SQL text in the transaction's shared PD_SQL partial data and on the current
 * element context. The exit advice stores that SQL under the identity hash of the returned
 * statement, records any SQLException details and finishes the trace. The two advice methods share
 * only the probeState local, which tells exit whether enter really started a trace. Nothing
 * happens unless the tracer is set, active and has DB tracing on; the Oracle skip probes switch
 * that flag off and on around driver-internal calls.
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Advice for prepareStatement and prepareCall on JDBC connections. It opens a SQL_PREPARED_STATEMENT trace and
 * records the SQL text twice: in the "PD_SQL" partial data, and keyed by the identity hash of the
 * returned statement.
 */
public class ConnectionPrepareStatement extends ApmInstrumentation {

	/**
	 * These fields are static because the advice methods are static and run inside the
	 * instrumented connection classes. The constructor sets them, so the advice returns at once
	 * until an instance has been built with a non-null tracer.
	 */
	@Nullable
	public static ApmTracer tracer;
	@Nullable
	public static String probeClass;

	public ConnectionPrepareStatement(ApmTracer tracer) {
		ConnectionPrepareStatement.probeClass = "ConnectionPrepareStatement";
		ConnectionPrepareStatement.tracer = tracer;
	}

	/**
	 * probeState becomes 1 only after startTrace returns, so exit finishes only traces that were
	 * actually started. If startTrace throws, the catch turns 0 into 300 and exit skips the trace.
	 * A failure after that point leaves 1 in place, so the trace still gets finished.
	 */
	@Advice.OnMethodEnter(suppress = Throwable.class)
	private static void onBeforeExecute(@Advice.Origin("#t") final String className,
			@Advice.Origin("#m") final String methodName, @Advice.Origin final String fullyQualifiedMethodName,
			@Advice.Local("probeState") int probeState, @Advice.This final Connection connection,
			@Advice.Argument(0) final String prepareStatementSQL) {
		if (tracer == null || !tracer.isActive()) {
			return;
		}

		if (tracer.isDbTracingEnabled()) {

			try {
				ApmTracer.getLogger().debug(
						"{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",
						probeClass, className, methodName, fullyQualifiedMethodName);
				tracer.startTrace(className, methodName, fullyQualifiedMethodName, "SQL_PREPARED_STATEMENT",
						"SQL_PREPARED_STATEMENT", null);
				probeState = 1;
				final TransactionContext context = tracer.getTransactionContext();

				if (prepareStatementSQL != null) {
					ApmTracer.getLogger()
							.debug("ConnectionPrepareStatement SQL: {}", prepareStatementSQL);

				}

				// Get-or-create keeps one PD_SQL entry per transaction, the same entry the
				// Hibernate tenant probe writes to. For prepareStatement("SELECT 1"), its
				// PreparedSQL key is set to SELECT 1.
				if (prepareStatementSQL != null && context != null) {
					TransactionContext.PartialData pd = context.getPartialData("PD_SQL");
					if (pd == null) {
						pd = new TransactionContext.PartialData();
						context.putPartialData("PD_SQL", pd);
					}
					pd.setData("PreparedSQL", prepareStatementSQL);

					TransactionElementContext ctx = tracer.getCurrentTransactionElementContext();

					if (ctx != null)
						ctx.setContextData("PREPARED_STATEMENT", prepareStatementSQL, true);
				} else {
					ApmTracer.getLogger().debug(
							"ConnectionPrepareStatement: transaction context is null- possible orphan transaction");
				}
			} catch (final Exception e) {
				ApmTracer.getLogger().warn("Agent Exception in {}.start Probe state {}, at {}: ", probeClass,
						probeState, fullyQualifiedMethodName, e);

				if (probeState != 1)
					probeState = 300;
			}
		}
	}

	/**
	 * This runs on normal return and on throw. When the call throws, preparedStatement is null, so
	 * no SQL data is stored, but the trace is still finished with the throwable.
	 */
	@Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
	public static void onAfterExecute(@Advice.Origin("#t") final String className,
			@Advice.Origin("#m") final String methodName, @Advice.Origin final String fullyQualifiedMethodName,
			@Advice.Return final PreparedStatement preparedStatement, @Advice.Local("probeState") int probeState,
			@Advice.Argument(0) final String prepareStatementSQL,
			@Advice.Thrown @Nullable final Throwable t) {

		if (tracer == null || probeState != 1 || !tracer.isActive()) {
			return;
		}

		if (tracer.isDbTracingEnabled()) {
			// States 2, 3 and 4 tell the catch block how far exit got. At 2 the SQL data may not
			// be stored yet; at 3 only the exception recording and finishTrace remain.
			probeState = 2;

			try {
				ApmTracer.getLogger().debug(
						"{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",
						probeClass, className, methodName, fullyQualifiedMethodName);
				final TransactionContext ctx = tracer.getTransactionContext();

				if (preparedStatement != null && ctx != null) {
					final TransactionContext.SQLData sqlData = new TransactionContext.SQLData();
					sqlData.setSql(prepareStatementSQL);
					// The key is System.identityHashCode, which depends on the statement object's
					// identity rather than on any hashCode the driver class defines.
					ctx.putSqlData(System.identityHashCode(preparedStatement), sqlData);
					ApmTracer.getLogger().debug(
							"ConnectionPrepareStatement - FinishTrace -{} - Added SQL :{} ", fullyQualifiedMethodName,
							prepareStatementSQL);
				}

				probeState = 3;

				// Only SQLException details are copied onto the element context; other throwables
				// go to finishTrace alone. The error code is stored as a decimal string, so 942
				// becomes "942".
				if (t != null && t instanceof SQLException) {
					final SQLException sqlE = (SQLException) t;
					final int sqlExceptionCode = sqlE.getErrorCode();
					final String sqlState = sqlE.getSQLState();
					final String sqlMessage = sqlE.getMessage();

					TransactionElementContext elemCtx = tracer.getCurrentTransactionElementContext();

					if (elemCtx != null) {
						elemCtx.setContextData("SQLExceptionErrorCode", String.valueOf(sqlExceptionCode), false);
						elemCtx.setContextData("SQLState", sqlState, false);
						elemCtx.setContextData("SQLExceptionMessage", sqlMessage, false);
					}
				}

				tracer.finishTrace(fullyQualifiedMethodName, t, null);

				probeState = 4;
			} catch (final Exception e) {
				ApmTracer.getLogger().warn("Agent Exception in {}.finish Probe state {}, at {}: ", probeClass,
						probeState, fullyQualifiedMethodName, e);

				// A failure before state 3 means finishTrace was never reached, so it is tried
				// here. At state 3 the failure may have come from finishTrace itself, so the
				// transaction is aborted rather than calling it again. If this second attempt also
				// throws, the transaction is aborted as a last resort.
				try {
					if (probeState != 3)
						tracer.finishTrace(fullyQualifiedMethodName, t, null);
					else
						tracer.abortTransaction("Failed to pop stack", e);

				} catch (final Exception ee) {
					ApmTracer.getLogger().warn(
							"Agent Exception -2nd Chance in {}.finish Probe state {}, at {}: ", probeClass, probeState,
							fullyQualifiedMethodName, ee);
					tracer.abortTransaction("Failed to pop stack", ee);
				}
			}
		}
	}

	@Override
	public ElementMatcher<? super TypeDescription> getTypeMatcher() {
		// Matches only concrete (non-interface) types that have java.sql.Connection among their
		// supertypes.
		return ElementMatchers.hasSuperType(ElementMatchers.named("java.sql.Connection"))
				.and(ElementMatchers.not(ElementMatchers.isInterface()));
	}

	@Override
	public ElementMatcher<? super MethodDescription> getMethodMatcher() {
		// The conditions group as (prepareStatement or prepareCall) and (returns a
		// PreparedStatement subtype and takes a String first). prepareCall therefore matches too,
		// because CallableStatement extends PreparedStatement, while overloads without a leading
		// String are skipped.
		return ElementMatchers.named("prepareStatement").or(ElementMatchers.named("prepareCall"))
				.and(ElementMatchers.returns(ElementMatchers.hasSuperType(ElementMatchers.named("java.sql.PreparedStatement")))
						.and(ElementMatchers.takesArgument(0, ElementMatchers.named("java.lang.String"))));
	}

	@Override
	public Collection<String> getInstrumentationGroupNames() {
		return Arrays.asList("exit-point", "sql", "sql-prepare-statement");
	}
}
