/*
 * Runs a one-time static initializer that sets MODE to 0 and works out two canonical class names.
 * Each name lookup is wrapped so that a thrown error becomes a kotlin.Result.Failure through
 * OverlayUtils.toFailure. A failure selects a fixed fallback string.
 */
package app.coroutine;

import app.dalranex.OverlayUtils;

public abstract class StackTraceRecovery {
    public static final int MODE;

    static {
        MODE = 0;
        Throwable exception = new Exception();
        String simpleName = "_BOUNDARY";
        // Index 0 is the frame where the exception was created, which is this static initializer,
        // so its file name and line number feed the boundary element built next.
        StackTraceElement stackTraceElement = exception.getStackTrace()[0];
        new StackTraceElement("_COROUTINE.".concat(simpleName), "_", stackTraceElement.getFileName(), stackTraceElement.getLineNumber());
        Object baseContinuationName;
        try {
            baseContinuationName = kotlin.coroutines.jvm.internal.BaseContinuationImpl.class.getCanonicalName();
        } catch (Throwable th) {
            baseContinuationName = OverlayUtils.toFailure(th);
        }
        // When the lookup result carries an exception, the hard-coded BaseContinuationImpl name is
        // used instead of the looked-up canonical name.
        String baseContinuationClass = (String) ((baseContinuationName instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) baseContinuationName).exception : null) != null
                ? "kotlin.coroutines.jvm.internal.BaseContinuationImpl"
                : baseContinuationName);
        Object recoveryName;
        try {
            recoveryName = StackTraceRecovery.class.getCanonicalName();
        } catch (Throwable th) {
            recoveryName = OverlayUtils.toFailure(th);
        }
        // This uses the same fallback pattern: a failed lookup of this class's canonical name
        // yields the fixed StackTraceRecoveryKt name.
        String stackTracePrefix = (String) ((recoveryName instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) recoveryName).exception : null) != null
                ? "kotlinx.coroutines.internal.StackTraceRecoveryKt"
                : recoveryName);
    }
}
