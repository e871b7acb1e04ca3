/*
 * Wraps each backend call of the app in one method that takes a typed request object and returns
 * its typed response. Every method reads the service path from the request and rejects a null or
 * empty one through checkPath. It then hands the path, a body, the HTTP verb and the request
 * itself to the inherited makeRequest, or to makeUploadRequest for uploads, and decodes the
 * returned string with an adapter from the shared Moshi instance. The POST and DELETE calls other
 * than logout send the request serialized to JSON as the body, while the GET calls and logout send
 * an empty string. Failures reach the caller as ApiException wrapping the cause, except that
 * several methods let SocketTimeoutException pass through unchanged.
 */
package com.obnefen.etkamobile.data.webbackend;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.CartReadyRequest;
import com.obnefen.etkamobile.data.model.web.CartReadyResponse;
import com.obnefen.etkamobile.data.model.web.CommunityBlameRequest;
import com.obnefen.etkamobile.data.model.web.CommunityBlameResponse;
import com.obnefen.etkamobile.data.model.web.CommunityDeleteRequest;
import com.obnefen.etkamobile.data.model.web.CommunityDeleteResponse;
import com.obnefen.etkamobile.data.model.web.CommunityFilesRequest;
import com.obnefen.etkamobile.data.model.web.CommunityFilesResponse;
import com.obnefen.etkamobile.data.model.web.CommunityUploadRequest;
import com.obnefen.etkamobile.data.model.web.CommunityUploadResponse;
import com.obnefen.etkamobile.data.model.web.CommunityVoteRequest;
import com.obnefen.etkamobile.data.model.web.CommunityVoteResponse;
import com.obnefen.etkamobile.data.model.web.DepotRequest;
import com.obnefen.etkamobile.data.model.web.DepotResponse;
import com.obnefen.etkamobile.data.model.web.FittingPartsRequest;
import com.obnefen.etkamobile.data.model.web.FittingPartsResponse;
import com.obnefen.etkamobile.data.model.web.IllustrationListRequest;
import com.obnefen.etkamobile.data.model.web.IllustrationListResponse;
import com.obnefen.etkamobile.data.model.web.IllustrationRequest;
import com.obnefen.etkamobile.data.model.web.IllustrationResponse;
import com.obnefen.etkamobile.data.model.web.ImageInfoRequest;
import com.obnefen.etkamobile.data.model.web.ImageInfoResponse;
import com.obnefen.etkamobile.data.model.web.LoginRequest;
import com.obnefen.etkamobile.data.model.web.LoginResponse;
import com.obnefen.etkamobile.data.model.web.LogoutRequest;
import com.obnefen.etkamobile.data.model.web.LogoutResponse;
import com.obnefen.etkamobile.data.model.web.OrderSubmitRequest;
import com.obnefen.etkamobile.data.model.web.OrderSubmitResponse;
import com.obnefen.etkamobile.data.model.web.SWPartsCategoriesRequest;
import com.obnefen.etkamobile.data.model.web.SWPartsCategoriesResponse;
import com.obnefen.etkamobile.data.model.web.SWPartsRequest;
import com.obnefen.etkamobile.data.model.web.SWPartsResponse;
import com.obnefen.etkamobile.data.model.web.SessionRequest;
import com.obnefen.etkamobile.data.model.web.SessionResponse;
import com.obnefen.etkamobile.data.model.web.SupersessionRequest;
import com.obnefen.etkamobile.data.model.web.SupersessionResponse;
import com.obnefen.etkamobile.data.model.web.VinRequest;
import com.obnefen.etkamobile.data.model.web.VinResponse;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.net.SocketTimeoutException;

/**
 * HTTP API for communication with EtkaMobileBackend
 */
public final
class EtkaMobileHttpApi extends BaseApi {
    /**
     * One Moshi instance serves every method and holds no per-request data. Moshi caches the
     * adapters it builds, so the repeated moshi.adapter lookups inside each method do not rebuild
     * them.
     */
    private final Moshi moshi = new Moshi.Builder().build();

    /**
     * Package-private, so only code in this package can create the API. The preferences are only
     * handed to BaseApi, and this class never reads them itself.
     */
    EtkaMobileHttpApi(final SharedPreferences pref) {
        super(pref);
    }

    /**
     * Every public method runs this guard before any network work. Each method calls it outside
     * its try block, so its ApiException reaches the caller directly instead of being wrapped a
     * second time. Only null and length zero fail, so a path made of a single space passes.
     */
    private void checkPath(String servicePath) throws ApiException {
        if (servicePath == null || servicePath.length() == 0) {
            throw new ApiException("No service path provided");
        }
    }

    /**
     * Declares SocketTimeoutException apart from ApiException, so callers can handle a timeout
     * separately from other failures such as an error reply or malformed JSON.
     */
    public final LoginResponse login(LoginRequest request) throws ApiException, SocketTimeoutException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            final JsonAdapter<LoginRequest> jsonAdapter = moshi.adapter(LoginRequest.class);
            // Serialization runs inside the try, so a Moshi failure while writing the body also
            // becomes an ApiException. The request object goes to makeRequest together with its
            // JSON text.
            String response = makeRequest(servicePath, jsonAdapter.toJson(request), "POST", request);
            final JsonAdapter<LoginResponse> responseJsonAdapter = moshi.adapter(LoginResponse.class);
            return responseJsonAdapter.fromJson(response);
        } catch (SocketTimeoutException ste) {
            throw ste;
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * Follows the same flow as login, for orders: the OrderSubmitRequest goes out as a JSON POST
     * body, and the reply is read as OrderSubmitResponse, with timeouts passed through unwrapped.
     */
    public final OrderSubmitResponse submitOrder(OrderSubmitRequest request) throws ApiException, SocketTimeoutException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            final JsonAdapter<OrderSubmitRequest> jsonAdapter = moshi.adapter(OrderSubmitRequest.class);
            String response = makeRequest(servicePath, jsonAdapter.toJson(request), "POST", request);
            final JsonAdapter<OrderSubmitResponse> responseJsonAdapter = moshi.adapter(OrderSubmitResponse.class);
            return responseJsonAdapter.fromJson(response);
        } catch (SocketTimeoutException ste) {
            throw ste;
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * Unlike the other POST calls, logout sends an empty body, so whatever the request carries
     * reaches makeRequest only as the request object. The declared return type is BaseResponse,
     * although the decoded value is a LogoutResponse.
     */
    @Override
    public BaseResponse logout(LogoutRequest request) throws ApiException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "POST", request);
            final JsonAdapter<LogoutResponse> jsonAdapter = moshi.adapter(LogoutResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (final Exception e) {
            // There is no separate timeout clause here, so a SocketTimeoutException from
            // makeRequest is wrapped as well, and callers must inspect the cause to detect a
            // timeout.
            throw new ApiException(e);
        }
    }

    /**
     * Sends a GET with an empty body. The reply comes back as the concrete SessionResponse, so
     * callers need no cast.
     */
    public final SessionResponse getSession(SessionRequest request) throws ApiException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "GET", request);
            final JsonAdapter<SessionResponse> jsonAdapter = moshi.adapter(SessionResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    public BaseResponse getVehicle(VinRequest request) throws ApiException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "GET", request);
            final JsonAdapter<VinResponse> jsonAdapter = moshi.adapter(VinResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * The GET lookups from here to getSWParts share one shape: a path check, an empty-body GET,
     * decoding into the matching response class, a return typed as BaseResponse, and every
     * failure, timeouts included, wrapped in ApiException. Only the response class differs, and
     * here it is IllustrationListResponse.
     */
    @Override
    public BaseResponse getIllustrationList(IllustrationListRequest request) throws ApiException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "GET", request);
            final JsonAdapter<IllustrationListResponse> jsonAdapter = moshi.adapter(IllustrationListResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * The single illustration is decoded as IllustrationResponse, a different class from the list
     * reply above, so the two replies are parsed independently.
     */
    @Override
    public BaseResponse getIllustration(IllustrationRequest request) throws ApiException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "GET", request);
            final JsonAdapter<IllustrationResponse> jsonAdapter = moshi.adapter(IllustrationResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    @Override
    public BaseResponse getImageInfo(ImageInfoRequest request) throws ApiException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "GET", request);
            final JsonAdapter<ImageInfoResponse> jsonAdapter = moshi.adapter(ImageInfoResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * Returns the decoded CartReadyResponse object rather than a boolean, so callers read the
     * state from that object.
     */
    @Override
    public BaseResponse isCartReady(CartReadyRequest request) throws ApiException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "GET", request);
            final JsonAdapter<CartReadyResponse> jsonAdapter = moshi.adapter(CartReadyResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * The reply is parsed as SupersessionResponse. A malformed or mismatched body fails inside
     * fromJson and reaches the caller as ApiException.
     */
    @Override
    public BaseResponse getSupersession(SupersessionRequest request) throws ApiException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "GET", request);
            final JsonAdapter<SupersessionResponse> jsonAdapter = moshi.adapter(SupersessionResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    @Override
    public BaseResponse getDepot(DepotRequest request) throws ApiException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "GET", request);
            final JsonAdapter<DepotResponse> jsonAdapter = moshi.adapter(DepotResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    @Override
    public BaseResponse getFittingParts(FittingPartsRequest request) throws ApiException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "GET", request);
            final JsonAdapter<FittingPartsResponse> jsonAdapter = moshi.adapter(FittingPartsResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * Categories and parts are fetched by two separate GETs, this one and getSWParts, and each
     * reply is decoded into its own response class.
     */
    @Override
    public BaseResponse getSWPartsCategories(SWPartsCategoriesRequest request) throws ApiException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "GET", request);
            final JsonAdapter<SWPartsCategoriesResponse> jsonAdapter = moshi.adapter(SWPartsCategoriesResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    @Override
    public BaseResponse getSWParts(SWPartsRequest request) throws ApiException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "GET", request);
            final JsonAdapter<SWPartsResponse> jsonAdapter = moshi.adapter(SWPartsResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }


    /**
     * The community calls from here on return their concrete response types and let
     * SocketTimeoutException through. This differs from the GET lookups above, which return
     * BaseResponse and wrap a timeout.
     */
    public final CommunityFilesResponse getCommunityFiles(CommunityFilesRequest request) throws ApiException, SocketTimeoutException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            String response = makeRequest(servicePath, "", "GET", request);
            final JsonAdapter<CommunityFilesResponse> jsonAdapter = moshi.adapter(CommunityFilesResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (SocketTimeoutException ste) {
            throw ste;
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * The upload goes through makeUploadRequest rather than makeRequest, which receives the whole
     * request and the Context. Its returned text is then decoded as CommunityUploadResponse.
     */
    public final CommunityUploadResponse uploadCommunityFile(CommunityUploadRequest request, Context context)
            throws ApiException, SocketTimeoutException {
        // The path is read here only for the check and is not kept, because makeUploadRequest is
        // handed the request object rather than the path string.
        checkPath(request.getServicePath());

        try {
            String response = makeUploadRequest(request, context);
            final JsonAdapter<CommunityUploadResponse> jsonAdapter = moshi.adapter(CommunityUploadResponse.class);
            return jsonAdapter.fromJson(response);
        } catch (SocketTimeoutException ste) {
            throw ste;
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * This is the only DELETE call. The request is still serialized to JSON and sent as the body,
     * as in the POST calls.
     */
    public final CommunityDeleteResponse deleteCommunityFile(CommunityDeleteRequest request)
            throws ApiException, SocketTimeoutException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            final JsonAdapter<CommunityDeleteRequest> jsonAdapter = moshi.adapter(CommunityDeleteRequest.class);
            String response = makeRequest(servicePath, jsonAdapter.toJson(request), "DELETE", request);
            final JsonAdapter<CommunityDeleteResponse> deleteJsonAdapter = moshi.adapter(CommunityDeleteResponse.class);
            return deleteJsonAdapter.fromJson(response);
        } catch (SocketTimeoutException ste) {
            throw ste;
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * POSTs the serialized CommunityVoteRequest and decodes a CommunityVoteResponse. A timeout
     * reaches the caller as SocketTimeoutException and is not wrapped.
     */
    public CommunityVoteResponse voteCommunityFile(CommunityVoteRequest request)
            throws ApiException, SocketTimeoutException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            final JsonAdapter<CommunityVoteRequest> jsonAdapter = moshi.adapter(CommunityVoteRequest.class);
            String response = makeRequest(servicePath, jsonAdapter.toJson(request), "POST", request);
            final JsonAdapter<CommunityVoteResponse> voteJsonAdapter = moshi.adapter(CommunityVoteResponse.class);
            return voteJsonAdapter.fromJson(response);
        } catch (SocketTimeoutException ste) {
            throw ste;
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }

    /**
     * Uses the same POST flow as voting, for CommunityBlameRequest. If the reply cannot be parsed,
     * the caller gets an ApiException with the Moshi exception as its cause.
     */
    public CommunityBlameResponse blameCommunityFile(CommunityBlameRequest request)
            throws ApiException, SocketTimeoutException {
        String servicePath = request.getServicePath();
        checkPath(servicePath);

        try {
            final JsonAdapter<CommunityBlameRequest> jsonAdapter = moshi.adapter(CommunityBlameRequest.class);
            String response = makeRequest(servicePath, jsonAdapter.toJson(request), "POST", request);
            final JsonAdapter<CommunityBlameResponse> blameJsonAdapter = moshi.adapter(CommunityBlameResponse.class);
            return blameJsonAdapter.fromJson(response);
        } catch (SocketTimeoutException ste) {
            throw ste;
        } catch (final Exception e) {
            throw new ApiException(e);
        }
    }
}
