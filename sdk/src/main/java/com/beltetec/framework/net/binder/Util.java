/*
 * Names the acceptor class that Connector binds to by name.
 */
package com.beltetec.framework.net.binder;

public class Util {
    public static Class getAcceptorClass() {
        return ai.nreal.framework.net.binder.Acceptor.class;
    }
}
