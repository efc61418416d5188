/*
 * Drives the authorization endpoints over HTTP against the embedded server. A session is opened by
 * posting the sample credentials to /login, /authorize is called with that session's cookie, and
 * codes are exchanged at /token. Each test registers its own client row first, so a client
 * disabled in one test does not affect another. Results are checked in the HTTP replies and also
 * directly through the code and token managers, which read the same in-memory database as the
 * server.
 */
package cn.welnetor.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.welnetor.oauth2.TestServer.Reply;
import cn.welnetor.oauth2.service.OAuthAccessTokenMgr;
import cn.welnetor.oauth2.service.OAuthCodeMgr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.junit.Test;

public class AuthorizeTest {

    private static final String CALLBACK = "http://app.test/cb";

    /** Logs the sample user in; answers the session cookie. */
    static String login() throws Exception {
        Reply reply = TestServer.send("POST", "/login", "usercode=demo&userpwd=demo123");
        assertEquals(200, reply.status);
        // LoginServlet answers a good login with 200 and no body, so only the cookie matters; the
        // attributes after the first ';' are dropped to keep the name=value pair to send back.
        return reply.header("Set-Cookie").split(";")[0];
    }

    private static Reply authorize(String cookie, String query) throws Exception {
        return TestServer.send("GET", "/authorize?" + query, null, "Cookie", cookie);
    }

    private static String code(String cookie, String clientId) throws Exception {
        String location = authorize(cookie, "response_type=code&client_id=" + clientId + "&redirect_uri=" + CALLBACK)
                .header("Location");
        // Anchored at both ends, so a Location with any parameter beside the code, or aimed
        // anywhere but CALLBACK, fails with the location as the message.
        Matcher m = Pattern.compile("^" + CALLBACK + "\\?code=(\\w+)$").matcher(location);
        assertTrue(location, m.matches());
        return m.group(1);
    }

    private static Reply exchange(String[] client, String code, String secret, String redirectUri) throws Exception {
        return TestServer.send("POST", "/token", "grant_type=authorization_code&code=" + code + "&client_id=" + client[0]
                + "&client_secret=" + secret + "&redirect_uri=" + redirectUri);
    }

    @Test
    public void codeFlowLoginAuthorizeToken() throws Exception {
        // CALLBACK is the second of two comma-joined uris, so the redirect check must accept any
        // listed entry, not just the first.
        String[] client = TestServer.newClient("http://other.test/cb," + CALLBACK);
        String code = code(login(), client[0]);
        Element read = OAuthCodeMgr.getAuthCode(code, client[0]);
        Reply token = exchange(client, code, client[1], CALLBACK);
        assertEquals(token.body, 200, token.status);
        assertEquals("bearer", token.json().getString("token_type"));
        // The sample account demo/demo123 belongs to user 10001, so the stored token must carry
        // that id.
        assertEquals(2592000, token.json().getInt("expires_in"));
        assertEquals("10001", OAuthAccessTokenMgr.getAccessToken(token.json().getString("access_token"))
                .getChildText("user_id"));
        // a code is good once only, also for a request that read it before it was used
        assertEquals("103", exchange(client, code, client[1], CALLBACK).json().getString("error_code"));
        assertFalse(OAuthCodeMgr.isValid(read));
    }

    @Test
    public void tokenResponseTypeRedirectsWithTheTokenInTheFragment() throws Exception {
        String[] client = TestServer.newClient(CALLBACK);
        Reply reply = authorize(login(), "response_type=token&client_id=" + client[0] + "&redirect_uri=" + CALLBACK);
        assertEquals(302, reply.status);
        Matcher m = Pattern.compile("^" + CALLBACK + "#access_token=(\\w+)&token_type=bearer&expires_in=2592000$")
                .matcher(reply.header("Location"));
        assertTrue(reply.header("Location"), m.matches());
        // 1 from isValidAccess marks a live token, so the implicit grant has stored the token it
        // put in the fragment.
        assertEquals(1, OAuthAccessTokenMgr.isValidAccess(OAuthAccessTokenMgr.getAccessToken(m.group(1))));
    }

    @Test
    public void errorPaths() throws Exception {
        String[] client = TestServer.newClient(CALLBACK);
        String cookie = login();
        // An unregistered redirect uri is answered directly with 400 and JSON, never by
        // redirecting to it.
        Reply reply = authorize(cookie, "response_type=code&client_id=" + client[0] + "&redirect_uri=http://evil.test/cb");
        assertEquals(400, reply.status);
        assertEquals("112", reply.json().getString("error_code"));

        reply = authorize(cookie, "response_type=code");
        assertEquals(404, reply.status);
        assertEquals("100", reply.json().getString("error_code"));
        // a malformed request is sent back only to a registered redirect uri
        assertEquals(404, authorize(cookie, "client_id=" + client[0] + "&redirect_uri=http://evil.test/cb").status);
        assertEquals(404, TestServer.send("POST", "/token", "client_id=" + client[0] + "&redirect_uri=http://evil.test/cb")
                .status);
        // With a registered redirect uri the malformed request is redirected there, its
        // description form-encoded, so the space shows as '+'.
        assertTrue(authorize(cookie, "client_id=" + client[0] + "&redirect_uri=" + CALLBACK).header("Location")
                .startsWith(CALLBACK + "?error_description=Missing+response_type"));

        // An empty cookie means no logged-in session: the reply is 200 with an empty body, neither
        // code nor redirect.
        reply = authorize("", "response_type=code&client_id=" + client[0] + "&redirect_uri=" + CALLBACK);
        assertEquals(200, reply.status);
        assertEquals("", reply.body);

        reply = TestServer.send("POST", "/login", "usercode=demo&userpwd=wrong");
        // LoginServlet passes the account system's own error code through with status 401.
        assertEquals(401, reply.status);
        assertEquals("20001", reply.json().getString("error_code"));

        String code = code(cookie, client[0]);
        // A good code is refused for a wrong secret (102) and for an unregistered redirect uri
        // (112).
        assertEquals("102", exchange(client, code, "wrong", CALLBACK).json().getString("error_code"));
        assertEquals("112", exchange(client, code, client[1], "http://evil.test/cb").json().getString("error_code"));

        // With the client disabled but its redirect uri registered, the refusal comes as a 302 to
        // the callback carrying error_code=101, not as a JSON body.
        TestServer.sql("update oauth_client set state='0' where client_id=?", client[0]);
        reply = authorize(cookie, "response_type=code&client_id=" + client[0] + "&redirect_uri=" + CALLBACK);
        assertEquals(302, reply.status);
        assertTrue(reply.header("Location"), reply.header("Location").startsWith(CALLBACK + "?")
                && reply.header("Location").contains("error_code=101"));
    }
}
