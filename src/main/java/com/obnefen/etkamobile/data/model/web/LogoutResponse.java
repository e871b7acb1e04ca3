/*
 * Logout response holding a session token and a JWT whose timing values can be overwritten
 * locally.
 */
package com.obnefen.etkamobile.data.model.web;

import com.obnefen.etkamobile.data.model.settings.JsonWebToken;

/**
 * logout response object
 */
public final class LogoutResponse extends BaseResponse {
   public Data data;

    public String getSessionToken() {
        return data.sessionToken;
    }
    public String getJsonWebToken() { return data.jwt.token; }
    public long getMinutesTillJwtInvalid() { return data.jwt.minutesTillInvalid; }
    public long getJwtExpirationDateUTC() { return data.jwt.expirationDateUTC; }

    /**
     * These setters change the JWT object held in data in place, so the getters then return the
     * new values; they need data and jwt to be set.
     */
    public void setExpDate(long date) {
        data.jwt.expirationDateUTC = date;
    }
    public void setMinutes(long minutes) {
        data.jwt.minutesTillInvalid = minutes;
    }

    static class Data {
        String sessionToken;
        JsonWebToken jwt;
    }
}
