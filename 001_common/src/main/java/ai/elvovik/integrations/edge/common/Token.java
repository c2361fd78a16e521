/*
 * Holds the fields of a token reply plus a valid flag that starts false. Callers fill it through
 * setters; only validity, access token and expiry can be read back.
 */
package ai.elvovik.integrations.edge.common;

/**
 * The OAuth2 token held by ElvovikConnector. expiresIn stays null until a token is received.
 */
public class Token {
    /**
     * Starts false, so a new Token counts as unusable until something marks it valid.
     */
    boolean valid = false;
    String accessToken;
    /**
     * Boxed so that "never set" (null) differs from zero. The setter takes an int, so once it is
     * set the field cannot return to null.
     */
    Integer expiresIn;
    int refreshExpiresIn;
    String refreshToken;
    String tokenType;
    int notBeforePolicy;
    String sessionState;
    String scope;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    /**
     * The fields from here down have setters only; nothing in this class reads them back.
     */
    public void setRefreshExpiresIn(int refreshExpiresIn) {
        this.refreshExpiresIn = refreshExpiresIn;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setNotBeforePolicy(int notBeforePolicy) {
        this.notBeforePolicy = notBeforePolicy;
    }

    public void setSessionState(String sessionState) {
        this.sessionState = sessionState;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
