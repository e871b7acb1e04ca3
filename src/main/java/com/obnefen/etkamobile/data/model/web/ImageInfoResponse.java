/*
 * Typed reply of the image-info call: it reads the image URL and hit ids from a nested data object
 * beside BaseResponse's status and message.
 */
package com.obnefen.etkamobile.data.model.web;

import java.util.List;

/**
 * Response of type {@link ImageInfoRequest}
 **/
public class ImageInfoResponse extends BaseResponse {
    private Data data;

    public String getImgUrl() {
        return data.imgUrl;
    }

    public List<String> getHitIds() {
        return data.hitIds;
    }

    public static class Data {
        private String imgUrl;
        private List<String> hitIds;
    }
}
