/*
 * Sends the app's HTTP requests through OkHttp clients obtained from ElvotiaApi.INSTANCE and turns
 * status codes into return values or checked exceptions. send builds a GET, POST, PUT or DELETE
 * request from a numeric method code and posts JSON bodies. It maps 400, 401, 403, 404, 409 and
 * other codes above 299 onto empty results or the exception types it declares. uploadFile posts a
 * file with a MIME type guessed from its extension, and downloadFile hands the raw Response back
 * to the caller. isInCaptivePortal uses the separate captive-portal client to probe a connectivity
 * URL when the network is Wi-Fi or unknown.
 */
package com.elvotia.core.api;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;
import com.elvotia.air.api.ElvotiaApi;
import com.elvotia.core.api.exception.AccessErrorException;
import com.elvotia.core.api.exception.AlreadyOnServerException;
import com.elvotia.core.api.exception.FileTooBigException;
import com.elvotia.core.api.exception.InternalErrorException;
import com.elvotia.core.api.exception.ItemMissingException;
import com.elvotia.core.api.exception.ServerInternalException;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.data.DeviceDataRepository;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds two OkHttp clients taken from ElvotiaApi: one for regular API calls and a separate one used
 * only for the captive portal check.
 */
public class ElvotiaHttpClient {
    /**
     * Content type shared by send's POST and PUT bodies.
     */
    private static final MediaType mediaTypeJson = MediaType.parse("application/json; charset=utf-8");
    /**
     * Both clients are fetched once in the constructor and never replaced afterwards by this
     * class.
     */
    private OkHttpClient client;
    private OkHttpClient captivePortalClient;

    public ElvotiaHttpClient() {
        client = ElvotiaApi.INSTANCE.getOkHttpClient();
        captivePortalClient = ElvotiaApi.INSTANCE.getCaptivePortalClient();
    }

    /**
     * Probes only when the network info is null or of Wi-Fi type; any other type returns false
     * without a request. A 204 means direct access and any other code gives true, while an
     * IOException leaves answer false.
     */
    boolean isInCaptivePortal() {
        NetworkInfo network = DeviceDataRepository.INSTANCE.getNetworkInfo();
        if (network == null || network.getType() == ConnectivityManager.TYPE_WIFI) {
            Request.Builder builder = new Request.Builder().url("https://connectivitycheck.android.com/generate_204");
            builder.get();
            boolean answer = false;
            try {
                //Any answer other than 204 means a captive portal intercepted the check
                Response response = captivePortalClient.newCall(builder.build()).execute();
                if (response.code() != 204) {
                    answer = true;
                }
                // The body is never read, so closing the response is what releases the connection.
                response.close();
            } catch (IOException e) {
                Timber.i(e, "In a captive portal :-(");
            }
            return answer;
        } else {
            return false;
        }
    }

    /**
     * Returns the body text on 200, throws FileTooBigException on 413 and returns null for every
     * other code. IOException from opening the file or executing the call propagates to the
     * caller.
     */
    String uploadFile(String url, File file) throws IOException, FileTooBigException {
        ElvotiaLogger.log(Level.FINE, url);
        FileInputStream inputStream = null;
        // Example: /sdcard/a/photo.jpg gives extension jpg, which maps to image/jpeg, so the body
        // is typed "image/jpeg; charset=utf-8". When no type is found, application/octet-stream is
        // kept.
        String fileExt = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
        String mediaType = "application/octet-stream";
        if (fileExt != null) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
            if (type != null) {
                mediaType = type;
            }
        }

        MediaType fileMediaType = MediaType.parse(mediaType + "; charset=utf-8");

        // The stream is opened only to read available() for the Content-Length header and is
        // closed in finally before the request is built. The body itself is created from the File,
        // not from this stream.
        inputStream = new FileInputStream(file);
        final int bytesRead;
        try {
            bytesRead = inputStream.available();
        } finally {
            inputStream.close();
        }
        RequestBody body = RequestBody.create(fileMediaType, file);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Length", String.valueOf(bytesRead))
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        final int resultCode = response.code();

        if (resultCode == 200) {
            return response.body().string();
        }

        if (resultCode == 413) {
            response.close();
            throw new FileTooBigException();
        }

        // A 401 records the url and file path as Crashlytics keys and then falls through to the
        // null return.
        if (resultCode == 401) {
            response.close();
            Timber.e("SHOULD NOT HAPPEN: ElvotiaHttpClient::uploadFile - resultCode == 400 || resultCode == 401");
            Crashlytics.setString("url", url);
            Crashlytics.setString("file", file.getAbsolutePath());
            Crashlytics.log("SHOULD NOT HAPPEN: ElvotiaHttpClient::uploadFile - resultCode == 400 || resultCode == 401");
        }

        // Every code other than 200 and 413 ends here.
        response.close();
        return null;
    }

    /**
     * Returns the Response unread and unclosed, so the caller owns it and must close it. The
     * status code is not checked, and an IOException is logged at debug level and becomes null.
     */
    @Nullable
    public Response downloadFile(@NonNull final String url) {
        Request request = new Request.Builder().url(url).build();
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            Timber.d(e);
            return null;
        }
    }

    /**
     * Method codes are 1 GET, 2 POST, 3 PUT and 4 DELETE; any other value throws IOException
     * before a request is made. POST and PUT send params as a JSON body, or {} when params is
     * null, while GET and DELETE ignore params. Codes below 300 return the body text as read.
     */
    public String send(String url, String params, int method) throws IOException, ItemMissingException, AlreadyOnServerException, InternalErrorException, AccessErrorException, ServerInternalException {
        JSONObject paramsJson;
        String paramsString;
        Request.Builder builder = new Request.Builder().url(url);
        RequestBody body;
        switch (method) {
            case 1: // GET
                builder.get();
                break;
            case 2: // POST
                paramsString = params;
                if (paramsString == null) {
                    paramsJson = new JSONObject();
                    paramsString = paramsJson.toString();
                }
                body = RequestBody.create(mediaTypeJson, paramsString);
                builder.post(body);
                break;
            case 3: // PUT
                paramsString = params;
                if (paramsString == null) {
                    paramsJson = new JSONObject();
                    paramsString = paramsJson.toString();
                }
                body = RequestBody.create(mediaTypeJson, paramsString);
                builder.put(body);
                break;
            case 4: // DELETE
                builder.delete();
                break;
            default:
                throw new IOException("Invalid HTTP method: " + method);
        }

        Response response = client.newCall(builder.build()).execute();
        int resultCode = response.code();
        String resultMessage = response.message();
        // The body is read in full before the status checks so that the error branches below can
        // parse it as JSON.
        String responseBody = response.body().string();

        // 400 and 401 attach url and method to the Sentry context and return an empty string
        // instead of throwing.
        if (resultCode == 400 || resultCode == 401) {
            Sentry.getContext().addExtra("url", url);
            Sentry.getContext().addExtra("method", method);
            Timber.e("SHOULD NOT HAPPEN: ElvotiaHttpClient::send - resultCode == 400 || resultCode == 401");
            responseBody = "";
        } else if (resultCode == 403) {
            throw new AccessErrorException();
        } else if (resultCode == 404) {
            // Only a DELETE whose url contains /contexts/ takes this branch.
            if (method == 4 && url.contains("/contexts/")) {
                //A 404 when deleting a context is not treated as an error
                responseBody = "";
            } else {
                // For any other 404, a non-null "error" field throws ItemMissingException (the item
                // is missing on the server). A missing or JSON-null "error" throws
                // InternalErrorException, which this catch does not intercept. An unparsable body
                // gives "".
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    if (jsonObject.isNull("error")) {
                        throw new InternalErrorException(resultMessage + " (returned code: " + resultCode + ")");
                    } else {
                        throw new ItemMissingException(jsonObject.getString("error"));
                    }
                } catch (JSONException e) {
                    Timber.e(e, "JSONException while send");
                    responseBody = "";
                }
            }
        } else if (resultCode == 409) {
            throw new AlreadyOnServerException(resultCode, responseBody);
        } else if (resultCode > 299) {
            try {
                JSONObject jsonResponse = new JSONObject(responseBody);
                if (!jsonResponse.isNull("message")) {
                    throw new ServerInternalException(jsonResponse.getString("message"));
                } else {
                    throw new InternalErrorException(resultMessage + " (returned code: " + resultCode + ")");
                }
            } catch (JSONException e) {
                Timber.e(e, "JSONException while send");
                responseBody = "";
            }
        }
        // Reached only by paths that did not throw.
        if(response.body() != null) {
            response.body().close();
        }

        return responseBody;
    }
}
