package unnamed;

import com.huawei.android.pushagent.database.dao.ReportMessage;

import java.util.List;

/**
 * One upload of statistics: the Base64 of the packed records and the rows they came from, which
 * are deleted once the upload is sent.
 */
public class ReportPayload {
    private String event;

    private List<ReportMessage> reportMessages;

    public String getEvent() {
        return this.event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public List<ReportMessage> getReportMessages() {
        return this.reportMessages;
    }

    public void setReportMessages(List<ReportMessage> reportMessages) {
        this.reportMessages = reportMessages;
    }
}
