/*
 * Forwards each processed action to PassbyManager's local-event hook, passing only the context and
 * ignoring the intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class ChannelEventProcessor extends PushActionProcessor {
    @Override
    public void process(Context ctx, Intent intent) {
        PassbyManager.getInstance().onLocalEvent(ctx);
    }
}
