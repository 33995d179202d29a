/*
 * Sends JSON requests, file uploads and downloads through one OkHttp client per instance and turns
 * HTTP status codes into checked exceptions. Each JSON call and upload carries an X-Accept-Version
 * header chosen by the caller. send maps most error codes to exceptions, while uploadFile reports
 * only size and token failures and returns null for other codes other than 200.
 */
package elvotia.com.core.ws;

import android.webkit.MimeTypeMap;

import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.service.exception.ConflictException;
import elvotia.com.core.service.exception.InternalErrorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class ElvotiaHttpClient {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private OkHttpClient client;

    /**
     * Builds the client with the headers interceptor and connect, read and write timeouts of 150,
     * 100 and 100 seconds.
     */
    public ElvotiaHttpClient() {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        client = new OkHttpClient.Builder()
                .addInterceptor(new HeadersInterceptor())
                .connectTimeout(150, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS).build();
    }

    /**
     * Posts the raw file bytes and returns the body on 200; 413 raises FileTooBigException, 401
     * raises TokenException, and any other code closes the response and returns null.
     */
    String uploadFile(String url, File file, String apiVersion) throws TokenException, IOException, URISyntaxException, FileTooBigException {
        ElvotiaLogger.log(Level.FINE, url);

        String mime = "application/octet-stream";
        // The MIME type is guessed from the path's extension, e.g. "scan.pdf" gives
        // application/pdf; an unknown or missing extension keeps the generic octet-stream type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
        if (extension != null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime == null) {
                mime = "application/octet-stream";
            }
        }

        MediaType mediaType = MediaType.parse(mime + "; charset=utf-8");
        String result = null;

        FileInputStream iputstream = new FileInputStream(file);

        // The Content-Length header takes the byte count that the stream's available() reports for
        // the opened file.
        final int fileLength = iputstream.available();

        RequestBody reqBody = RequestBody.create(mediaType, file);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Accept-Charset", "UTF-8")
                .addHeader("X-Accept-Version", apiVersion)
                .addHeader("Content-Length", String.valueOf(fileLength))
                .post(reqBody)
                .build();

        Response response;
        // Closing in finally releases the stream even when the call throws.
        try {
            response = client.newCall(request).execute();
        } finally {
            iputstream.close();
        }

        int code = response.code();

        iputstream.close();
        if (code == 200) { // OK
            result = response.body().string();
        } else if (code == 413) { // Too large entity
            response.close();
            throw new FileTooBigException();
        } else if (code == 401) { // Unauthorized
            response.close();
            throw new TokenException();
        } else {
            response.close();
        }

        return result;
    }

    /**
     * Executes the request synchronously and returns the body text for any status up to 299.
     * Higher codes become the exceptions below, except a 404 on a DELETE to a contexts route.
     */
    public String send(String apiRoute, String body, int method, String apiVersion) throws IOException, URISyntaxException, TokenException, ServerErrorException, ConflictException, InternalErrorException, AccessErrorException {
        String msgError;
        int statusCode;
        Response response;
        String result;

        Request.Builder requestBuilder = new Request.Builder()
                .url(apiRoute)
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Accept-Charset", "UTF-8")
                .addHeader("X-Accept-Version", apiVersion);


        // 1: GET, 2: POST, 3: PUT, 4: DELETE
        switch (method) {
            case 1:
                requestBuilder.get();
                break;
            case 2:
                // A null body is sent as an empty JSON object, so POST and PUT always carry a JSON
                // payload.
                if (body == null) body = new JSONObject().toString();
                requestBuilder.post(RequestBody.create(JSON_MEDIA_TYPE, body));
                break;
            case 3:
                if (body == null) body = new JSONObject().toString();
                requestBuilder.put(RequestBody.create(JSON_MEDIA_TYPE, body));
                break;
            case 4:
                requestBuilder.delete();
                break;
            default:
                // A code outside 1 to 4 fails before any request is made.
                throw new IOException("Invalid HTTP method: " + method);
        }

        Request request = requestBuilder.build();
        response = client.newCall(request).execute();

        statusCode = response.code();
        msgError = response.message();
        // The body is read in full before the status is checked, so the 404 and 409 branches can
        // use it.
        result = response.body().string();

        if (statusCode == 400 || statusCode == 401) {
            throw new TokenException();
        } else if (statusCode == 403) {
            throw new AccessErrorException();
        } else if (statusCode == 404) {
            // This 404 counts as success and yields an empty result.
            if (method == 4 && apiRoute.contains("/contexts/")) {
                result = "";
            } else {
                // The 404 body is parsed as JSON: {"error":"gone"} gives a ServerErrorException
                // with "gone", a body without an error value gives an InternalErrorException, and
                // a non-JSON body gives a ServerErrorException with an empty message.
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    if (!resultJSON.isNull("error")) {
                        throw new ServerErrorException(resultJSON.getString("error"));
                    } else {
                        throw new InternalErrorException(msgError + " (returned code: " + statusCode + ")");
                    }
                } catch (JSONException e) {
                    throw new ServerErrorException("");
                }
            }
        } else if (statusCode == 409) {
            throw new ConflictException(statusCode, result);
        } else if (statusCode > 299) {
            throw new InternalErrorException(msgError + " (returned code: " + statusCode + ")");
        }
        return result;
    }

    /**
     * Returns the unread response, whatever its status code, and the caller must close it. A
     * network failure goes to DCExceptionManager, and null is returned.
     */
    public Response downloadFile(String url) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            DCExceptionManager.exception(e);
        }
        return response;
    }
}
