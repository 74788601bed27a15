// Stand-in for the platform's LogFactory: a Log over the java.util.logging Logger named after the class.
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return () -> logger;
    }
}
