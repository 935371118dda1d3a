/*
 * Represents a fetch failure that carries an integer code along with its message. Each constructor
 * chooses whether a cause or an ErrorType goes up to BaseFetchException, and the one that takes no
 * code stores -1.
 */
package app.fetch;

public class FetchException extends BaseFetchException {

    private final int code;

    public FetchException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public FetchException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public FetchException(String message, BaseFetchException.ErrorType errorType) {
        super(message, errorType);
        this.code = -1;
    }

    public FetchException(int code, String message, BaseFetchException.ErrorType errorType) {
        super(message, errorType);
        this.code = code;
    }
}
