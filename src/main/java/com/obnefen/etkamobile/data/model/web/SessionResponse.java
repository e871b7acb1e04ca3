/*
 * Exposes the session token and the JSON web token values of a session response, all read through
 * the nested data object.
 */
package com.obnefen.etkamobile.data.model.web;

import com.obnefen.etkamobile.data.model.settings.JsonWebToken;

public final class SessionResponse extends BaseResponse
{
    public Data   data;

    public String getSessionToken()
    {
        return data.sessionToken;
    }

    public String getJsonWebToken()
    {
        return data.jwt.token;
    }

    public long getMinutesTillJwtInvalid()
    {
        return data.jwt.minutesTillInvalid;
    }

    public long getJwtExpirationDateUTC()
    {
        return data.jwt.expirationDateUTC;
    }

    /**
     * The getters dereference data without checks, and the token getters also dereference
     * data.jwt, so a response lacking either throws NullPointerException.
     */
    static class Data
    {
        JsonWebToken jwt;
        String       sessionToken;
    }
}
