/*
 * Attaches the start() advice to concrete javax.servlet.AsyncContext implementations. The
 * constructor fills the advice's static fields. The matchers restrict the advice to start
 * overloads whose first parameter is a Runnable.
 */
package com.melrinix.apm.java.agent.servlet;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;

import java.util.Arrays;
import java.util.Collection;

import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.isInterface;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.named;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.not;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.takesArgument;

public class AsyncContextStartInstrumentation extends ApmInstrumentation {
    public AsyncContextStartInstrumentation( ApmTracer tracer ){
        AsyncContextStartAdvise.init(tracer);
    }

    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return not(isInterface()).and(hasSuperType(named("javax.servlet.AsyncContext")));
    }

    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // The first-parameter check is needed because the advice binds Argument(0) as a Runnable;
        // an overload without such a parameter could not be bound.
        return named("start").and(takesArgument(0, named("java.lang.Runnable")));
    }

    public Class<?> getAdviceClass() {
        return AsyncContextStartAdvise.class;
    }

    public Collection<String> getInstrumentationGroupNames(){
        // Same group names as the complete() instrumentation, so both async-context probes belong
        // to the same groups.
        return Arrays.asList("entry-point", "async-servlet", "async-context");
    }

}
