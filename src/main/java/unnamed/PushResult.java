/*
 * Extends PushState with revoke data filled in by the message handlers: a notify id, a revocable
 * flag, a revoke action and an actions array. The three int fields stay -1 unless set. toString
 * reports those ints but not actions.
 */
package unnamed;

import org.json.JSONArray;

public class PushResult extends PushState {
    private JSONArray actions;
    private int revocable = -1;
    private int revokeAction = -1;
    private int revokeNotifyId = -1;

    public void setRevokeNotifyId(int revokeNotifyId) {
        this.revokeNotifyId = revokeNotifyId;
    }

    public void setRevocable(int revocable) {
        this.revocable = revocable;
    }

    public void setRevokeAction(int revokeAction) {
        this.revokeAction = revokeAction;
    }

    public void setActions(JSONArray actions) {
        this.actions = actions;
    }

    public int getRevokeNotifyId() {
        return this.revokeNotifyId;
    }

    public int getRevocable() {
        return this.revocable;
    }

    public JSONArray getActions() {
        return this.actions;
    }

    public int getRevokeAction() {
        return this.revokeAction;
    }

    @Override
    public String toString() {
        return "RevokeInfo{revokeNotifyId=" + this.revokeNotifyId + ", revocable=" + this.revocable + ", revokeAction=" + this.revokeAction + '}';
    }
}
