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
 * Points the random method of java.lang.Math, matched by exact names, at MathRandomAdvice, and
 * lists its groups. Creating the object gives the advice its tracer. Without it the woven code
 * does nothing.
 */
public class MathRandomInstrumentation extends ApmInstrumentation {

    public MathRandomInstrumentation(ApmTracer tracer) {
        MathRandomAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return ElementMatchers.named("java.lang.Math");
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // java.lang.Math declares a single method named random, which takes no arguments.
        return ElementMatchers.named("random");
    }

    @Override
    public Class<?> getAdviceClass() {
        return MathRandomAdvice.class;
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("exit-point", "encryption", "weak-randomness","math-lang-random");
    }
}
