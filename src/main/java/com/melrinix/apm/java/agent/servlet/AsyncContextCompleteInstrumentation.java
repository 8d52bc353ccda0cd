/*
 * Wires the complete() advice into the agent. The constructor fills the advice's static fields,
 * and the matchers choose which classes and methods receive it. Matching is by interface name
 * across every concrete class implementing javax.servlet.AsyncContext, so each container's own
 * implementation is instrumented.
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

public class AsyncContextCompleteInstrumentation extends ApmInstrumentation {
    /**
     * Without this call the advice's tracer stays null and every complete() passes through
     * untraced.
     */
    public AsyncContextCompleteInstrumentation( ApmTracer tracer ){
        AsyncContextCompleteAdvise.init(tracer);
    }

    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return not(isInterface()).and(hasSuperType(named("javax.servlet.AsyncContext")));
    }

    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Any method named complete matches, whatever its parameters; the advice binds only this
        // and the thrown value.
        return named("complete");
    }

    public Class<?> getAdviceClass() {
        return AsyncContextCompleteAdvise.class;
    }

    public Collection<String> getInstrumentationGroupNames(){
        // Identical to the start() instrumentation's groups, so the two async-context probes are
        // grouped together.
        return Arrays.asList("entry-point", "async-servlet", "async-context");
    }

}
