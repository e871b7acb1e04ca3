/*
 * Upload request that pairs a file URI with URL parameters describing the vehicle, part and
 * illustration the file belongs to. Unlike most requests here, it sets no tokens or headers
 * itself.
 */
package com.obnefen.etkamobile.data.model.web;

import android.net.Uri;

/**
 * Class for upload files request
 */

public class CommunityUploadRequest extends BaseRequest {

    //The file to upload
    private Uri fileToUpload;

    /**
     * Every upload is marked with sourceType "Android-App" before any other parameter, so that
     * entry comes first in the ordered map.
     */
    public CommunityUploadRequest(final String servicePath, final Uri fileToUpload) {
        super(servicePath);
        this.fileToUpload = fileToUpload;
        type = RequestType.REQUEST_TYPE_UPLOAD_FILE;
        setUrlParameter("sourceType", "Android-App");
    }

    public void setMarket(final String value) {
        setUrlParameter("market", value);
    }

    public void setYear(final String value) {
        setUrlParameter("year", value);
    }

    public void setModelCode(final String value) {
        setUrlParameter("modelCode", value);
    }

    public void setVin(final String value) {
        setUrlParameter("vin", value);
    }

    /**
     * This request uses the key "illustration", whereas the catalog requests send the same value
     * as "bt".
     */
    public void setIllustration(final String value) {
        setUrlParameter("illustration", value);
    }

    public void setEpis(final String value) {
        setUrlParameter("epis", value);
    }

    public void setBrand(final String value) {
        setUrlParameter("brand", value);
    }
    public void setPartnumber(final String value) {
        setUrlParameter("partnumber", value);

    }

    /**
     * The URI is kept outside the parameter maps, so the sending code has to fetch it here to
     * attach the file.
     */
    public Uri getFileToUpload() {

        return fileToUpload;

    }


}
