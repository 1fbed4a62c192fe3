/*
 * One token result keyed by package, subject and user id, carrying its token, sign and ret code.
 * The getters turn a null token or sign into "". isTokenExpired means ret is 14, and hasRetError
 * needs a non-zero ret and a package name. The setters cover package, subject, token and user id
 * only.
 */
package unnamed;

import android.text.TextUtils;

public class TokenItem {

    @JsonName(name = "pkg_name")
    private String pkgName;

    @JsonName(name = "subject_id")
    private String subjectId;

    @JsonName(name = "token")
    private String token;

    @JsonName(name = "ret")
    private int ret = 0;

    @JsonName(name = "token_sign")
    private String tokenSign;

    /**
     * getNextTokenInterval widens this int to long.
     */
    @JsonName(name = "next_token_interval")
    private int nextTokenInterval = 86400000;

    @JsonName(name = "user_id")
    private String userId;

    public int getRet() {
        return ret;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getToken() {
        return StringUtils.nullToEmpty(token);
    }

    public String getTokenSign() {
        return StringUtils.nullToEmpty(tokenSign);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * A valid entry needs ret 0, a user id made of digits only, and a non-empty package and token.
     * Example: userId "10" passes, while "u1" or "" fails.
     */
    public boolean isValid() {
        boolean isRetOk = ret == 0 && !TextUtils.isEmpty(userId) && TextUtils.isDigitsOnly(userId);
        return isRetOk && !TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(token);
    }

    public long getNextTokenInterval() {
        return nextTokenInterval;
    }

    public boolean hasRetError() {
        return ret != 0 && !TextUtils.isEmpty(pkgName);
    }

    public boolean isTokenExpired() {
        return 14 == ret;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
