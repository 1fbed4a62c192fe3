/*
 * Stand-in for the system's form service (service forms / widgets), which a
 * plain Android phone does not have. It plays a device that has forms: a run adds the forms a user
 * would place (addForm); lookups find the held forms, an update stores the data of a held form and
 * names an unknown id as not existing, and a registered state callback is told when a held form
 * enters the registered state. Without added forms it answers as a plain phone: lookups find none.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FormManagerHelper {

    /** Told the forms whose state became the registered one. */
    public interface FormStateCallback {
        void onFormStateChanged(List<FormStateInfo> forms);
    }

    private static final Map<Long, FormStateInfo> FORMS = new ConcurrentHashMap<>();

    private static final Map<Long, FormDataWrapper> FORM_DATA = new ConcurrentHashMap<>();

    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    private record Registration(FormState state, List<String> formIds, FormStateCallback callback) {
    }

    private FormManagerHelper() {
    }

    /**
     * Places a form, or changes the state of a placed one, as the system does when the user adds,
     * shows or hides it; callbacks registered for that state and id are told.
     */
    public static void addForm(long formId, String bundleName, FormState state) {
        FormStateInfo form = new FormStateInfo(formId, bundleName, state);
        FORMS.put(formId, form);
        for (Registration registration : REGISTRATIONS) {
            List<String> formIds = registration.formIds();
            if (registration.state() == state && (formIds.isEmpty() || formIds.contains(String.valueOf(formId)))) {
                registration.callback().onFormStateChanged(List.of(form));
            }
        }
    }

    public static void updateForm(long formId, FormDataWrapper data) throws FormException {
        if (!FORMS.containsKey(formId)) {
            throw new FormException(FormException.ErrorType.FORM_ID_NOT_EXIST, "form " + formId + " does not exist");
        }
        FORM_DATA.put(formId, data);
    }

    public static List<FormStateInfo> getFormsById(long formId) throws FormException {
        FormStateInfo form = FORMS.get(formId);
        return form == null ? List.of() : List.of(form);
    }

    /**
     * The held forms carry no module, form or ability names: the forms of the bundle are found.
     */
    public static List<FormStateInfo> getForms(String bundleName, String moduleName, String formName,
            String abilityName) throws FormException {
        List<FormStateInfo> forms = new ArrayList<>();
        for (FormStateInfo form : FORMS.values()) {
            if (form.getBundleName().equals(bundleName)) {
                forms.add(form);
            }
        }
        return forms;
    }

    /**
     * Registers the callback for the listed form ids (every form when none is listed).
     */
    public static boolean registerFormState(FormState state, List<String> formIds, FormStateCallback callback) {
        REGISTRATIONS.add(new Registration(state, formIds, callback));
        return true;
    }
}
