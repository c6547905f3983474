package com.nortetix.fmkit;

import java.lang.reflect.Method;

/**
 * One function that a plug-in offers to the host: a public method of the plug-in whose name
 * contains '_'.
 */
public class StaticFunction {
  private final Method method;
  private final String prototype;
  private boolean guiFunction;

  StaticFunction( Method method, String prototype ) {
    this.method = method;
    this.prototype = prototype;
  }

  public String getName() {
    return method.getName();
  }

  public String getPrototype() {
    return prototype;
  }

  public boolean isGuiFunction() {
    return guiFunction;
  }

  public void setGuiFunction( boolean guiFunction ) {
    this.guiFunction = guiFunction;
  }

  Method getMethod() {
    return method;
  }
}
