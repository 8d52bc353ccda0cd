package com.melrinix.apm.java.agent.bci;

import com.melrinix.apm.java.agent.configuration.GenericMethodProbeConfig;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.type.TypeDescription;
import com.melrinix.apm.java.agent.shaded.bytebuddy.matcher.ElementMatcher;

import java.util.Collection;

/**
 * The base class of every probe: which methods of which types it advises, with which advice
 * class, and the instrumentation groups by which it can be disabled.
 */
public abstract class ApmInstrumentation {

    public abstract ElementMatcher<? super TypeDescription> getTypeMatcher();

    public abstract ElementMatcher<? super MethodDescription> getMethodMatcher();

    public abstract Collection<String> getInstrumentationGroupNames();

    /** The class whose static advice methods are inlined: the probe's own class unless it says otherwise. */
    public Class<?> getAdviceClass() {
        return getClass();
    }

    /** Whether this is a generic method probe, installed once for each entry of the extension file. */
    public boolean isExtension() {
        return false;
    }

    public void setExtensionConfig(GenericMethodProbeConfig cfg) {
    }

    public GenericMethodProbeConfig getExtensionConfig() {
        return null;
    }
}
