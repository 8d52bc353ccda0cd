/*
 * Registers SecureRandomGetInstanceAdvice on methods named getInstance in non-interface types
 * whose hierarchy includes java.security.SecureRandom. Building it stores the tracer in that
 * advice's static fields, so the advice records nothing until this constructor has run.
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
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.named;
import static com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatchers.not;

public class SecureRandomGetInstanceInstrumentation extends ApmInstrumentation {

    public SecureRandomGetInstanceInstrumentation(ApmTracer tracer) {
        SecureRandomGetInstanceAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        // The same type matcher as SecureRandomInstrumentation, which advises the next methods of
        // these classes instead.
        return not(isInterface()).and(hasSuperType(named("java.security.SecureRandom")));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // This is an exact name match, so getInstanceStrong, which takes no arguments, is not
        // advised. Each matched overload takes the algorithm name as argument 0, which is what the
        // advice reads.
        return named("getInstance");
    }

    @Override
    public Class<?> getAdviceClass() {
        return SecureRandomGetInstanceAdvice.class;
    }

    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // These group names are identical to SecureRandomInstrumentation's, so both are grouped
        // under one set of names.
        return Arrays.asList("exit-point","encryption", "weak-randomness", "java-security-securerandom");
    }
}
