/*
 * Starts the file logger only if the logger has not been initialized yet.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class LogCheckReceiver extends PushActionProcessor {

	@Override
	public void process(Context context, Intent intent) {
		if (!PushLogger.getInstance().isInitialized()) {
			PushLogger.getInstance().initFileLogger();
		}
	}
}
