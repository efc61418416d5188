package cn.welnetor.oauth2.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.oltu.oauth2.common.message.OAuthResponse;

/**
 * Writes built OAuth responses to the servlet response.
 */
public final class OAuthServUtil {

    /**
     * The response's status; a 302 sends its location as the Location header, and a body goes out
     * as JSON in UTF-8. Null (a builder that failed) writes nothing.
     */
    public static void printData(HttpServletResponse response, OAuthResponse oauthResponse) throws IOException {
        if (null == oauthResponse) {
            return;
        }
        response.setStatus(oauthResponse.getResponseStatus());
        if (HttpServletResponse.SC_FOUND == oauthResponse.getResponseStatus()) {
            response.setHeader("Location", oauthResponse.getLocationUri());
        }
        if (null != oauthResponse.getBody()) {
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(oauthResponse.getBody());
        }
    }

}
