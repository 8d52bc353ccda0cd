/*
 * Exposes a traced call to probe extensions through the MethodContext interface: the method
 * signature and static flag come from the probe config, added parameters go to the transaction
 * element context as context data, and logging uses the agent's shared tracer logger.
 */
package com.melrinix.apm.java.agent.ext.impl;

import com.melrinix.apm.java.agent.configuration.GenericMethodProbeConfig;
import com.melrinix.apm.java.agent.ext.MethodContext;
import com.melrinix.apm.java.agent.impl.ApmTracer;
import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.slf4j.Logger;

public class MethodContextImpl implements MethodContext {

    private TransactionElementContext elementContext;
    private GenericMethodProbeConfig config;

    /**
     * Arguments are stored without checks; a null one only fails when a method that reads it is
     * called.
     */
    public MethodContextImpl(TransactionElementContext ctx, GenericMethodProbeConfig cfg) {
        this.elementContext = ctx;
        this.config = cfg;
    }

    @Override
    public String getTracedMethodSignature() {
        return this.config.getTracedMethod().toString();
    }

    @Override
    public void addParameter(String key, String value) {
        this.elementContext.setContextData(key,value,false);
    }

    @Override
    public boolean isStatic() {
        return this.config.isStatic();
    }

    @Override
    public Logger getLogger() {
        return ApmTracer.getLogger();
    }
}
