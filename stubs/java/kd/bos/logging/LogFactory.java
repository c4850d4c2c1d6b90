// Stand-in for the host platform: hands out loggers over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                // Info is written at FINE and debug at FINEST, both below the INFO level that
                // java.util.logging passes by default, so these messages are not printed unless
                // logging is configured lower.
                logger.fine(message);
            }

            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void debug(String message) {
                logger.finest(message);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable error) {
                logger.log(Level.SEVERE, message, error);
            }

            @Override
            public void error(Throwable error) {
                logger.log(Level.SEVERE, error.getMessage(), error);
            }
        };
    }
}
