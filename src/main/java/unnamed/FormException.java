package unnamed;

/**
 * A failure reported by the system's form service (FormManagerHelper), with its type.
 */
public class FormException extends Exception {
    private final ErrorType errorType;

    public FormException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public enum ErrorType {
        FORM_ID_NOT_EXIST,
        MAX_REFRESH,
        FA_NOT_IN_CURRENT_USER
    }
}
