package com.melrinix.apm.it.apps;

import com.melrinix.apm.java.agent.ext.MethodContext;
import com.melrinix.apm.java.agent.ext.Probe;

/** A custom probe, loaded by the agent from a jar of its own. */
public class RecordingProbe implements Probe {

    @Override
    public void start(MethodContext mc, Object target, Object[] args) {
        mc.addParameter("probe_start", args[0] + " static=" + mc.isStatic());
    }

    @Override
    public void finish(MethodContext mc, Object target, Object[] args, Object returnedValue) {
        mc.addParameter("probe_finish", returnedValue + " " + mc.getTracedMethodSignature());
    }
}
