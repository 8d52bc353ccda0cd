/*
 * Captures the tenant identifier that a Hibernate current-tenant resolver returns and stores it
 * under "SQL Tenant" in the transaction's PD_SQL partial data, the entry the prepared-statement
 * probe fills with SQL. No trace is started or finished. Enter sets probeState to 1 only when the
 * tracer is active with DB tracing on, and exit records the value only when that happened.
 */
package com.melrinix.apm.java.agent.sql;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionContext;
import com.melrinix.apm.java.agent.shaded.bytebuddy.asm.Advice;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class HibernateTenant extends ApmInstrumentation {

	@Nullable
	public static ApmTracer tracer;
	@Nullable
	public static String probeClass;

	public HibernateTenant(ApmTracer tracer) {
		HibernateTenant.probeClass = "HibernateTenant";
		HibernateTenant.tracer = tracer;
	}

	@Advice.OnMethodEnter(suppress = Throwable.class)
	private static void onBeforeExecute(@Advice.Origin("#t") final String className,
			@Advice.Local("probeState") int probeState, @Advice.Origin("#m") final String methodName,
			@Advice.Origin String fullyQualifiedMethodName) {

		if (tracer == null || !tracer.isActive()) {
			return;
		}

		if (tracer.isDbTracingEnabled()) {
			ApmTracer.getLogger().debug(
					"{} - OnMethodEnter -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}", probeClass,
					className, methodName, fullyQualifiedMethodName);
			probeState = 1;
		}
	}

	/**
	 * This also runs when the resolver throws; tenant is then null and nothing is recorded.
	 * Failures are only logged here, since there is no trace to close.
	 */
	@Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
	public static void onAfterExecute(@Advice.Origin("#t") final String className,
			@Advice.Origin("#m") final String methodName, @Advice.Origin final String fullyQualifiedMethodName,
			@Advice.Local("probeState") int probeState, @Advice.Return final String tenant,
			@Advice.Thrown @Nullable final Throwable t) {

		if (tracer == null || probeState != 1 || !tracer.isActive()) {
			return;
		}

		if (tracer.isDbTracingEnabled()) {
			probeState = 2;

			try {
				ApmTracer.getLogger().debug(
						"{} - OnMethodExit -- className - {} -- Method - {} -- fullyQualifiedMethodName - {}",
						probeClass, className, methodName, fullyQualifiedMethodName);
				ApmTracer.getLogger().debug("Tenant :" + tenant);

				final TransactionContext context = tracer.getTransactionContext();

				// Whichever of this probe and the prepared-statement probe runs first creates
				// PD_SQL, and the other adds its key to the same object. A null tenant, or a call
				// with no transaction context, leaves PD_SQL unchanged.
				if (tenant != null && context != null) {

					TransactionContext.PartialData pd = context.getPartialData("PD_SQL");
					if (pd == null) {
						pd = new TransactionContext.PartialData();
						context.putPartialData("PD_SQL", pd);
					}
					pd.setData("SQL Tenant", tenant);

					ApmTracer.getLogger().debug("TENANT  : {}", tenant);

				}

			} catch (final Exception e) {
				ApmTracer.getLogger().warn("Agent Exception - {}.finish -", probeClass, e);
			}
		}
	}

	@Override
	public ElementMatcher<? super TypeDescription> getTypeMatcher() {
		// Matches concrete classes that implement
		// org.hibernate.context.spi.CurrentTenantIdentifierResolver. The method matcher checks
		// only the name resolveCurrentTenantIdentifier.
		return ElementMatchers.hasSuperType(ElementMatchers.named("org.hibernate.context.spi.CurrentTenantIdentifierResolver"))
				.and(ElementMatchers.not(ElementMatchers.isInterface()));
	}

	@Override
	public ElementMatcher<? super MethodDescription> getMethodMatcher() {
		return ElementMatchers.named("resolveCurrentTenantIdentifier");
	}

	@Override
	public Collection<String> getInstrumentationGroupNames() {
		return Arrays.asList("exit-point", "sql", "sql-hibernate");
	}

}
