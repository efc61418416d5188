/*
 * Checks /profile over HTTP: a token from the password grant yields its user's public fields, and
 * bad or absent tokens are refused with an OAuth error name and the server's own code.
 */
package cn.welnetor.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.welnetor.oauth2.TestServer.Reply;
import cn.welnetor.oauth2.service.OAuthAccessTokenMgr;

import org.json.JSONObject;
import org.junit.Test;

public class ProfileTest {

    @Test
    public void tokenFromTheTokenEndpointGivesItsUser() throws Exception {
        String[] client = TestServer.newClient("http://app.test/cb");
        String token = TokenEndpointTest.passwordGrant(client[0], client[1], "demo", "demo123", null).json()
                .getString("access_token");
        // The token goes in the Authorization header here and as the access_token query parameter
        // below, so both ways are read.
        Reply reply = TestServer.send("GET", "/profile", null, "Authorization", "Bearer " + token);
        assertEquals(reply.body, 200, reply.status);
        JSONObject user = reply.json();
        assertEquals("10001", user.getString("userid"));
        assertEquals("demo", user.getString("usercode"));
        assertEquals("Demo User", user.getString("username"));
        assertFalse(user.has("userpwd"));
    }

    @Test
    public void invalidExpiredAndMissingTokens() throws Exception {
        Reply reply = TestServer.send("GET", "/profile?access_token=unknown", null);
        assertEquals(401, reply.status);
        assertEquals("invalid_token", reply.json().getString("error"));
        assertEquals("104", reply.json().getString("error_code"));

        // Stored directly through the manager with lifetime -1, so the token is expired from the
        // start.
        OAuthAccessTokenMgr.addAccessToken("expiredprofile", "c3", "10001", null, -1, "bearer", null);
        reply = TestServer.send("GET", "/profile", null, "Authorization", "Bearer expiredprofile");
        assertEquals(401, reply.status);
        assertEquals("expired_token", reply.json().getString("error"));
        assertEquals("105", reply.json().getString("error_code"));

        // With no token at all the reply is 404 with code 100, not 401.
        reply = TestServer.send("GET", "/profile", null);
        assertEquals(404, reply.status);
        assertEquals("100", reply.json().getString("error_code"));
    }
}
