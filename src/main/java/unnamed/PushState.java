/*
 * Mutable holder for a byte result code and text. CampaignMsgManager.cacheCampaignMsg sets the
 * code to 48 after sending a campaign broadcast.
 */
package unnamed;

public class PushState {
    private byte resultCode;
    private String resultText;

    public void setResultText(String content) {
        resultText = content;
    }

    public String getResultText() {
        return resultText;
    }

    public byte getResultCode() {
        return resultCode;
    }

    public void setResultCode(byte code) {
        resultCode = code;
    }
}
