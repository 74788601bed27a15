// Stand-in for the treasury base module's TmcBizException: a business exception whose message is the error code's template filled with the args.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {
    public TmcBizException(String errorCode, Object... args) {
        super(String.format(errorCode, args));
    }
}
