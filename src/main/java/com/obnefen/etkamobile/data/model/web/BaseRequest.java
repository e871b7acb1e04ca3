/*
 * Request descriptions for a web service: each object holds a fixed service path, a type tag, and
 * lazily created maps of header values, single-valued URL parameters and multi-valued URL
 * parameters. Subclasses call the setters in their constructors and their own helpers to fill
 * these maps, and the sending code reads them back through the getters. Each map stays null until
 * the first value of its kind is set.
 */
package com.obnefen.etkamobile.data.model.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for all webservice requests. Holds the service path, header parameters and url parameters.
 * <p>
 * Subclasses just contain methods for filling the maps
 **/
public class BaseRequest {
    /**
     * Fixed at construction; no setter exists, so a request is always bound to one path.
     */
    private transient final String servicePath;
    public static final transient String SESSION_TOKEN = "SessionToken";
    public static final transient String WEB_TOKEN = "Authorization";

    // request type of this request
    public transient RequestType type = RequestType.REQUEST_TYPE_NONE;

    /**
     * LinkedHashMap keeps insertion order, so headers and parameters are read back in the order
     * they were first set; re-putting a key changes its value but not its position.
     */
    private transient Map<String, String> headerParameters, urlParameters;
    /**
     * Kept apart from urlParameters, so the same key may appear in both maps.
     */
    private transient Map<String, List<String>> multiUrlParameters;

    public BaseRequest(final String path) {
        servicePath = path;
    }

    public final void setSessionToken(final String sessionToken) {
        if (headerParameters == null) {
            headerParameters = new LinkedHashMap<>();
        }
        headerParameters.put(SESSION_TOKEN, sessionToken);
    }

    /**
     * Stores the token with a "Bearer " prefix, e.g. "abc" becomes Authorization = "Bearer abc"; a
     * null token gives "Bearer null".
     */
    public void setWebToken(final String webToken) {
        if (headerParameters == null) {
            headerParameters = new LinkedHashMap<>();
        }
        headerParameters.put(WEB_TOKEN, "Bearer " + webToken);
    }

    public final String getServicePath() {
        return servicePath;
    }

    /**
     * Returns null, not an empty map, when no header has been set.
     */
    public Map<String, String> getHeaders() {
        return headerParameters;
    }

    public Map<String, String> getParams() {
        return urlParameters;
    }

    public void setHeaderParameter(final String key, final String value) {
        if (headerParameters == null) {
            headerParameters = new LinkedHashMap<>();
        }
        headerParameters.put(key, value);
    }

    public void setUrlParameter(final String key, final String value) {
        if (urlParameters == null) {
            urlParameters = new LinkedHashMap<>();
        }
        urlParameters.put(key, value);
    }

    /**
     * Precondition: at least one URL parameter must have been set first, because the map is only
     * created by setUrlParameter.
     */
    public String getUrlParameter(final String key) {
        return urlParameters.get(key);
    }

    /**
     * Appends rather than replaces, and keeps duplicates: adding ("tnr","A"), ("tnr","B") and then
     * ("tnr","A") gives tnr -> [A, B, A].
     */
    public void addMultiUrlParameter(final String key, final String value) {
        if (multiUrlParameters == null) {
            multiUrlParameters = new LinkedHashMap<>();
        }

        // The ArrayList copy is needed because Collections.singleton is immutable, so a later add
        // on the same key would fail without it.
        if (multiUrlParameters.containsKey(key)) {
            // add to existing list
            multiUrlParameters.get(key).add(value);
        } else {
            // create list with element
            multiUrlParameters.put(key, new ArrayList<>(Collections.singleton(value)));
        }
    }

    public Map<String, List<String>> getMultiUrlParameters() {
        return multiUrlParameters;
    }

    public enum RequestType {
        REQUEST_TYPE_NONE,
        REQUEST_TYPE_LOGIN,
        REQUEST_TYPE_LOGOUT,
        REQUEST_TYPE_SESSION,
        REQUEST_TYPE_VIN,
        REQUEST_TYPE_ILLUSTRATION_LIST,
        REQUEST_TYPE_ILLUSTRATION,
        REQUEST_TYPE_DEPOT,
        REQUEST_TYPE_FITTING_PARTS,
        REQUEST_TYPE_SW_PART_CATEGORIES,
        REQUEST_TYPE_SW_PARTS,
        REQUEST_TYPE_IMAGE,
        REQUEST_TYPE_DIRECT_ORDERABLE,
        REQUEST_TYPE_ORDER_SUBMIT,
        REQUEST_TYPE_SUPERSESSION,
        REQUEST_TYPE_COMMNUNITY_INFOS,
        REQUEST_TYPE_UPLOAD_FILE,
        REQUEST_TYPE_COMMUNITY_DELETE,
        REQUEST_TYPE_COMMUNITY_VOTE,
        REQUEST_TYPE_COMMUNITY_BLAME
    }
}
