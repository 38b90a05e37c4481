package ai.nreal.framework.net.binder;

/**
 * Exposes the com.beltetec.framework Acceptor under this package name and adds nothing.
 */
public class Acceptor extends com.beltetec.framework.net.binder.Acceptor {
}
