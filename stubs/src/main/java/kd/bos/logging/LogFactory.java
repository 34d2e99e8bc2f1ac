/*
 * Stand-in for the platform's log factory: logs go to standard error.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return (message, cause) -> System.err.println("ERROR " + owner.getSimpleName() + ": " + message + " - " + cause);
    }
}
