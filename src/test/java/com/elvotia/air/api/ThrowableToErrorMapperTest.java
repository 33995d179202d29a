/*
 * Checks how ThrowableToErrorMapper turns HTTP errors, network exceptions and RxJava
 * CompositeException into DAAError codes, message codes and messages. It also checks how
 * ApiDataRepository.extractError turns the same throwables into the text from string resources.
 * HTTP failures are built with Retrofit's Response.error around a chosen status and body, so no
 * server is needed.
 */
package com.elvotia.air.api;

import android.content.Context;

import com.elvotia.air.api.models.DAAError;
import com.elvotia.air.api.models.DAAOAuthErrorValue;
import com.elvotia.core.R;
import com.elvotia.core.data.ApiDataRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import io.reactivex.exceptions.CompositeException;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;

/** Error mapping: HTTP error bodies and network exceptions to DAAError (ThrowableToErrorMapper, ErrorMessageMapper) and to the text shown. */
@RunWith(RobolectricTestRunner.class)
public class ThrowableToErrorMapperTest {

    /**
     * Response.error gives a response whose message is "Response.error()"; that string shows up in
     * the fallback message asserted below.
     */
    private static HttpException http(int code, String body) {
        return new HttpException(Response.error(code, ResponseBody.create(MediaType.parse("application/json"), body)));
    }

    @Test
    public void httpErrorBodies() {
        DAAError grant = ThrowableToErrorMapper.INSTANCE.invoke(http(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid refresh token\"}"));
        assertEquals(400, grant.getCode());
        assertEquals(DAAOAuthErrorValue.INVALID_GRANT, grant.getMessageCode());
        assertEquals("Invalid refresh token", grant.getMessage());

        // An invalid_client error sent with status 400 is expected as code 401 with NO_CODE, so
        // the mapper does not always keep the HTTP status.
        DAAError client = ThrowableToErrorMapper.INSTANCE.invoke(http(400, "{\"error\":\"invalid_client\",\"error_description\":\"Bad client\"}"));
        assertEquals(401, client.getCode());
        assertEquals(DAAOAuthErrorValue.NO_CODE, client.getMessageCode());

        // Not an error JSON: the HTTP status and message are kept
        DAAError html = ThrowableToErrorMapper.INSTANCE.invoke(http(503, "<html>down</html>"));
        assertEquals(503, html.getCode());
        // The message is HttpException's own text, "HTTP " then the status then the response
        // message.
        assertEquals("HTTP 503 Response.error()", html.getMessage());
    }

    @Test
    public void networkExceptionsAndTheirTexts() {
        // Each network exception gets its own code: ConnectException 1002, UnknownHostException
        // 1001, SSLException 1003. Since these are all IOException subclasses, the specific
        // mapping must win over the generic 1000 for a plain IOException.
        assertEquals(1002, ThrowableToErrorMapper.INSTANCE.invoke(new ConnectException()).getCode());
        assertEquals(1001, ThrowableToErrorMapper.INSTANCE.invoke(new UnknownHostException()).getCode());
        assertEquals(1003, ThrowableToErrorMapper.INSTANCE.invoke(new SSLException("handshake")).getCode());
        assertEquals(1000, ThrowableToErrorMapper.INSTANCE.invoke(new IOException("reset")).getCode());

        Context context = RuntimeEnvironment.getApplication();
        // The expected strings come from the core module's resources, so these checks hold
        // whatever the translations say.
        assertEquals(context.getString(R.string.error_unknown_host), ApiDataRepository.INSTANCE.extractError(new UnknownHostException(), context));
        assertEquals(context.getString(R.string.error_connection_failed), ApiDataRepository.INSTANCE.extractError(new ConnectException(), context));
        assertEquals(context.getString(R.string.error_unknown), ApiDataRepository.INSTANCE.extractError(new IOException(), context));
        // For an HTTP error the text shown is the server's error_description, not a resource
        // string.
        assertEquals("Invalid refresh token", ApiDataRepository.INSTANCE.extractError(
                http(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid refresh token\"}"), context));
    }

    @Test
    public void compositeJoinsTheDistinctMessages() {
        // Two identical invalid_grant errors plus one access_denied, so only two distinct messages
        // exist.
        CompositeException composite = new CompositeException(
                http(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid refresh token\"}"),
                http(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid refresh token\"}"),
                http(403, "{\"error\":\"access_denied\",\"error_description\":\"Access denied\"}"));
        DAAError error = ThrowableToErrorMapper.INSTANCE.invoke(composite);
        // A composite gets code 1005 and the first error's message code, and keeps only distinct
        // errors: 2 of the 3. Their messages are joined with ", ".
        assertEquals(1005, error.getCode());
        assertEquals(DAAOAuthErrorValue.INVALID_GRANT, error.getMessageCode());
        assertEquals(2, error.getErrors().size());
        assertEquals("Invalid refresh token, Access denied", error.getMessage());
    }
}
