/*
 * Registers RunnableRunAdvise on every non-interface type with java.lang.Runnable among its
 * supertypes. Methods are matched by the name run alone, so any run overload is advised. The
 * advice itself skips runnables without a registered async context.
 */
package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.util.Arrays;
import java.util.Collection;

public class RunnableRunInstrumentation extends ApmInstrumentation {

    public RunnableRunInstrumentation(final ApmTracer tracer) {
        // Building this instrumentation fills the advice's static tracer and helper.
        RunnableRunAdvise.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return ElementMatchers.not(ElementMatchers.isInterface()).and(ElementMatchers.hasSuperType(
                ElementMatchers.named("java.lang.Runnable")));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        return ElementMatchers.named("run");
    }

    @Override
    public Class<?> getAdviceClass() {
        return RunnableRunAdvise.class;
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("entry-point", "async-servlet", "runnable-run");
    }
}
