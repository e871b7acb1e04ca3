/*
 * Login response with the session token, a JSON web token and the brand logos. The getters read
 * straight from the payload.
 */
package com.obnefen.etkamobile.data.model.web;

import com.obnefen.etkamobile.data.model.BrandLogo;
import com.obnefen.etkamobile.data.model.settings.JsonWebToken;

import java.util.List;

/**
 * Login response with session token, json web token and brand logos.
 **/
public final class LoginResponse extends BaseResponse {
    public Data data;

    public String getSessionToken() {
        return data.sessionToken;
    }

    /**
     * The three token getters need data and data.jwt to be non-null.
     */
    public String getJsonWebToken() {
        return data.jwt.token;
    }

    public long getMinutesTillJwtInvalid() {
        return data.jwt.minutesTillInvalid;
    }

    public long getJwtExpirationDateUTC() {
        return data.jwt.expirationDateUTC;
    }

    public List<BrandLogo> getLogos() {
        return data.logos;
    }

    static class Data {
        String sessionToken;
        JsonWebToken jwt;
        List<BrandLogo> logos;
    }
}
