/*
 * Binds JavaUtilRandomAdvice to the type named exactly java.util.Random, using a method-name
 * filter. It also lists the groups the instrumentation belongs to. The constructor passes the
 * tracer to the advice's static field. That step arms the woven advice, which otherwise returns at
 * once.
 */
package com.melrinix.apm.java.agent.encryption;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers;

import java.util.Arrays;
import java.util.Collection;

/**
 * Instruments the <code>next..</code> methods of <code>java.util.Random</code>, excluding <code>next</code>,
 * <code>nextBoolean</code> and <code>nextBytes</code>.
 */
public class JavaUtilRandomInstrumentation extends ApmInstrumentation {

    public JavaUtilRandomInstrumentation(ApmTracer tracer) {
        JavaUtilRandomAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        // Only the type with this exact name is woven. A subclass that does not override a method
        // still runs Random's woven code, and the advice then records java.util.Random as the
        // type.
        return ElementMatchers.named("java.util.Random");
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // For example, nextInt, nextLong, nextDouble and nextGaussian pass the prefix test. next,
        // nextBoolean and nextBytes are rejected by name, in every overload.
        return ElementMatchers.nameStartsWith("next").and(ElementMatchers.not(ElementMatchers.named("next").or(ElementMatchers.named("nextBoolean")).or(ElementMatchers.named("nextBytes"))));
    }

    @Override
    public Class<?> getAdviceClass() {
        return JavaUtilRandomAdvice.class;
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("exit-point", "encryption", "weak-randomness","java-util-random");
    }
}
