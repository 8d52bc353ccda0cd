/*
 * Declares the instrumentation of getInstance on non-interface types with javax.crypto.Cipher as a
 * super type. It wires them to CryptoCipherGetInstanceAdvice and names the groups it belongs to.
 * Building an instance hands the tracer to the advice's static field, which is what makes the
 * woven code record anything.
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

public class CryptoCipherGetInstanceInstrumentation extends ApmInstrumentation {


    public CryptoCipherGetInstanceInstrumentation(ApmTracer tracer) {
        CryptoCipherGetInstanceAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return ElementMatchers.not(ElementMatchers.isInterface()).and(ElementMatchers.hasSuperType(ElementMatchers.named("javax.crypto.Cipher")));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Every overload named getInstance is matched. The advice binds argument 0 as the
        // algorithm string.
        return ElementMatchers.named("getInstance");
    }

    @Override
    public Class<?> getAdviceClass() {
        return CryptoCipherGetInstanceAdvice.class;
    }


    @Override
    public Collection<String> getInstrumentationGroupNames() {
        // This group list is identical to CryptoCipherInstrumentation's, so both instrumentations
        // are listed under exactly the same names.
        return Arrays.asList("exit-point", "encryption",
                "hashing","weak-randomness","crypto-cipher");
    }
}
