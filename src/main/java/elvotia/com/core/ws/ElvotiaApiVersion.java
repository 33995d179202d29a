/*
 * Picks the API version header value for a request from its route template and numeric HTTP method
 * code.
 */
package elvotia.com.core.ws;

public class ElvotiaApiVersion {
    public static String API_10 = "v1.0";
    public static String API_11 = "v1.1";

    /**
     * Appends the method code to the template and compares the result with seven fixed pairs; e.g.
     * "/%s/structures" with 1 gives "/%s/structures1", which returns API_11, and any unmatched
     * pair returns API_10.
     */
    public static String getApiVersion(int method, String urlTag) {

        if ((urlTag+method).equals("/%s/submissions2"))
            return API_11;

        if ((urlTag+method).equals("/%s/submissions/%s3"))
            return API_11;

        if ((urlTag+method).equals("/%s/submissions/%s1"))
            return API_11;

        if ((urlTag+method).equals("/%s/submissions?structure_id=%s1"))
            return API_11;

        if ((urlTag+method).equals("/%s/structures/%s?version=%s1"))
            return API_11;

        if ((urlTag+method).equals("/%s/structures1"))
            return API_11;

        if ((urlTag+method).equals("/%s/submissions?per_page=100&page=%s&reference=true&updated_since=%d1"))
            return API_11;


        return API_10;
    }
}
