// Stand-in for the treasury base module's TmcErrorCode: an error code is the message template its exception fills in.
package kd.tmc.fbp.common.errorcode;

public class TmcErrorCode {
    /** The general error: its message is the exception's single argument. */
    public static final String COMMON = "%s";
}
