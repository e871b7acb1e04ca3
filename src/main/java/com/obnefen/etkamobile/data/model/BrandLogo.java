package com.obnefen.etkamobile.data.model;

/**
 * Logo of one brand, as sent with the login response.
 */
public class BrandLogo {
    // brand id, e.g. 1 for VW
    private int brand;
    // absolute url or path below the base url
    private String url;

    public int getBrand() {
        return brand;
    }

    public String getUrl() {
        return url;
    }
}
