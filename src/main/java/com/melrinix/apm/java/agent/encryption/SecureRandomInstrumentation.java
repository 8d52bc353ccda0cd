/*
 * Attaches SecureRandomAdvice to the value-producing next methods of non-interface types whose
 * hierarchy includes java.security.SecureRandom. Each advised call records the receiver's
 * algorithm. The constructor passes the tracer to SecureRandomAdvice.init, which the advice needs
 * before it does anything.
 */
package com.melrinix.apm.java.agent.encryption;

import com.melrinix.apm.java.agent.bci.ApmInstrumentation;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;

import java.util.Arrays;
import java.util.Collection;

import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.isInterface;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.named;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.not;

public class SecureRandomInstrumentation extends ApmInstrumentation {

    /**
     * Calling init here replaces any tracer set by an earlier instance.
     */
    public SecureRandomInstrumentation(ApmTracer tracer) {
        SecureRandomAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return not(isInterface()).and(hasSuperType(named("java.security.SecureRandom")));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Example: nextBytes and nextInt pass the prefix test and are kept. The protected
        // next(int) and nextBoolean also pass the prefix test, but the not(...) clause then drops
        // them.
        return nameStartsWith("next").and(not(named("next").or(named("nextBoolean"))));
    }

    @Override
    public Class<?> getAdviceClass() {
        return SecureRandomAdvice.class;
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // These names match the getInstance instrumentation's list.
        return Arrays.asList("exit-point","encryption", "weak-randomness", "java-security-securerandom");
    }
}
