/*
 * Stand-in for the system's form service (service forms / widgets of HarmonyOS devices), which a
 * plain Android phone does not have. It answers as such a phone would: there are no forms, so
 * lookups find none, an update names a form that does not exist, and a visibility listener cannot
 * be registered.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class FormManagerHelper {

    /** Told the forms whose state became the registered one. */
    public interface FormStateCallback {
        void onFormStateChanged(List<FormStateInfo> forms);
    }

    private FormManagerHelper() {
    }

    public static void updateForm(long formId, FormDataWrapper data) throws FormException {
        throw new FormException(FormException.ErrorType.FORM_ID_NOT_EXIST, "form " + formId + " does not exist");
    }

    public static List<FormStateInfo> getFormsById(long formId) throws FormException {
        return Collections.emptyList();
    }

    public static List<FormStateInfo> getForms(String bundleName, String moduleName, String formName,
            String abilityName) throws FormException {
        return Collections.emptyList();
    }

    public static boolean registerFormState(FormState state, List<String> formIds, FormStateCallback callback) {
        return false;
    }
}
