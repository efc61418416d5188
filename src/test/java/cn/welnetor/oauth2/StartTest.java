package cn.welnetor.oauth2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void webXmlServesTheEndpointsWithTheirRefusals() throws Exception {
        assertEquals(401, TestServer.send("GET", "/token", null).status);
        assertEquals(401, TestServer.send("POST", "/authorize", "").status);
    }
}
