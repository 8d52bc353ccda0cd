/*
 * Declares the instrumentation of Cipher's init, update and doFinal methods on non-interface types
 * with javax.crypto.Cipher as a super type, and routes them to CryptoCipherAdvice. The constructor
 * passes the tracer to the advice's static field. Without that step the woven advice returns
 * immediately. It is listed under the same groups as the getInstance instrumentation.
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

public class CryptoCipherInstrumentation extends ApmInstrumentation {


    public CryptoCipherInstrumentation(ApmTracer tracer) {
        CryptoCipherAdvice.init(tracer);
    }

    @Override
    public ElementMatcher<? super TypeDescription> getTypeMatcher() {
        return ElementMatchers.not(ElementMatchers.isInterface()).and(ElementMatchers.hasSuperType(ElementMatchers.named("javax.crypto.Cipher")));
    }

    @Override
    public ElementMatcher<? super MethodDescription> getMethodMatcher() {
        // Matching is by name alone, so every overload of init, update and doFinal is woven. The
        // advice then reads the algorithm from the Cipher instance rather than from any argument.
        return ElementMatchers.named("init").or(ElementMatchers.named("update")).or(ElementMatchers.named("doFinal"));
    }

    @Override
    public Class<?> getAdviceClass() {
        return CryptoCipherAdvice.class;
    }


    @Override
    public Collection<String> getInstrumentationGroupNames() {
        return Arrays.asList("exit-point", "encryption",
                "hashing","weak-randomness","crypto-cipher");
    }
}
