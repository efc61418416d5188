/*
 * Serves the OAuth 2 token endpoint. A POST is parsed into a token request and screened in order:
 * grant type, then client state, then either a request signature (password grant) or the redirect
 * uri plus client secret (other grants). The grant itself is then checked against a stored
 * authorization code or a login call through SwitchCenter. On success a new access token is stored
 * through OAuthAccessTokenMgr and returned as JSON. Each rejection writes its own JSON error with
 * a distinct error_code and returns at once, while exceptions fall to the catch blocks and reach
 * the single printData call at the end. GET only gets a 401.
 */
package cn.welnetor.oauth2.server;

import cn.welnetor.jraf.exception.WelneTorException;
import cn.welnetor.jraf.util.DaoUtil;
import cn.welnetor.jraf.util.StringUtil;
import cn.welnetor.jraf.util.XmlDocPkgUtil;
import cn.welnetor.jraf.web.HttpProcesser;
import cn.welnetor.jraf.web.SwitchCenter;
import cn.welnetor.oauth2.server.request.OAuthTokenRequest;
import cn.welnetor.oauth2.service.OAuthAccessTokenMgr;
import cn.welnetor.oauth2.service.OAuthClientMgr;
import cn.welnetor.oauth2.service.OAuthCodeMgr;
import cn.welnetor.oauth2.util.OAuthServUtil;
import cn.welnetor.oauth2.util.OAuthUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.oltu.oauth2.as.issuer.MD5Generator;
import org.apache.oltu.oauth2.as.issuer.OAuthIssuerImpl;
import org.apache.oltu.oauth2.as.response.OAuthASResponse;
import org.apache.oltu.oauth2.as.response.OAuthASResponse.OAuthTokenResponseBuilder;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.error.OAuthError;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.jdom.Document;
import org.jdom.Element;

/**
 * The class has no fields and each request lives in doPost's locals, so one servlet instance can
 * serve concurrent requests without shared state.
 */
public final class AccessTokenServlet extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        String authzHeader = req.getHeader(OAuth.HeaderType.AUTHORIZATION);

        // 不输出凭据内容
        System.out.println("GET " + OAuth.HeaderType.AUTHORIZATION + "=" + (null == authzHeader ? "null" : "***"));

        // GET never issues a token: it only logs whether the header was present and sets 401,
        // without writing a body, so clients must use POST.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The header is read only for the masked log line; the checks below use the parsed token
        // request, not this value.
        String authzHeader = request.getHeader(OAuth.HeaderType.AUTHORIZATION);

        // 不输出凭据内容
        System.out.println("POST " + OAuth.HeaderType.AUTHORIZATION + "=" + (null == authzHeader ? "null" : "***"));

        // oauthResponse stays null until some path builds one; paths that do not return early all
        // end at the shared printData call after the catch blocks.
        OAuthResponse oauthResponse = null;
        String clientId = null;
        String macKey = null;
        String code = null;
        String userId = null;
        String scope = null;
        String refreshToken = null;
        // tokenType stays bearer unless the password branch switches it to mac; the same value is
        // stored with the token and returned as token_type.
        String tokenType = "bearer";

        try {
            // 构建OAuth请求
            OAuthTokenRequest tokenRequest = new OAuthTokenRequest(request);
            clientId = tokenRequest.getClientId();
            String redirectUri = tokenRequest.getRedirectURI();
            // If grantType were null, the first equals call below would throw NullPointerException
            // and end in the generic catch as a 401 with error_code 200.
            String grantType = tokenRequest.getGrantType();

            // 检查grant type
            if (grantType.equals(GrantType.REFRESH_TOKEN.toString())
                    || grantType.equals(GrantType.CLIENT_CREDENTIALS.toString())) {
                // refresh_token and client_credentials are refused here, before any client lookup,
                // so even a valid client gets unsupported_grant_type with error_code 110.
                oauthResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_BAD_REQUEST).setError(OAuthError.TokenResponse.UNSUPPORTED_GRANT_TYPE)
                        .setErrorDescription("Unauthorized grant type").setParam("error_code", "110")
                        .buildJSONMessage();

                // Each early rejection writes its own response and returns, which skips the final
                // printData so nothing is written twice.
                OAuthServUtil.printData(response, oauthResponse);
                return;
            }

            // 检查client
            Element clientRecord = OAuthClientMgr.getClient(clientId);
            // The client record loaded just above is reused for the signature secret, redirect and
            // secret checks below, so this lookup must come first.
            if (!OAuthClientMgr.isValidState(clientRecord)) {
                oauthResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_BAD_REQUEST).setError(OAuthError.TokenResponse.INVALID_CLIENT)
                        .setErrorDescription("Invalid client id").setParam("error_code", "101")
                        .buildJSONMessage();

                OAuthServUtil.printData(response, oauthResponse);
                return;
            }

            // 用password方式access时，检查签名
            if (grantType.equals(GrantType.PASSWORD.toString())) {
                // Removing signature from a new map leaves the map returned by getHeaders
                // untouched; the remaining headers are exactly what the client is expected to have
                // signed.
                Map<String, String> headers = new HashMap<String, String>(tokenRequest.getHeaders());
                String signature = headers.remove("signature");
                // The expected signature is computed from the HTTP method, the full request URL,
                // the remaining headers as a parameter list and the client's stored secret. A
                // missing, empty or unequal signature fails with 111. Password grants prove the
                // secret this way, so they skip the redirect and secret checks in the else branch.
                if (StringUtil.isEmpty(signature) || !signature.equals(OAuthUtil.sign(request.getMethod(),
                        request.getRequestURL().toString(), OAuthUtil.toParamList(headers),
                        clientRecord.getChildText(OAuth.OAUTH_CLIENT_SECRET), null))) {
                    oauthResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_BAD_REQUEST).setError(OAuthError.TokenResponse.UNAUTHORIZED_CLIENT)
                        .setErrorDescription("Invalid signature")
                        .setParam("error_code", "111")
                        .buildJSONMessage();
                    OAuthServUtil.printData(response, oauthResponse);
                    return;
                }
            } else {
                // 检查重定向地址
                if (!OAuthClientMgr.isValidRedirect(clientRecord, redirectUri)) {
                    oauthResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_BAD_REQUEST).setError(OAuthError.TokenResponse.INVALID_CLIENT)
                        .setErrorDescription("Invalid redirect uri")
                        .setParam("error_code", "112")
                        .buildJSONMessage();

                    OAuthServUtil.printData(response, oauthResponse);
                    return;
                }

                // 检查client secret
                if (!OAuthClientMgr.isValidSecret(clientRecord, tokenRequest.getClientSecret())) {
                    oauthResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_BAD_REQUEST).setError(OAuthError.TokenResponse.INVALID_CLIENT)
                        .setErrorDescription("Invalid client secret")
                        .setParam("error_code", "102")
                        .buildJSONMessage();
                    OAuthServUtil.printData(response, oauthResponse);
                    return;
                }
            }

            if (grantType.equals(GrantType.AUTHORIZATION_CODE.toString())) {
                // 判断auth_code是否有效
                code = tokenRequest.getCode();
                Element obj = null;
                // With an empty clientId or code no query runs, and obj stays null when it is
                // handed to OAuthCodeMgr.isValid.
                if (!StringUtil.isEmpty(clientId) && !StringUtil.isEmpty(code)) {
                    // The lookup binds both the code and the client id as parameters, so a code
                    // issued to a different client finds no record and ends in error 103.
                    String sql = "select * from oauth_auth_code where auth_code=? and client_id=?";
                    ArrayList<String> params = new ArrayList<String>();
                    params.add(code);
                    params.add(clientId);
                    obj = DaoUtil.getOneRecord(sql, params);
                }
                if (!OAuthCodeMgr.isValid(obj)) {
                    oauthResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_BAD_REQUEST).setError(OAuthError.TokenResponse.INVALID_CLIENT)
                        .setErrorDescription("Invalid authorization code")
                        .location(redirectUri)
                        .setParam("error_code", "103")
                        .buildJSONMessage();
                    OAuthServUtil.printData(response, oauthResponse);
                    return;
                }

                // 获取userId
                userId = obj.getChildText("user_id");

            } else if (grantType.equals(GrantType.PASSWORD.toString())) {
                // 需要mac验证
                tokenType = "mac";

                // 向账户系统验证用户名/密码是否匹配
                try {
                    String username = tokenRequest.getUsername();
                    String password = tokenRequest.getPassword();
                    String ip = request.getRemoteAddr();
                    String apiSource = "oauth";
                    // 从账户系统获取用户名对应的userId
                    Document requestDoc = HttpProcesser.createRequestPackage("pcmc", "sm_permission", "login");
                    XmlDocPkgUtil requestXmlUtil = new XmlDocPkgUtil(requestDoc);
                    Element requestEle = requestXmlUtil.getRequest();
                    Element requestDataEle = requestXmlUtil.getRequestData();
                    requestEle.setAttribute("api_source", apiSource);
                    requestEle.setAttribute("ip", ip);
                    requestDataEle.addContent(new Element("usercode").setText(username));
                    requestDataEle.addContent(new Element("userpwd").setText(password));
                    Document responseDoc = SwitchCenter.doPost(requestDoc);
                    XmlDocPkgUtil responseXmlUtil = new XmlDocPkgUtil(responseDoc);
                    Element errorEle = responseXmlUtil.getResponse().getChild("Error");
                    // An Error element with a Msg child becomes a WelneTorException. An Error
                    // element without Msg falls through to reading Data.
                    if (null != errorEle) {
                        Element msgEle = errorEle.getChild("Msg");
                        if (null != msgEle) {
                            String errorCode = msgEle.getAttributeValue("code");
                            String errorDesc = msgEle.getText();
                            // A Msg with no code attribute gets an empty error code, so the
                            // error_code parameter below is set from a non-null string.
                            if (null == errorCode) {
                                errorCode = "";
                            }
                            throw new WelneTorException(errorCode, errorDesc);
                        }
                    }
                    // JDOM's getChild returns null for an absent child, so a response without Data
                    // or Record throws NullPointerException here and ends in the generic catch
                    // with 200. A missing userid child just leaves userId null.
                    userId = responseXmlUtil.getResponse().getChild("Data").getChild("Record").getChildText("userid");
                } catch (WelneTorException bme) {
                    // The exception's message and error code are passed through as the JSON error
                    // description and error_code, instead of a fixed text like the other
                    // rejections.
                    String errorDesc = bme.getMessage();
                    oauthResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_BAD_REQUEST).setError(OAuthError.TokenResponse.INVALID_CLIENT)
                        .setErrorDescription(errorDesc)
                        .setParam("error_code", bme.getErrorCode())
                        .buildJSONMessage();
                    OAuthServUtil.printData(response, oauthResponse);
                    return;
                }

                // 生成MAC key
                macKey = DigestUtils.md5Hex(clientId + new BigInteger(128, new SecureRandom()));

            } else if (grantType.equals(GrantType.REFRESH_TOKEN.toString())) {
                // 判断refresh token 是否有效
                Element token = OAuthAccessTokenMgr.getToken(tokenRequest.getRefreshToken(), false);
                if (1 != OAuthAccessTokenMgr.isValidToken(token, false)
                        || !clientId.equals(token.getChildText("client_id"))) {
                    oauthResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_BAD_REQUEST).setError(OAuthError.TokenResponse.INVALID_CLIENT)
                        .setErrorDescription("Invalid refresh token")
                        .location(redirectUri)
                        .setParam("error_code", "106")
                        .buildJSONMessage();
                    OAuthServUtil.printData(response, oauthResponse);
                    return;
                }

                // 获取userId
                userId = token.getChildText("user_id");
            }

            // 生成access token
            String accessToken = new OAuthIssuerImpl(new MD5Generator()).accessToken();
            // 2592000 seconds is 30 days (30 × 86400). The same number is stored as the token's
            // validity and reported as expires_in.
            int validPeriod = 2592000;
            // macKey is null for every grant except password, so only password grants store a MAC
            // key with the token.
            OAuthAccessTokenMgr.addToken(accessToken, clientId, userId, null, validPeriod, tokenType, macKey,
                    true);

            // 创建OAuth token response
            OAuthTokenResponseBuilder oauthResponseBuilder = OAuthASResponse.tokenResponse(HttpServletResponse.SC_OK);
            oauthResponseBuilder.setAccessToken(accessToken).setTokenType(tokenType).setExpiresIn(String.valueOf(validPeriod));
            if (null != refreshToken) {
                oauthResponseBuilder.setRefreshToken(refreshToken);
            }
            // Password grants return mac_key as an extra field; other grants instead set the
            // redirect uri, already checked against the client's registration, as the response
            // location.
            if (grantType.equals(GrantType.PASSWORD.toString())) {
                oauthResponseBuilder.setParam("mac_key", macKey);
            } else {
                oauthResponseBuilder.location(redirectUri);
            }
            if (null != scope) {
                oauthResponseBuilder.setScope(scope);
            }

            oauthResponse = oauthResponseBuilder.buildJSONMessage();

        } catch (OAuthSystemException e) {
            e.printStackTrace();
            try {
                // Oltu system errors give a 401 with invalid_request and error_code 200. The
                // exception message is embedded in the description.
                oauthResponse = OAuthResponse.errorResponse(HttpServletResponse.SC_UNAUTHORIZED).setError(OAuthError.TokenResponse.INVALID_REQUEST)
                        .setErrorDescription("System error[" + e.getMessage() + "]").setParam("error_code", "200")
                        .buildJSONMessage();
            } catch (Exception e1) {
            }

        } catch (OAuthProblemException e) {
            e.printStackTrace();
            try {
                // Without a redirect uri registered for the client the problem is returned as a 404.
                // With one, a 302 points back to it. Both use error_code 100.
                String redirectUri = e.getRedirectUri();
                // tokenRequest was declared inside the try and is out of scope here, so the client
                // is found again from the raw client_id parameter. The problem's redirect uri is
                // followed only if that client has it registered.
                if (StringUtil.isEmpty(redirectUri) || !OAuthClientMgr.isValidRedirect(
                        OAuthClientMgr.getClient(request.getParameter(OAuth.OAUTH_CLIENT_ID)), redirectUri)) {
                    oauthResponse = OAuthResponse.errorResponse(HttpServletResponse.SC_NOT_FOUND).error(e).setParam("error_code", "100")
                            .buildJSONMessage();
                } else {
                    oauthResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_FOUND).error(e).location(redirectUri)
                            .setParam("error_code", "100").buildJSONMessage();
                }
            } catch (Exception e1) {
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Any other exception, such as a NullPointerException from an absent XML element,
                // gets the same 401 and 200 as a system error, but with invalid_client.
                oauthResponse = OAuthResponse.errorResponse(HttpServletResponse.SC_UNAUTHORIZED).setError(OAuthError.TokenResponse.INVALID_CLIENT)
                        .setErrorDescription("System error[" + e.getMessage() + "]").setParam("error_code", "200")
                        .buildJSONMessage();
            } catch (Exception e1) {
            }
        }

        // This is the only write for paths that did not return early. If building failed inside a
        // catch block, oauthResponse reaches this call still null.
        OAuthServUtil.printData(response, oauthResponse);

    }

}
