/*
 * One result entry with package, token and ret code. isValid needs ret 0 and hasRetError needs a
 * non-zero ret, and both require a non-empty token, so an entry without a token is neither.
 */
package unnamed;

import android.text.TextUtils;

public class CancelItem {

    @JsonName(name = "pkg_name")
    private String pkgName;

    @JsonName(name = "ret")
    private int ret;

    @JsonName(name = "token")
    private String token;

    public int getRet() {
        return ret;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getToken() {
        return token;
    }

    public boolean isValid() {
        return ret == 0 && !TextUtils.isEmpty(token);
    }

    public boolean hasRetError() {
        return ret != 0 && !TextUtils.isEmpty(token);
    }
}
