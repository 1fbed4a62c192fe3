/*
 * When the alarm fires, stops the Bastet component and then asks the service manager to reconnect
 * to the push server.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class BastetAlarmReceiver extends PushActionProcessor {

	@Override
	public void process(Context context, Intent intent) {
		PushLogger.info("reset bastet alarm reach, and reconnect pushserver");
		BastetManager.getInstance().stopBastet();
		ServiceManager.getInstance().connectPushServer(null);
	}
}
