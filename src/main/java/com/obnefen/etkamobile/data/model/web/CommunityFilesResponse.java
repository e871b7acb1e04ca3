/*
 * Response to the community files request, giving the upload URL and the pictures already
 * uploaded.
 */
package com.obnefen.etkamobile.data.model.web;

import com.obnefen.etkamobile.data.model.catalog.community.CommunityPicture;

import java.util.List;

/**
 * Response of type {@link CommunityFilesRequest}
 */
public class CommunityFilesResponse extends BaseResponse {

    private Data data;


    /**
     * Both getters need data to be set. The list itself is returned, not a copy, so caller changes
     * show up in this response.
     */
    public List<CommunityPicture> getFiles() {
        return data.files;
    }

    public String getUploadUrl() {
        return data.uploadUrl;
    }


    public static class Data {
        private String uploadUrl;
        private List<CommunityPicture> files;
    }
}
