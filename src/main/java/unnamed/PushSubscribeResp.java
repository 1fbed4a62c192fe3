/*
 * Holds a subscription response whose only field, ret, has no setter here and is shown by
 * toString.
 */
package unnamed;

public class PushSubscribeResp {
    private int ret;

    public int getRet() {
        return this.ret;
    }

    public String toString() {
        StringBuilder ret = new StringBuilder(32).append("PushSubscribeResp{");
        ret.append("ret=").append(this.ret);
        return ret.append('}').toString();
    }
}
