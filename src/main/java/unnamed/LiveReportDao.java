/*
 * Stores LiveReportInfo rows and reads them back oldest timeStamp first, at most 50 per call.
 * deleteLiveReportInfos can then remove that list.
 */
package unnamed;

import com.huawei.android.pushagent.database.dao.LiveReportInfo;

import java.util.List;

public class LiveReportDao {
    public static void saveLiveReportInfo(LiveReportInfo liveReportInfo) {
        DbUtils.insert(liveReportInfo);
    }

    public static List<LiveReportInfo> queryLiveReportInfos() {
        return DbUtils.queryBySql(LiveReportInfo.class, "select * from LiveReportInfo order by timeStamp asc limit 50");
    }

    public static void deleteLiveReportInfos(List<LiveReportInfo> list) {
        DbUtils.deleteList(list);
    }
}
