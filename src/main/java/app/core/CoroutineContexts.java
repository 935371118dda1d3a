/*
 * Builds coroutine contexts once, in a static initializer, by combining one logging exception
 * handler with the IO dispatcher and, separately, with the default dispatcher. The class is a
 * singleton whose getter hands out the IO context, so an uncaught failure in a root coroutine
 * started with that context goes to the handler and is written to the debug log.
 */
package app.core;

import com.utility.DebugLog;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.Dispatchers;

public final class CoroutineContexts {

    public static final CoroutineContexts instance = new CoroutineContexts();

    private static final CoroutineExceptionHandler exceptionHandler;

    private static final CoroutineContext ioContext;

    private static final CoroutineContext defaultContext;

    private CoroutineContexts() {
    }

    public final CoroutineContext getIoContext() {
        return ioContext;
    }

    // ------------------------------------------------------------
    // Exception handler
    // ------------------------------------------------------------

    static {

        // The element is registered under the standard handler key, so plus() replaces any handler
        // already in a context rather than adding a second one.
        CoroutineExceptionHandler.Key key = CoroutineExceptionHandler.Key;

        // Context element that logs uncaught coroutine errors
        final class LoggingErrorHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

            public LoggingErrorHandler(CoroutineExceptionHandler.Key handlerKey) {
                super(handlerKey);
            }

            @Override
            public void handleException(
                    CoroutineContext context,
                    Throwable throwable
            ) {

                // Only the throwable's string form is logged, so the stack trace is not recorded.
                DebugLog.loge(
                        "coroutineExceptionHandler: "
                                + throwable
                );
            }
        }

        // Must be assigned before both contexts below, because each of them embeds it.
        exceptionHandler = new LoggingErrorHandler(key);

        // --------------------------------------------------------
        // IO context
        // --------------------------------------------------------

        ioContext =
                Dispatchers.getIO()
                        .plus(exceptionHandler);

        // --------------------------------------------------------
        // Default context
        // --------------------------------------------------------

        defaultContext =
                Dispatchers.getDefault()
                        .plus(exceptionHandler);
    }
}
