/*
 * Runs one webservice call off the main thread and turns its outcome into an error state for the
 * UI thread. doInBackground calls requestData, which builds a fresh EtkaMobileHttpApi from the
 * default preferences and dispatches on the request's type. requestData records errorType and
 * errorMessage in fields, and onPostExecute reads them later on the main thread. Subclasses get
 * the response in additionalPostExecute first, and onError then shows the recorded error;
 * subclasses may override onError.
 */
package com.obnefen.etkamobile.data.webbackend;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obnefen.etkamobile.data.model.web.BaseRequest;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.CartReadyRequest;
import com.obnefen.etkamobile.data.model.web.CommunityBlameRequest;
import com.obnefen.etkamobile.data.model.web.CommunityDeleteRequest;
import com.obnefen.etkamobile.data.model.web.CommunityFilesRequest;
import com.obnefen.etkamobile.data.model.web.CommunityUploadRequest;
import com.obnefen.etkamobile.data.model.web.CommunityVoteRequest;
import com.obnefen.etkamobile.data.model.web.DepotRequest;
import com.obnefen.etkamobile.data.model.web.FittingPartsRequest;
import com.obnefen.etkamobile.data.model.web.IllustrationListRequest;
import com.obnefen.etkamobile.data.model.web.IllustrationRequest;
import com.obnefen.etkamobile.data.model.web.ImageInfoRequest;
import com.obnefen.etkamobile.data.model.web.LoginRequest;
import com.obnefen.etkamobile.data.model.web.LogoutRequest;
import com.obnefen.etkamobile.data.model.web.OrderSubmitRequest;
import com.obnefen.etkamobile.data.model.web.SWPartsCategoriesRequest;
import com.obnefen.etkamobile.data.model.web.SWPartsRequest;
import com.obnefen.etkamobile.data.model.web.SessionRequest;
import com.obnefen.etkamobile.data.model.web.SupersessionRequest;
import com.obnefen.etkamobile.data.model.web.VinRequest;
import com.obnefen.etkamobile.ui.BaseActivity.EtkaErrorType;
import com.obnefen.etkamobile.util.Utils;

import java.net.SocketTimeoutException;

/**
 * Base task for all webservice calls. Sends the request in the background and hands the response
 * to additionalPostExecute, then reports a recorded error through onError.
 */
public abstract class BaseHttpTask extends AsyncTask<Void, Void, BaseResponse> {

    protected BaseRequest request;
    protected Context context;
    /**
     * Stays ERROR_NONE unless requestData records a failure; onPostExecute calls onError only when
     * it differs from ERROR_NONE.
     */
    protected EtkaErrorType errorType = EtkaErrorType.ERROR_NONE;
    protected String errorMessage;

    public BaseHttpTask(final BaseRequest request, final Context context) {
        this.request = request;
        this.context = context;
    }

    @Override
    protected BaseResponse doInBackground(final Void... params) {
        return requestData();
    }

    /**
     * Calls the api method for the type of the current request. A failed connection gives
     * ERROR_HTTP_CONNECTION and null. A response without "SUCCESS" gives ERROR_HTTP_WITH_RESPONSE
     * with the server's message, or ERROR_NO_INFORMATION when there is no message.
     */
    protected BaseResponse requestData() {
        // A new api per call, so its timeout follows the current preference.
        final EtkaMobileHttpApi api = new EtkaMobileHttpApi(PreferenceManager.getDefaultSharedPreferences(context));
        BaseResponse response = null;
        try {
            // Each case casts to the request class of its type, so a request whose class does not
            // match its type throws ClassCastException, which is not caught. A type without a case
            // leaves response null, which the check below turns into ERROR_NO_INFORMATION.
            switch (request.type) {
                case REQUEST_TYPE_LOGIN:
                    response = api.login((LoginRequest) request);
                    break;
                case REQUEST_TYPE_LOGOUT:
                    response = api.logout((LogoutRequest) request);
                    break;
                case REQUEST_TYPE_SESSION:
                    response = api.getSession((SessionRequest) request);
                    break;
                case REQUEST_TYPE_VIN:
                    response = api.getVehicle((VinRequest) request);
                    break;
                case REQUEST_TYPE_ILLUSTRATION_LIST:
                    response = api.getIllustrationList((IllustrationListRequest) request);
                    break;
                case REQUEST_TYPE_ILLUSTRATION:
                    response = api.getIllustration((IllustrationRequest) request);
                    break;
                case REQUEST_TYPE_IMAGE:
                    response = api.getImageInfo((ImageInfoRequest) request);
                    break;
                case REQUEST_TYPE_DIRECT_ORDERABLE:
                    response = api.isCartReady((CartReadyRequest) request);
                    break;
                case REQUEST_TYPE_SUPERSESSION:
                    response = api.getSupersession((SupersessionRequest) request);
                    break;
                case REQUEST_TYPE_DEPOT:
                    response = api.getDepot((DepotRequest) request);
                    break;
                case REQUEST_TYPE_FITTING_PARTS:
                    response = api.getFittingParts((FittingPartsRequest) request);
                    break;
                case REQUEST_TYPE_SW_PART_CATEGORIES:
                    response = api.getSWPartsCategories((SWPartsCategoriesRequest) request);
                    break;
                case REQUEST_TYPE_SW_PARTS:
                    response = api.getSWParts((SWPartsRequest) request);
                    break;
                case REQUEST_TYPE_ORDER_SUBMIT:
                    response = api.submitOrder((OrderSubmitRequest) request);
                    break;
                case REQUEST_TYPE_COMMNUNITY_INFOS:
                    response = api.getCommunityFiles((CommunityFilesRequest) request);
                    break;
                case REQUEST_TYPE_UPLOAD_FILE:
                    // The upload alone needs the context, to read the file through the content
                    // resolver.
                    response = api.uploadCommunityFile((CommunityUploadRequest) request, context);
                    break;
                case REQUEST_TYPE_COMMUNITY_DELETE:
                    response = api.deleteCommunityFile((CommunityDeleteRequest) request);
                    break;
                case REQUEST_TYPE_COMMUNITY_VOTE:
                    response = api.voteCommunityFile((CommunityVoteRequest) request);
                    break;
                case REQUEST_TYPE_COMMUNITY_BLAME:
                    response = api.blameCommunityFile((CommunityBlameRequest) request);
                    break;
                default:
                    break;
            }
        } catch (ApiException | SocketTimeoutException e) {
            // SocketTimeoutException is caught on its own because BaseApi passes it through
            // unwrapped. Both exceptions give ERROR_HTTP_CONNECTION with the exception's message,
            // which may be null. The early return skips the status check below.
            errorType = EtkaErrorType.ERROR_HTTP_CONNECTION;
            errorMessage = e.getMessage();
            return null;
        }

        // Example: status "ERROR" with message "Session expired" gives ERROR_HTTP_WITH_RESPONSE
        // with that message. Status "ERROR" with message "", or a null response, gives
        // ERROR_NO_INFORMATION. A failed response is still returned, so additionalPostExecute can
        // inspect it.
        if (response == null || !"SUCCESS".equals(response.getStatus())) {
            errorMessage = response == null ? null : response.getMessage();
            errorType = TextUtils.isEmpty(errorMessage)
                    ? EtkaErrorType.ERROR_NO_INFORMATION : EtkaErrorType.ERROR_HTTP_WITH_RESPONSE;
        }
        return response;
    }

    @Override
    protected final void onPostExecute(final BaseResponse result) {
        // Decided before additionalPostExecute, which may set and report errors of its own.
        final boolean error = errorType != EtkaErrorType.ERROR_NONE;
        additionalPostExecute(result);
        if (error) {
            // Runs after additionalPostExecute, so the subclass handles the result before the
            // error is shown.
            onError();
        }
    }

    /**
     * Shows the error message.
     */
    protected void onError() {
        // Shows the type and message that requestData recorded.
        Utils.handleError(context, errorType, errorMessage, false);
    }

    /**
     * Allows inheritance classes to handle the response, which is null or without "SUCCESS" on
     * failure.
     */
    protected abstract void additionalPostExecute(BaseResponse response);
}
