package unnamed;

/**
 * One service form as the system's form service lists it: its id, the bundle (package) it belongs
 * to and whether it is shown.
 */
public class FormStateInfo {
    private final long formId;
    private final String bundleName;
    private final FormState state;

    public FormStateInfo(long formId, String bundleName, FormState state) {
        this.formId = formId;
        this.bundleName = bundleName;
        this.state = state;
    }

    public long getFormId() {
        return formId;
    }

    public String getBundleName() {
        return bundleName;
    }

    public FormState getState() {
        return state;
    }
}
