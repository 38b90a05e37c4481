/*
 * Abstract Runnable base: subclasses implement both run and execute; Callback is empty.
 */
package task;

public abstract class RunnableTask implements Runnable {

    public interface Callback {

    }

    public abstract void execute();

}
