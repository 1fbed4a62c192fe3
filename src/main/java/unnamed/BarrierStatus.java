/*
 * Mutable holder for the result of one barrier operation: group id, id, name, task id, return code
 * and alias. Group id and alias have setters only, while the other four fields have both getters
 * and setters. Setters assign without checks, and fields stay null or 0 until set.
 */
package unnamed;

public class BarrierStatus {

    private String barrierGroupId;
    private String barrierId;
    private String barrierName;
    private String taskId;
    private int retCode;
    private String alias;

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getBarrierId() {
        return this.barrierId;
    }

    public String getBarrierName() {
        return this.barrierName;
    }

    public int getRetCode() {
        return this.retCode;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public void setBarrierGroupId(String barrierGroupId) {
        this.barrierGroupId = barrierGroupId;
    }

    public void setBarrierId(String barrierId) {
        this.barrierId = barrierId;
    }

    public void setBarrierName(String barrierName) {
        this.barrierName = barrierName;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
