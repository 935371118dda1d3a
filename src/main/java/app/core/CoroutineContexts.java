package app.core;

import com.utility.DebugLog;

import concurrency.DispatcherProvider;
import concurrency.ErrorHandler;
import coroutines.ContextElement;
import coroutines.ExecutionContext;

/**
 * Holds shared coroutine contexts. Each one logs uncaught errors through the same handler.
 */
public final class CoroutineContexts {

    public static final CoroutineContexts instance = new CoroutineContexts();

    private static final ErrorHandler exceptionHandler;

    private static final ExecutionContext ioContext;

    private static final ExecutionContext defaultContext;

    private CoroutineContexts() {
    }

    public final ExecutionContext getIoContext() {
        return ioContext;
    }

    // ------------------------------------------------------------
    // Exception handler
    // ------------------------------------------------------------

    static {

        // The handler is built first because both contexts below add it, and static finals can
        // only be assigned once.
        ErrorHandler.Key key = ErrorHandler.KEY;

        // Context element that logs uncaught coroutine errors
        final class LoggingErrorHandler extends ContextElement implements ErrorHandler {

            public LoggingErrorHandler(ErrorHandler.Key handlerKey) {
                super(handlerKey);
            }

            @Override
            public void handleError(
                    ExecutionContext context,
                    Throwable throwable
            ) {

                // Errors are only logged here, not rethrown.
                DebugLog.loge(
                        "coroutineExceptionHandler: "
                                + throwable
                );
            }
        }

        exceptionHandler = new LoggingErrorHandler(key);

        // --------------------------------------------------------
        // IO context
        // --------------------------------------------------------

        ioContext =
                DispatcherProvider.io()
                        .plus(exceptionHandler);

        // --------------------------------------------------------
        // Default context
        // --------------------------------------------------------

        defaultContext =
                DispatcherProvider.defaultDispatcher()
                        .plus(exceptionHandler);
    }
}
