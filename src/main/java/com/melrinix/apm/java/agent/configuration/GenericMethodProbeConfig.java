/*
 * Holds one entry of the instrumentation extension settings: which class and method to trace, how
 * to match its signature, which probe class handles it, and what to report about the call. Gson
 * fills the non-transient fields from JSON and skips the two transient ones, tracedMethod and
 * probeInstance, which are set at runtime instead. copy() makes one shallow clone per matched
 * method. isStatic and isVoidReturnType read tracedMethod, so setTracedMethod must run before
 * either is called.
 */
package com.melrinix.apm.java.agent.configuration;

import com.melrinix.apm.java.agent.ext.Probe;
import com.melrinix.apm.java.agent.shaded.bytebuddy.description.method.MethodDescription;

public class GenericMethodProbeConfig implements Cloneable {
    private String className;
    private String methodName;
    private boolean isSuperType;
    private String[] parameters;
    private String returnType;
    private String probeClass;
    private String jarFileName;
    private boolean useSystemClassLoader;
    /**
     * Indexes of the traced method's parameters to report. The getter, setter and copy() all hand
     * out this same array rather than a copy of it.
     */
    private int[] reportParameters;
    private boolean shouldReportReturnValue;
    private boolean shouldPushStack;
    private boolean isEntryPoint;
    private String signatureType;
    /**
     * Transient so Gson neither reads nor writes these two fields. Both start as null until set at
     * runtime.
     */
    private transient MethodDescription tracedMethod;
    private transient Probe probeInstance;

    public boolean shouldReportReturnValue() {
        return shouldReportReturnValue;
    }

    public void setShouldReportReturnValue(boolean shouldReportReturnValue) {
        this.shouldReportReturnValue = shouldReportReturnValue;
    }

    public int[] getReportParameters() {
        return reportParameters;
    }

    public void setReportParameters(int[] reportParameters) {
        this.reportParameters = reportParameters;
    }

    public boolean shouldPushStack() {
        return shouldPushStack;
    }

    public void setShouldPushStack(boolean shouldPushStack) {
        this.shouldPushStack = shouldPushStack;
    }

    public boolean isUseSystemClassLoader() { return useSystemClassLoader; }

    public void setUseSystemClassLoader(boolean b){ this.useSystemClassLoader = b;}

    public boolean isEntryPoint(){
        return isEntryPoint;
    }

    public void setEntryPoint(boolean b){
        this.isEntryPoint = b;
    }


    public String getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(String sigType){
        this.signatureType = sigType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public boolean isSuperType() {
        return isSuperType;
    }

    public void setSuperType(boolean superType) {
        isSuperType = superType;
    }

    public String[] getParameters() {
        return parameters;
    }

    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public String getProbeClass() {
        return probeClass;
    }

    public void setProbeClass(String probeClass) {
        this.probeClass = probeClass;
    }

    /** A copy of this entry for one of the methods it matches, sharing its probe instance. */
    public GenericMethodProbeConfig copy() {
        // Object.clone is shallow, so the clone shares parameters, reportParameters, tracedMethod
        // and probeInstance with this entry. Because the class implements Cloneable, the exception
        // branch is not expected to run.
        try {
            return (GenericMethodProbeConfig) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setTracedMethod(MethodDescription tracedMethod) {
        this.tracedMethod = tracedMethod;
    }

    public MethodDescription getTracedMethod() {
        return tracedMethod;
    }

    /**
     * Throws NullPointerException while tracedMethod is still unset.
     */
    public boolean isStatic(){
        return tracedMethod.isStatic();
    }

    public String getJarFileName() {
        return jarFileName;
    }

    public void setJarFileName(String jarFileName) {
        this.jarFileName = jarFileName;
    }

    public Probe getProbeInstance() {
        return probeInstance;
    }

    public void setProbeInstance(Probe probeInstance) {
        this.probeInstance = probeInstance;
    }

    /**
     * Compares the traced method's return type with primitive void. It has the same precondition
     * as isStatic: tracedMethod must already be set.
     */
    public boolean isVoidReturnType(){
        return tracedMethod.getReturnType().represents(void.class);
    }

}
