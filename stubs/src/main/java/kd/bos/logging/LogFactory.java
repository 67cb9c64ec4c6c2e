/*
 * Stand-in for the platform's kd.bos.logging.LogFactory, written from its callers.
 */
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
