/*
 * Typed result for a community delete; it adds nothing to BaseResponse.
 */
package com.obnefen.etkamobile.data.model.web;

public class CommunityDeleteResponse extends BaseResponse {
}
