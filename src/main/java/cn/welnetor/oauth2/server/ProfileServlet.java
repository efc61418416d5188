/*
 * Answers a resource request with the profile of the access token's user. Oltu's
 * OAuthAccessResourceRequest pulls the token from the request, OAuthAccessTokenMgr looks it up and
 * classifies it, and for a valid token each child of the user record from OAuthUserMgr becomes one
 * JSON field. Expired and invalid tokens get a 401 with error_code 105 or 104, and all outcomes
 * are written by one printData call at the end.
 */
package cn.welnetor.oauth2.server;

import cn.welnetor.oauth2.service.OAuthAccessTokenMgr;
import cn.welnetor.oauth2.service.OAuthUserMgr;
import cn.welnetor.oauth2.util.OAuthServUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.oltu.oauth2.common.error.OAuthError;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.oltu.oauth2.common.message.OAuthResponse.OAuthResponseBuilder;
import org.apache.oltu.oauth2.common.message.types.ParameterStyle;
import org.apache.oltu.oauth2.rs.request.OAuthAccessResourceRequest;
import org.jdom.Element;

/**
 * Profile endpoint. GET with an access token, as "Authorization: Bearer" or as the access_token
 * parameter, answers the token's user as JSON.
 */
public final class ProfileServlet extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        OAuthResponse oauthResponse = null;

        try {
            // Only the header and query parameter styles are passed, so these are the two places
            // the token is taken from.
            OAuthAccessResourceRequest resourceRequest = new OAuthAccessResourceRequest(request, ParameterStyle.HEADER,
                    ParameterStyle.QUERY);
            Element token = OAuthAccessTokenMgr.getAccessToken(resourceRequest.getAccessToken());
            // 0:无效; 1:有效; 2:已过期
            int valid = OAuthAccessTokenMgr.isValidAccess(token);
            if (1 == valid) {
                OAuthResponseBuilder oauthResponseBuilder = OAuthResponse.status(HttpServletResponse.SC_OK);
                // Each child element gives one flat field named after the element, with its text
                // as the value. For example, a child <name>x</name> becomes "name":"x". JDOM's
                // getText returns only an element's direct text, so nested elements add nothing of
                // their own.
                for (Object field : OAuthUserMgr.getUserInfo(token.getChildText("user_id")).getChildren()) {
                    oauthResponseBuilder.setParam(((Element) field).getName(), ((Element) field).getText());
                }
                oauthResponse = oauthResponseBuilder.buildJSONMessage();
            } else if (2 == valid) {
                // expired_token is written as a plain string rather than an Oltu constant, so
                // clients must match that exact text.
                oauthResponse = OAuthResponse.errorResponse(HttpServletResponse.SC_UNAUTHORIZED).setError("expired_token")
                    .setErrorDescription("Expired access token")
                    .setParam("error_code", "105")
                    .buildJSONMessage();
            } else {
                // Any value other than 1 or 2, including 0 for an unknown token, is answered as
                // invalid with 104.
                oauthResponse = OAuthResponse.errorResponse(HttpServletResponse.SC_UNAUTHORIZED)
                    .setError(OAuthError.ResourceResponse.INVALID_TOKEN)
                    .setErrorDescription("Invalid access token")
                    .setParam("error_code", "104")
                    .buildJSONMessage();
            }

        } catch (OAuthProblemException e) {
            // No token: the same problem response as the authorization endpoint.
            try {
                oauthResponse = OAuthResponse.errorResponse(HttpServletResponse.SC_NOT_FOUND).error(e)
                    .setParam("error_code", "100")
                    .buildJSONMessage();
            } catch (Exception e1) {
            }

        } catch (Exception e) {
            try {
                // Unlike the authorization endpoint, the generic catch here reports
                // invalid_request, still as a 401 with error_code 200.
                oauthResponse = OAuthResponse.errorResponse(HttpServletResponse.SC_UNAUTHORIZED).setError(OAuthError.TokenResponse.INVALID_REQUEST)
                    .setErrorDescription("System error[" + e.getMessage() + "]")
                    .setParam("error_code", "200")
                    .buildJSONMessage();
            } catch (Exception e1) {
            }
        }

        // If a catch block failed to build its response, oauthResponse is still null when it is
        // passed here.
        OAuthServUtil.printData(response, oauthResponse);

    }

}
