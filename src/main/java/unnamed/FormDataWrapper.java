package unnamed;

/**
 * The data a form message carries for a service form ("formData", a JSON text), as handed to the
 * system's form service (FormManagerHelper.updateForm).
 */
public class FormDataWrapper {
    private final String formData;

    public FormDataWrapper(String formData) {
        this.formData = formData;
    }
}
