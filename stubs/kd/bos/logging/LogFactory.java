// Stand-in for the host platform: loggers, written through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return throwable -> logger.log(Level.SEVERE, throwable.getMessage(), throwable);
    }
}
