package com.melrinix.apm.java.agent.impl.transaction;

import com.melrinix.apm.java.agent.impl.context.TransactionElementContext;
import com.melrinix.apm.java.agent.shaded.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One traced call of a transaction: opened by startTrace, closed by finishTrace, with the calls
 * it made as children in call order. Its fields are the element's part of the report.
 */
public class TransactionElement {

    @SerializedName("class")
    private final String className;
    private final String method;
    private final String signature;
    private final String nodeType;
    private final String subType;
    private final transient long startNanos = System.nanoTime();
    private long durationNanos;
    private Map<String, String> error;
    private final TransactionElementContext context;
    private final List<TransactionElement> children = new ArrayList<>();

    public TransactionElement(String className, String method, String signature, String nodeType,
            String subType, TransactionElementContext context) {
        this.className = className;
        this.method = method;
        this.signature = signature;
        this.nodeType = nodeType;
        this.subType = subType;
        this.context = context;
    }

    public TransactionElementContext getContext() {
        return context;
    }

    public boolean hasSignature(String signature) {
        return this.signature.equals(signature);
    }

    public String getSignature() {
        return signature;
    }

    /** Whether the element is of a constructor with that node type. */
    public boolean isConstructorOf(String nodeType) {
        return "<init>".equals(method) && this.nodeType.equals(nodeType);
    }

    public void addChild(TransactionElement child) {
        children.add(child);
    }

    /** Closes the element with the error its call threw, if any. */
    public void finish(Throwable t) {
        durationNanos = System.nanoTime() - startNanos;
        if (t != null) {
            error = new LinkedHashMap<>();
            error.put("class", t.getClass().getName());
            error.put("message", t.getMessage());
        }
    }
}
