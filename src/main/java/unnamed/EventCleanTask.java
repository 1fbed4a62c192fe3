package unnamed;

import com.huawei.android.pushagent.database.dao.PushEvents;

import java.util.Calendar;

class EventCleanTask implements Runnable {
   @Override
   public void run() {
      Calendar beforeTime = Calendar.getInstance();
      // With 7 keep-days, rows stamped earlier than 7 days before now are deleted.
      beforeTime.add(Calendar.DATE, -1 * PushConfig.getInstance().getEventKeepDays());
      String[] where = new String[] { String.valueOf(beforeTime.getTimeInMillis()) };
      DbUtils.deleteWhere(PushEvents.class.getSimpleName(), "timeStamp < ?", where);
   }
}
