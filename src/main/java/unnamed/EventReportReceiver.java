/*
 * Uploads event reports over the push connection, either as event strings passed in the intent or
 * as stored ReportMessage rows packed into one Base64 batch. process sets the forceUpload field,
 * which decides what sendMessagesOrQueue does after a send. In forced mode a success deletes the
 * sent rows and calls uploadPendingReports again, so batches keep draining until a send fails or
 * nothing is left. In normal mode a failure returns the event followed by "###", so
 * sendEventsToServer can save it for later.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.database.dao.ReportMessage;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReportReceiver extends PushActionProcessor {

	/**
	 * Set at the start of every process call and read by the helpers below during that call.
	 */
	private boolean forceUpload = false;

	private UpLinkMsg buildDecoupledMessage(String eventName, int eventCount) {
		UpLinkMsg msg = new UpLinkMsg((byte) 66);
		JSONObject payload = new JSONObject();
		try {
			payload.put("cmdid", -10);
			payload.put("v", 110123300);
			payload.put("b", eventName);
			payload.put("l", eventCount);
			payload.put("t", System.currentTimeMillis() / 1000L);
		} catch (JSONException e) {
			PushLogger.forceError("create DecoupledPushMessage params error: ", e);
		}
		msg.setSubCmdId((byte) -10);
		msg.setPayload(payload);
		return msg;
	}

	/**
	 * Returns the text to keep for a retry: the event plus "###" only when the send fails outside
	 * forced mode, otherwise an empty string.
	 */
	private String sendMessagesOrQueue(List<ReportMessage> messages,
			String eventName, int eventCount) {
		UpLinkMsg upLinkMsg = buildDecoupledMessage(eventName, eventCount);
		if (ConnectManager.getPushConnection().send(upLinkMsg)) {
			if (forceUpload) {
				DbUtils.deleteList(messages);
				uploadPendingReports();
			}
		} else {
			PushLogger.forceDebug("send message failed");
			if (!forceUpload) {
				return eventName + "###";
			}
		}
		return "";
	}

	private void sendEventsToServer(String eventDataStr) {
		StringBuilder remainingEvents = new StringBuilder(256);
		ReportCache reportCache = ReportCache.getInstance();
		// Example: "a###b###" splits into a and b, because split drops trailing empty strings;
		// only b, the last, carries the cached pending count, which is then reset to 0. An empty
		// piece, as from a leading "###", is logged and skipped.
		if (eventDataStr.contains("###")) {
			String[] events = eventDataStr.split("###");
			for (int i = 0; i < events.length; i++) {
				if (TextUtils.isEmpty(events[i])) {
					PushLogger.errorMessage("sendEventsToServer event is null");
				} else if (i == events.length - 1) {
					String sendResult = sendMessagesOrQueue(null, events[i],
							reportCache.getPendingCount());
					remainingEvents.append(sendResult);
					reportCache.setPendingCount(0);
				} else {
					String sendResult = sendMessagesOrQueue(null, events[i], 0);
					remainingEvents.append(sendResult);
				}
			}
		} else {
			String sendResult = sendMessagesOrQueue(null, eventDataStr, 0);
			remainingEvents.append(sendResult);
		}
		// Saves the concatenated unsent events, or an empty string when every send succeeded.
		reportCache.saveEvents(remainingEvents.toString());
	}

	private void uploadPendingReports() {
		if (!StatisticsReporter.shouldUpload()) {
			PushLogger.forceInfoMessage("no reportMessage need to upload");
			return;
		}
		List<ReportMessage> messages = queryReportMessages();
		if (messages == null || messages.size() == 0) {
			return;
		}
		ReportPayload payload = packReportMessages(messages);
		sendMessagesOrQueue(payload.getReportMessages(), payload.getEvent(), 0);
	}

	private List<ReportMessage> queryReportMessages() {
		String sql = "select * from ReportMessage limit 0,"
				+ PushConfig.getInstance().getQueryLimit();
		return DbUtils.queryBySql(ReportMessage.class, sql);
	}

	private ReportPayload packReportMessages(List<ReportMessage> messages) {
		List<ReportMessage> packedMessages = new ArrayList<>();
		int maxByteCount = PushConfig.getInstance().getMaxByteCount();
		ByteBuffer buffer = ByteBuffer.allocate(maxByteCount);
		PushLogger.forceDebug("maxByteCount: " + maxByteCount);
		int totalBytes = 0;
		for (ReportMessage msg : messages) {
			byte[] encoded = StatisticsReporter.encodeMessage(msg.getTime(),
					msg.getNetType(), msg.getEventId(), msg.getExtra());
			if (encoded.length > maxByteCount) {
				// A record larger than the whole limit can never be sent; left in place it would be
				// fetched first again and again, so it is deleted.
				DbUtils.delete(msg);
				continue;
			}
			// Records are appended until the running total passes maxByteCount. Example with a
			// limit of 100 and records of 40, 50 and 30 bytes: 40 and 50 fit (90), the third makes
			// 120, so the loop stops and that record stays in the database for the next batch.
			totalBytes += encoded.length;
			if (totalBytes > maxByteCount) {
				break;
			}
			buffer.put(encoded);
			packedMessages.add(msg);
		}
		((Buffer) buffer).flip();
		// After the flip the limit equals the bytes written, so the array holds only the packed
		// records; the cast to Buffer keeps the call bound to Buffer.flip on every Java runtime.
		byte[] bytes = new byte[buffer.limit()];
		buffer.get(bytes);
		String encodedEvents = Base64.getEncoder().encodeToString(bytes);
		ReportPayload payload = new ReportPayload();
		payload.setEvent(encodedEvents);
		payload.setReportMessages(packedMessages);
		return payload;
	}

	@Override
	public void process(Context context, Intent intent) {
		String eventDataStr = intent.getStringExtra("events");
		// No events extra means a stored-report upload, where forceUpload lets a successful send
		// delete rows and fetch the next batch.
		if (TextUtils.isEmpty(eventDataStr)) {
			forceUpload = true;
			uploadPendingReports();
		} else {
			forceUpload = false;
			sendEventsToServer(eventDataStr);
		}
	}
}
