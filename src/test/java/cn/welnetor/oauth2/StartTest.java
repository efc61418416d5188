/*
 * Checks that web.xml maps the endpoints and that GET /token and POST /authorize are refused with
 * 401.
 */
package cn.welnetor.oauth2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void webXmlServesTheEndpointsWithTheirRefusals() throws Exception {
        TestServer.Reply get = TestServer.send("GET", "/token", null);
        assertEquals(401, get.status);
        assertEquals("", get.body);
        assertEquals(401, TestServer.send("POST", "/authorize", "").status);
    }
}
