/*
 * Exercises the token endpoint and the token manager: the password grant with its signed
 * Authorization header, its refusals, the refusal of other grant types, the manager's validity
 * rules, and the signature routine against a base string built by hand. passwordGrant is also used
 * by ProfileTest to obtain a real token.
 */
package cn.welnetor.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.welnetor.oauth2.TestServer.Reply;
import cn.welnetor.oauth2.service.OAuthAccessTokenMgr;
import cn.welnetor.oauth2.util.OAuthUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.Test;

public class TokenEndpointTest {

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** The password grant as a client sends it; a null signature is computed, "" is sent empty. */
    static Reply passwordGrant(String clientId, String secret, String username, String password, String signature)
            throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", clientId);
        params.put("client_secret", secret);
        // Username and password travel as "username:password" in Base64 under oauthus.
        params.put("oauthus", Base64.encodeBase64String((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // Built from the three parameters put so far, in insertion order; username and password
        // are added after, so they are signed but not sent as separate fields.
        StringBuilder header = new StringBuilder("Bearer ");
        for (Map.Entry<String, String> param : params.entrySet()) {
            header.append(param.getKey()).append("=\"").append(enc(param.getValue())).append("\", ");
        }
        params.put("username", username);
        params.put("password", password);
        if (null == signature) {
            // baseUrl is null until the server runs, and the signed url must be the one the
            // request goes to.
            TestServer.start();
            // A null token secret makes the key the encoded secret followed by '&'.
            signature = OAuthUtil.sign("POST", TestServer.baseUrl + "/token", OAuthUtil.toParamList(params), secret, null);
        }
        header.append("signature=\"").append(enc(signature)).append("\"");
        // The form body holds only grant_type; everything else is in the header.
        return TestServer.send("POST", "/token", "grant_type=password", "Authorization", header.toString());
    }

    @Test
    public void passwordGrantIssuesMacTokenForTheAccountUser() throws Exception {
        String[] client = TestServer.newClient("http://app.test/cb");
        String first = passwordGrant(client[0], client[1], "demo", "demo123", null).json().getString("access_token");
        // A second grant for the same client and user, so the first token can be checked as
        // replaced.
        Reply reply = passwordGrant(client[0], client[1], "demo", "demo123", null);
        assertEquals(200, reply.status);
        JSONObject json = reply.json();
        assertEquals("mac", json.getString("token_type"));
        assertEquals(2592000, json.getInt("expires_in"));
        assertEquals(32, json.getString("mac_key").length());
        assertEquals("10001", OAuthAccessTokenMgr.getAccessToken(json.getString("access_token")).getChildText("user_id"));
        // the client's earlier token for the user is replaced
        assertEquals("0", OAuthAccessTokenMgr.getAccessToken(first).getChildText("state"));
    }

    private static void assertError(int status, String code, Reply reply) {
        assertEquals(reply.body, status, reply.status);
        assertEquals(reply.body, code, reply.json().getString("error_code"));
    }

    @Test
    public void passwordGrantErrors() throws Exception {
        String[] client = TestServer.newClient("http://app.test/cb");
        // A wrong signature and an empty one both give 111.
        assertError(400, "111", passwordGrant(client[0], client[1], "demo", "demo123", "c2lnbmF0dXJl"));
        assertError(400, "111", passwordGrant(client[0], client[1], "demo", "demo123", ""));
        // The signature here is correct, so the refusal comes from the account check, whose code
        // and message pass through.
        Reply wrongPassword = passwordGrant(client[0], client[1], "demo", "wrong", null);
        assertError(400, "20001", wrongPassword);
        assertEquals("用户名或密码错误", wrongPassword.json().getString("error_description"));
        // An unknown client id and, after the update below, a disabled client both give 101.
        assertError(400, "101", passwordGrant("unknown", client[1], "demo", "demo123", null));
        TestServer.sql("update oauth_client set state='0' where client_id=?", client[0]);
        assertError(400, "101", passwordGrant(client[0], client[1], "demo", "demo123", null));
        // An empty password gives 404 with 100 rather than the account system's code.
        assertError(404, "100", passwordGrant(client[0], client[1], "demo", "", null));
    }

    @Test
    public void otherGrantsAreRefused() throws Exception {
        // Both grants carry a full form, so 110 follows from the grant type alone.
        String form = "&client_id=a&client_secret=b&refresh_token=r";
        assertError(400, "110", TestServer.send("POST", "/token", "grant_type=refresh_token" + form));
        assertError(400, "110", TestServer.send("POST", "/token", "grant_type=client_credentials" + form));
    }

    @Test
    public void tokenManagerRules() throws Exception {
        TestServer.start();
        // isValidAccess answers 1 for a live token, 2 for an expired one and 0 for a replaced
        // token or null.
        OAuthAccessTokenMgr.addAccessToken("live", "c1", "u1", null, 60, "bearer", null);
        assertEquals(1, OAuthAccessTokenMgr.isValidAccess(OAuthAccessTokenMgr.getAccessToken("live")));
        OAuthAccessTokenMgr.addAccessToken("expired", "c2", "u1", null, -1, "bearer", null);
        assertEquals(2, OAuthAccessTokenMgr.isValidAccess(OAuthAccessTokenMgr.getAccessToken("expired")));
        // A newer token for the same client and user retires the earlier one; the expired token
        // belongs to another client.
        OAuthAccessTokenMgr.addAccessToken("newer", "c1", "u1", null, 60, "bearer", null);
        assertEquals(0, OAuthAccessTokenMgr.isValidAccess(OAuthAccessTokenMgr.getAccessToken("live")));
        assertEquals(0, OAuthAccessTokenMgr.isValidAccess(null));
        assertNull(OAuthAccessTokenMgr.getAccessToken(""));

        OAuthAccessTokenMgr.addRefreshToken("refresh", "c1", "u1", null, 60, null);
        assertEquals(1, OAuthAccessTokenMgr.isValidRefresh(OAuthAccessTokenMgr.getRefreshToken("refresh")));
        // A refresh token checks valid once; the second check answers 0.
        assertEquals(0, OAuthAccessTokenMgr.isValidRefresh(OAuthAccessTokenMgr.getRefreshToken("refresh")));
    }

    @Test
    public void signatureFollowsRfc5849() throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // encode turns "~ +" into "~%20%2B": URLEncoder gives "%7E+%2B", then '+' becomes %20 and
        // %7E goes back to '~'.
        params.put("b", "~ +");
        params.put("a2", "1");
        params.put("a", "\u00e9");
        // pairs sorted by name ("a" before "a2"), each encoded, then the whole encoded again
        String base = "POST&http%3A%2F%2Fh%2Ft&a%3D%25C3%25A9%26a2%3D1%26b%3D~%2520%252B";
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is enc("s&k") + "&" + enc(null), that is "s%26k" followed by '&' and an empty
        // token secret.
        mac.init(new SecretKeySpec("s%26k&".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertEquals(Base64.encodeBase64String(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))),
                OAuthUtil.sign("post", "http://h/t", OAuthUtil.toParamList(params), "s&k", null));
    }
}
