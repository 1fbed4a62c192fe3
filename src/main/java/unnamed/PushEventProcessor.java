/*
 * Hands each processed intent unchanged to PassbyManager's intent handler.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class PushEventProcessor extends PushActionProcessor {
    @Override
    public void process(Context ctx, Intent intent) {
        PassbyManager.getInstance().handleIntent(intent);
    }
}
