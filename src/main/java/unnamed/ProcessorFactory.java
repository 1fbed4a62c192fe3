/*
 * Maps an incoming intent's action to a new PushActionProcessor instance. The static table is
 * filled once at class load, and several keys share one class (RegisterTokenReceiver,
 * HeartbeatReceiver, TimeChangeProcessor, ConnectionRetryProcessor, NcSwitchReceiver and
 * ScreenStateProcessor each appear twice or more). createProcessor hashes the action the same way,
 * looks up the class and instantiates it with its no-argument constructor. It returns null when
 * nothing matches or construction fails.
 */
package unnamed;

import android.content.Intent;
import android.util.SparseArray;

import java.util.Objects;

public abstract class ProcessorFactory {
    // Keyed by the hash code of the intent action.
    private static SparseArray<Class<?>> actionClasses = new SparseArray<>(47);

    static {
        // Every class registered here must extend PushActionProcessor and have a no-argument
        // constructor reachable from this package, because createProcessor casts the result of
        // newInstance. A class that fails either condition yields null, not an exception.
        actionClasses.put(-925667178, CmdReceivedProcessor.class);
        actionClasses.put(1769284360, EventReportReceiver.class);
        actionClasses.put(-1514214344, LogCheckReceiver.class);
        actionClasses.put(461034938, RegisterTokenReceiver.class);
        actionClasses.put(-348983532, RegisterTokenReceiver.class);
        actionClasses.put(1511875451, TokenUnregisterProcessor.class);
        actionClasses.put(1552128054, BastetAlarmReceiver.class);
        actionClasses.put(1921852325, ServerTimeoutProcessor.class);
        actionClasses.put(-752170793, ServiceInitProcessor.class);
        actionClasses.put(472125028, NetworkPolicyReceiver.class);
        actionClasses.put(-1454123155, ScreenStateProcessor.class);
        actionClasses.put(525384130, PackageRemovedReceiver.class);
        actionClasses.put(267468725, PackageDataClearedReceiver.class);
        actionClasses.put(-476638029, HeartbeatDetectReceiver.class);
        actionClasses.put(31816734, BastetPauseProcessor.class);
        actionClasses.put(1622045568, NcResponseReceiver.class);
        actionClasses.put(-1060421448, WeatherTaskReceiver.class);
        actionClasses.put(-504331987, LocationBarrierReceiver.class);
        actionClasses.put(2061935579, UnprocessedTaskHandler.class);
        actionClasses.put(1476666700, ZoneMessageProcessor.class);
        actionClasses.put(-1752051899, PollingReceiver.class);
        actionClasses.put(1307269783, HeartbeatReceiver.class);
        actionClasses.put(1596813669, HeartbeatReceiver.class);
        actionClasses.put(505380757, TimeChangeProcessor.class);
        actionClasses.put(502473491, TimeChangeProcessor.class);
        actionClasses.put(725492852, ConnectionRetryProcessor.class);
        actionClasses.put(869184138, ConnectionRetryProcessor.class);
        actionClasses.put(-87644698, ConnectionRetryProcessor.class);
        actionClasses.put(2044456171, PushInitReceiver.class);
        actionClasses.put(-1584493494, PushStopReceiver.class);
        actionClasses.put(823795052, ScreenUnlockProcessor.class);
        actionClasses.put(-1163596886, AppStartupProcessor.class);
        actionClasses.put(-1962751909, NcSwitchReceiver.class);
        actionClasses.put(-955662984, NcSwitchReceiver.class);
        actionClasses.put(-790417732, ConsentProcessor.class);
        actionClasses.put(-2128145023, ScreenStateProcessor.class);
        actionClasses.put(1701681734, CheckServiceProcessor.class);
    }

    public static PushActionProcessor createProcessor(Intent intent) {
        Class<?> processorClass;
        PushActionProcessor processor = null;
        String action = intent.getAction();
        try {
            // Objects.hashCode maps a null action to 0, which has no entry, so an intent without
            // an action yields null.
            processorClass = ProcessorFactory.actionClasses.get(Objects.hashCode(action));
            if (processorClass != null) {
                // A new instance is created on every call, so instance fields never carry over
                // from one intent to the next.
                processor = (PushActionProcessor) processorClass.newInstance();
            }
        } catch (Exception e) {
            // Failures from newInstance, such as an abstract class or a constructor that throws,
            // and a failed cast all end here and are returned as null.
            PushLogger.forceError("new instance exception.", e);
            processor = null;
        }
        return processor;
    }
}
