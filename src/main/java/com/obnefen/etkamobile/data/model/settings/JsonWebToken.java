/*
 * Plain public-field holder for a token string and two long values, with no logic.
 */
package com.obnefen.etkamobile.data.model.settings;

public class JsonWebToken {
    public long expirationDateUTC;
    public long minutesTillInvalid;
    public String token;
}
