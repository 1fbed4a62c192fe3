package unnamed;

/**
 * Whether a service form is shown, as the system's form service reports it.
 */
public enum FormState {
    UNKNOWN,
    VISIBLE,
    INVISIBLE
}
