package unnamed;

import android.text.TextUtils;

/**
 * Decides which push events EventReporter may record. Nothing configures a list of tags or ids,
 * so the rule is only that there is something to record: a non-empty tag, an id above 0.
 */
public class EventFilter {
    private static final EventFilter INSTANCE = new EventFilter();

    private EventFilter() {
    }

    public static EventFilter getInstance() {
        return INSTANCE;
    }

    public boolean isTagAllowed(String eventTag) {
        return !TextUtils.isEmpty(eventTag);
    }

    public boolean isIdAllowed(long eventId) {
        return eventId > 0;
    }
}
