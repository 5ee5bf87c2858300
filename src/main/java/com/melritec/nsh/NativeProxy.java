/*
 * Builds java.lang.reflect.Proxy objects that implement interfaces given by name and forward their
 * methods, with a stored long handle, to the native call function. create loads each interface
 * without initializing it. invoke then answers equals, hashCode and toString itself, using object
 * identity.
 */
package com.melritec.nsh;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Bridges Java interface methods to a native handler.
 */
final class NativeProxy implements InvocationHandler {
  private final long handle;

  private NativeProxy(long handle) {
    this.handle = handle;
  }

  static Object create(String[] interfaces, long handle) throws ClassNotFoundException {
    ClassLoader loader = NativeProxy.class.getClassLoader();
    Class<?>[] classes = new Class<?>[interfaces.length];
    for (int index = 0; index < interfaces.length; index++) {
      // Passing false skips static initialization. An unknown name throws ClassNotFoundException,
      // and no proxy is made.
      classes[index] = Class.forName(interfaces[index], false, loader);
    }
    return Proxy.newProxyInstance(loader, classes, new NativeProxy(handle));
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] arguments) {
    // Proxy sends only equals, hashCode and toString with Object as the declaring class. equals is
    // true only for the very same proxy instance.
    if (method.getDeclaringClass() == Object.class) {
      switch (method.getName()) {
        case "equals":
          return proxy == arguments[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        default:
          return "NativeProxy@" + Integer.toHexString(System.identityHashCode(proxy));
      }
    }
    return call(handle, method.getName(), arguments);
  }

  private static native Object call(long handle, String method, Object[] arguments);
}
