// Stand-in for the platform's Log: writes through a java.util.logging Logger.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface Log {
    Logger logger();

    default void info(String msg) {
        logger().info(msg);
    }

    default void info(String msg, Throwable t) {
        logger().log(Level.INFO, msg, t);
    }

    /** Each {} takes the next argument; arguments left over are appended. */
    default void info(String msg, Object... args) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        for (Object arg : args) {
            int at = sb.indexOf("{}");
            if (at < 0) {
                sb.append(' ').append(arg);
            } else {
                sb.replace(at, at + 2, String.valueOf(arg));
            }
        }
        logger().info(sb.toString());
    }

    default void error(String msg) {
        logger().severe(msg);
    }

    default void error(Throwable t) {
        logger().log(Level.SEVERE, String.valueOf(t), t);
    }

    default void error(String msg, Throwable t) {
        logger().log(Level.SEVERE, msg, t);
    }
}
