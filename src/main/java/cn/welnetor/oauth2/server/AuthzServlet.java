/*
 * Serves the OAuth 2 authorization endpoint on GET. Oltu's OAuthAuthzRequest parses the request,
 * the redirect uri is checked against the client's registration first, and then the client's state
 * is checked. If the HTTP session holds a user id, the servlet issues either an authorization
 * code, stored through OAuthCodeMgr, or, for response_type token, a bearer access token stored
 * through OAuthAccessTokenMgr. It then answers with a 302 back to the redirect uri. Errors reuse
 * the token endpoint's error_code values, and POST only gets a 401.
 */
package cn.welnetor.oauth2.server;

import cn.welnetor.jraf.util.StringUtil;
import cn.welnetor.oauth2.service.OAuthAccessTokenMgr;
import cn.welnetor.oauth2.service.OAuthClientMgr;
import cn.welnetor.oauth2.service.OAuthCodeMgr;
import cn.welnetor.oauth2.util.OAuthServUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.oltu.oauth2.as.issuer.MD5Generator;
import org.apache.oltu.oauth2.as.issuer.OAuthIssuerImpl;
import org.apache.oltu.oauth2.as.request.OAuthAuthzRequest;
import org.apache.oltu.oauth2.as.response.OAuthASResponse;
import org.apache.oltu.oauth2.as.response.OAuthASResponse.OAuthAuthorizationResponseBuilder;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.error.OAuthError;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.oltu.oauth2.common.message.types.ResponseType;
import org.jdom.Element;

public final class AuthzServlet extends HttpServlet {

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Authorization requests are accepted only by GET; POST sets 401 and writes nothing else.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        OAuthResponse oauthResponse = null;

        try {

            // 构建OAuth请求
            OAuthAuthzRequest oauthRequest = new OAuthAuthzRequest(request);

            // 检查client
            String clientId = oauthRequest.getClientId();
            String redirectUri = oauthRequest.getRedirectURI();
            Element clientRecord = OAuthClientMgr.getClient(clientId);

            // 验证要求的redirect_uri是否与登记的一致
            if (!OAuthClientMgr.isValidRedirect(clientRecord, redirectUri)) {
                oauthResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_BAD_REQUEST).setError(OAuthError.TokenResponse.INVALID_CLIENT)
                    .setErrorDescription("Invalid redirect uri")
                    .setParam("error_code", "112")
                    .buildJSONMessage();

                OAuthServUtil.printData(response, oauthResponse);
                return;
            }

            if (!OAuthClientMgr.isValidState(clientRecord)) {
                // Unlike the token endpoint, an invalid client state is reported by redirecting: a
                // 302 to the checked redirect uri with the error in the query string.
                oauthResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_FOUND).setError(OAuthError.TokenResponse.INVALID_CLIENT)
                    .setErrorDescription("Invalid client id")
                    .location(redirectUri)
                    .setParam("error_code", "101")
                    .buildQueryMessage();

                OAuthServUtil.printData(response, oauthResponse);
                return;
            }

            // Without a userid session attribute the method returns without writing anything. The
            // response keeps whatever status the container sets by default, and no redirect
            // happens.
            String userId = (String) request.getSession().getAttribute("userid");
            if (StringUtil.isEmpty(userId)) {
                return;
            }

            // 生成authorization code
            String code = null;
            String accessToken = null;
            // Same 30-day period as the token endpoint.
            int validPeriod = 2592000;
            // response_type is read as a raw parameter. A value other than code or token issues
            // nothing, and the redirect below carries neither code nor token.
            String responseType = oauthRequest.getParam(OAuth.OAUTH_RESPONSE_TYPE);
            if (responseType.equals(ResponseType.CODE.toString())) {
                code = new OAuthIssuerImpl(new MD5Generator()).authorizationCode();
                // The code is stored with its client, user and redirect uri before the redirect is
                // built, so the record exists by the time the client follows the redirect.
                OAuthCodeMgr.addAuthorizationCode(clientId, code, userId, null, redirectUri);
            } else if (responseType.equals(ResponseType.TOKEN.toString())) {
                // 生成access token
                accessToken = new OAuthIssuerImpl(new MD5Generator()).accessToken();
                // Implicit grant: the token is stored as bearer with no MAC key, and the same
                // 2592000 seconds is reported as expires_in.
                OAuthAccessTokenMgr.addToken(accessToken, clientId, userId, null, validPeriod, "bearer", null, true);
            }

            // 创建OAuth authorization response
            OAuthAuthorizationResponseBuilder oauthResponseBuilder = OAuthASResponse
                    .authorizationResponse(request, HttpServletResponse.SC_FOUND);
            // code is still null here for response_type token, so setCode is called with null in
            // that case.
            oauthResponseBuilder.setCode(code);
            if (null != accessToken) {
                oauthResponseBuilder.setAccessToken(accessToken).setExpiresIn(String.valueOf(validPeriod))
                    .setParam(OAuth.OAUTH_TOKEN_TYPE, "bearer");
            }
            oauthResponseBuilder.location(redirectUri);

            // This is a 302 redirect to the verified redirect uri, with the code in its query string,
            // or the token in its fragment.
            oauthResponse = oauthResponseBuilder.buildQueryMessage();

        } catch (OAuthSystemException e) {
            try {
                oauthResponse = OAuthResponse.errorResponse(HttpServletResponse.SC_UNAUTHORIZED).setError(OAuthError.TokenResponse.INVALID_REQUEST)
                    .setErrorDescription("System error[" + e.getMessage() + "]")
                    .setParam("error_code", "200")
                    .buildJSONMessage();
            } catch (Exception e1) {
            }

        } catch (OAuthProblemException e) {
            try {
                // This is the same rule as the token endpoint, except the redirect form is a query
                // message: only a redirect uri registered for the client is followed. Build failures
                // leave oauthResponse null.
                String redirectUri = e.getRedirectUri();
                if (StringUtil.isEmpty(redirectUri) || !OAuthClientMgr.isValidRedirect(
                        OAuthClientMgr.getClient(request.getParameter(OAuth.OAUTH_CLIENT_ID)), redirectUri)) {
                    oauthResponse = OAuthResponse.errorResponse(HttpServletResponse.SC_NOT_FOUND).error(e)
                        .setParam("error_code", "100")
                        .buildJSONMessage();
                } else {
                    oauthResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_FOUND).error(e).location(redirectUri)
                        .setParam("error_code", "100")
                        .buildQueryMessage();
                }
            } catch (Exception e1) {
            }

        } catch (Exception e) {
            try {
                // Unexpected exceptions give a 401 with invalid_client and error_code 200. A build
                // failure here leaves oauthResponse null for the final write.
                oauthResponse = OAuthResponse.errorResponse(HttpServletResponse.SC_UNAUTHORIZED).setError(OAuthError.TokenResponse.INVALID_CLIENT)
                    .setErrorDescription("System error[" + e.getMessage() + "]")
                    .setParam("error_code", "200")
                    .buildJSONMessage();
            } catch (Exception e1) {
            }
        }

        // This is the single write for every path that did not return early, including the
        // redirect built above.
        OAuthServUtil.printData(response, oauthResponse);

    }

}
