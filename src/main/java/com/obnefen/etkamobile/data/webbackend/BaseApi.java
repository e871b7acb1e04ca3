/*
 * Performs the HTTP exchange behind every endpoint method, which is left abstract for subclasses.
 * makeRequest sends a JSON body, or none for GET, and makeUploadRequest streams a content Uri as
 * one multipart part. Both open their connection through openConnection, which builds the query
 * from the request's single and multi-valued parameters and applies the headers and the timeout.
 * Both then call readResponse, which reads the body as UTF-8 and disconnects. The timeout is read
 * once from the preferences, in the constructor.
 */
package com.obnefen.etkamobile.data.webbackend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obnefen.etkamobile.data.model.web.BaseRequest;
import com.obnefen.etkamobile.data.model.web.BaseResponse;
import com.obnefen.etkamobile.data.model.web.CartReadyRequest;
import com.obnefen.etkamobile.data.model.web.CommunityUploadRequest;
import com.obnefen.etkamobile.data.model.web.DepotRequest;
import com.obnefen.etkamobile.data.model.web.FittingPartsRequest;
import com.obnefen.etkamobile.data.model.web.IllustrationListRequest;
import com.obnefen.etkamobile.data.model.web.IllustrationRequest;
import com.obnefen.etkamobile.data.model.web.ImageInfoRequest;
import com.obnefen.etkamobile.data.model.web.LogoutRequest;
import com.obnefen.etkamobile.data.model.web.SWPartsCategoriesRequest;
import com.obnefen.etkamobile.data.model.web.SWPartsRequest;
import com.obnefen.etkamobile.data.model.web.SupersessionRequest;
import com.obnefen.etkamobile.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Base class of the HTTP API. Sends the requests over HttpURLConnection and returns the response
 * body as string. A SocketTimeoutException is passed through unwrapped.
 */
abstract class BaseApi {
    // connect and read timeout in ms
    private final int timeout;

    /**
     * The stored value is multiplied by Utils.FACTOR_MILLI_TO_SEC once here. BaseHttpTask builds a
     * new api for each request, so a changed preference applies from the next call on.
     */
    BaseApi(final SharedPreferences pref) {
        // The "timeout" preference is in seconds
        timeout = pref.getInt("timeout", 10) * Utils.FACTOR_MILLI_TO_SEC;
    }

    /**
     * Each endpoint returns a BaseResponse or throws ApiException. BaseHttpTask.requestData picks
     * one of them by the request type and maps ApiException to a connection error.
     */
    public abstract BaseResponse logout(LogoutRequest request) throws ApiException;

    public abstract BaseResponse getIllustrationList(IllustrationListRequest request) throws ApiException;

    public abstract BaseResponse getIllustration(IllustrationRequest request) throws ApiException;

    public abstract BaseResponse getImageInfo(ImageInfoRequest request) throws ApiException;

    public abstract BaseResponse isCartReady(CartReadyRequest request) throws ApiException;

    public abstract BaseResponse getSupersession(SupersessionRequest request) throws ApiException;

    public abstract BaseResponse getDepot(DepotRequest request) throws ApiException;

    public abstract BaseResponse getFittingParts(FittingPartsRequest request) throws ApiException;

    public abstract BaseResponse getSWPartsCategories(SWPartsCategoriesRequest request) throws ApiException;

    public abstract BaseResponse getSWParts(SWPartsRequest request) throws ApiException;

    /**
     * Sends the request with its headers and url parameters. The body is written for every method
     * but GET, an empty body as zero bytes.
     */
    protected String makeRequest(final String servicePath, final String body, final String method,
                                 final BaseRequest request) throws IOException {
        final HttpURLConnection connection = openConnection(servicePath, request);
        // The method must be set before getOutputStream or readResponse connects, because
        // HttpURLConnection rejects setRequestMethod once it is connected.
        connection.setRequestMethod(method);
        if (!"GET".equals(method)) {
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);
            // Closing the stream ends the request body before readResponse asks for the status.
            // body must not be null for any method but GET, or getBytes throws.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return readResponse(connection);
    }

    /**
     * Posts the file of the request as multipart/form-data part "file".
     */
    protected String makeUploadRequest(final CommunityUploadRequest request, final Context context)
            throws IOException {
        // The boundary changes with the clock, and the same string opens the part and closes the
        // body below.
        final String boundary = "EtkaMobile" + System.currentTimeMillis();
        final Uri file = request.getFileToUpload();
        String mimeType = context.getContentResolver().getType(file);
        // getType returns null when the provider gives no type for the Uri.
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        final HttpURLConnection connection = openConnection(request.getServicePath(), request);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream();
             InputStream in = context.getContentResolver().openInputStream(file)) {
            // Part header: the opening boundary, the disposition with the Uri's last path segment
            // as file name, the content type, then the blank line that separates it from the raw
            // bytes.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getLastPathSegment() + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            copy(in, out);
            // The CRLF ends the file data, and the boundary followed by "--" ends the multipart
            // body.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return readResponse(connection);
    }

    /**
     * Opens the connection to the service path with the url parameters as query and sets the
     * headers and timeouts. Parameters without value are left out.
     */
    private HttpURLConnection openConnection(final String servicePath, final BaseRequest request)
            throws IOException {
        final StringBuilder query = new StringBuilder();
        if (request.getParams() != null) {
            for (final Map.Entry<String, String> param : request.getParams().entrySet()) {
                appendParameter(query, param.getKey(), param.getValue());
            }
        }
        // Each value of a multi-valued parameter repeats its key: ids [1, 2] gives ids=1&ids=2.
        if (request.getMultiUrlParameters() != null) {
            for (final Map.Entry<String, List<String>> param : request.getMultiUrlParameters().entrySet()) {
                for (final String value : param.getValue()) {
                    appendParameter(query, param.getKey(), value);
                }
            }
        }

        String url = servicePath;
        if (query.length() > 0) {
            // urls sent by the server may already have a query
            url += (url.contains("?") ? "&" : "?") + query;
        }

        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Headers can still be added here because opening does not connect; the connection is made
        // when a stream or the response code is first requested.
        if (request.getHeaders() != null) {
            for (final Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private static void appendParameter(final StringBuilder query, final String key, final String value)
            throws IOException {
        // Only a null value is dropped; an empty string still gives "key=".
        if (value == null) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        // Key and value are both encoded, so "&" or "=" inside them cannot split the query. The
        // checked UnsupportedEncodingException is an IOException, which is why the method declares
        // it.
        query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    /**
     * Reads the body, for an error status from the error stream, which carries the server's
     * message.
     */
    private static String readResponse(final HttpURLConnection connection) throws IOException {
        try {
            // Statuses below 400 are read from the input stream, 400 and above from the error
            // stream. Asking for the status connects, so a timeout surfaces here as
            // SocketTimeoutException.
            final InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream returns null when the server sent no error body, which gives "".
            if (in == null) {
                return "";
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream body = in) {
                copy(body, out);
            }
            return out.toString("UTF-8");
        } finally {
            // Disconnect runs on every path, including the "" return and thrown exceptions, so
            // each call releases its connection.
            connection.disconnect();
        }
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream and may fill less than the buffer, so only
        // count bytes are written each time.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
