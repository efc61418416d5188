/*
 * Checks the client and version actions of the XML /service gateway end to end on a single client.
 * JUnit runs the methods in name order, t1 to t6, and they share state through static fields: t1
 * stores the new client's id and t2 the id of version 10, which later steps update, read and
 * delete, so a method run alone fails. Uploads are written under the server's temporary web root,
 * and the tests look there to see where the server moved, replaced or removed each file.
 */
package cn.welnetor.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.welnetor.oauth2.service.OAuthClientMgr;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** OAuthClientMgr's actions through the /service gateway, in order on one client. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientRegistryTest {

    private static String clientId;
    private static String version10;

    /** Posts a pcmc oauth_client package; answers its Response. */
    private static Element service(String action, String attributes, String data) throws Exception {
        // Attributes and data are pasted in as raw XML, so callers pass well-formed fragments; a
        // failed action still arrives with status 200, its outcome in the Hint or Error message.
        String body = "<Package><Request system=\"pcmc\" object=\"oauth_client\" action=\"" + action + "\" " + attributes
                + "><Data>" + data + "</Data></Request></Package>";
        TestServer.Reply reply = TestServer.send("POST", "/service", body, "Content-Type", "text/xml");
        assertEquals(200, reply.status);
        return new SAXBuilder().build(new StringReader(reply.body)).getRootElement().getChild("Response");
    }

    private static String code(Element response, String kind) {
        // Throws NullPointerException if the response lacks that kind, so an Error where a Hint
        // was expected fails the test here.
        return response.getChild(kind).getChild("Msg").getAttributeValue("code");
    }

    /** A file uploaded under the web root; answers its path there. */
    private static String upload(String name, String content) throws Exception {
        Path file = TestServer.webRoot.resolve("upload").resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        // Answers the path as the web sees it, the form that addVer and uptVer take in uploadfile.
        return "/upload/" + name;
    }

    private static Path downloaded(String name) {
        return TestServer.webRoot.resolve("download").resolve(name);
    }

    private static String addVersion(String code, String fileName, String uploadfile) throws Exception {
        Element response = service("addVer", "", "<client_id>" + clientId + "</client_id><version_code>" + code
                + "</version_code><version_name>v" + code + "</version_name><version_type>android</version_type>"
                + "<description>d</description><state>1</state><file_name>" + fileName + "</file_name><uploadfile>"
                + uploadfile + "</uploadfile>");
        // The url answered here is relative to the web root; getLatestVer later answers it
        // absolute with baseUrl.
        assertEquals("00403", code(response, "Hint"));
        assertEquals("/download/" + fileName, response.getChild("Data").getChild("Record").getChildText("url"));
        return response.getChild("Data").getChild("Record").getChildText("version_id");
    }

    @Test
    public void t1AddClient() throws Exception {
        Element response = service("addClient", "", "<redirect_uris>http://app.test/cb</redirect_uris><state>1</state>");
        assertEquals("0", response.getAttributeValue("result"));
        assertEquals("10001", code(response, "Hint"));
        Element record = response.getChild("Data").getChild("Record");
        // Kept in the static field for every later step.
        clientId = record.getChildText("client_id");
        assertTrue(clientId.matches("[0-9a-f]{32}"));
        assertTrue(record.getChildText("client_secret").matches("[0-9a-f]{128}"));
        Element stored = OAuthClientMgr.getClient(clientId);
        assertEquals(record.getChildText("client_secret"), stored.getChildText("client_secret"));
        assertTrue(OAuthClientMgr.isValidRedirect(stored, "http://app.test/cb"));
    }

    @Test
    public void t2AddVer() throws Exception {
        addVersion("9", "app9.apk", upload("a9.apk", "nine"));
        // Only version 10's id is kept; version 9 stays so it can become the latest again once t5
        // deletes 10.
        version10 = addVersion("10", "app10.apk", upload("a10.apk", "ten"));
        assertEquals("ten", new String(Files.readAllBytes(downloaded("app10.apk")), StandardCharsets.UTF_8));
        // Adding a version moves the upload: its content is now under /download and the upload
        // file is gone.
        assertFalse(Files.exists(TestServer.webRoot.resolve("upload/a10.apk")));
    }

    @Test
    public void t3GetLatestVer() throws Exception {
        Element record = service("getLatestVer", "client_id=\"" + clientId + "\"", "<vtype>android</vtype>")
                .getChild("Data").getChild("Record");
        // 10 is expected over 9 although "10" sorts before "9" as text.
        assertEquals("10", record.getChildText("version_code"));
        assertEquals(TestServer.baseUrl + "/download/app10.apk", record.getChildText("url"));
    }

    @Test
    public void t4UptVer() throws Exception {
        // Only version_name is sent; the url stays the same afterwards, so the update leaves the
        // file alone when none is given.
        Element response = service("uptVer", "", "<version_id>" + version10 + "</version_id><version_name>v10b</version_name>");
        assertEquals("00405", code(response, "Hint"));
        Element record = service("getLatestVer", "client_id=\"" + clientId + "\"", "").getChild("Data").getChild("Record");
        assertEquals("v10b", record.getChildText("version_name"));
        assertEquals(TestServer.baseUrl + "/download/app10.apk", record.getChildText("url"));

        // Given file_name and a new upload, the same download file is overwritten with the new
        // content.
        service("uptVer", "", "<version_id>" + version10 + "</version_id><file_name>app10.apk</file_name><uploadfile>"
                + upload("b10.apk", "ten b") + "</uploadfile>");
        assertEquals("ten b", new String(Files.readAllBytes(downloaded("app10.apk")), StandardCharsets.UTF_8));
    }

    @Test
    public void t5DelVer() throws Exception {
        assertEquals("00401", code(service("delVer", "", "<version_id>" + version10 + "</version_id>"), "Hint"));
        assertFalse(Files.exists(downloaded("app10.apk")));
        Element record = service("getLatestVer", "client_id=\"" + clientId + "\"", "").getChild("Data").getChild("Record");
        assertEquals("9", record.getChildText("version_code"));
        // Deleting an id that is already gone is an Error with code 00402.
        assertEquals("00402", code(service("delVer", "", "<version_id>" + version10 + "</version_id>"), "Error"));
    }

    @Test
    public void t6FilesOutsideTheirFoldersAreRefused() throws Exception {
        // "../x.apk" would land one folder above download, directly in the web root; it is refused
        // with 00404, nothing is written there and no version row is kept for the client.
        Element response = service("addVer", "", "<client_id>climber</client_id><version_code>1</version_code>"
                + "<state>1</state><file_name>../x.apk</file_name><uploadfile>" + upload("x.apk", "x") + "</uploadfile>");
        assertEquals("00404", code(response, "Error"));
        assertFalse(Files.exists(TestServer.webRoot.resolve("x.apk")));
        assertNull(service("getLatestVer", "client_id=\"climber\"", "").getChild("Data").getChild("Record"));
        // so is an upload outside the upload folder
        Files.write(TestServer.webRoot.resolve("outside.apk"), new byte[1]);
        String outside = "<file_name>y.apk</file_name><uploadfile>/outside.apk</uploadfile>";
        assertEquals("00404", code(service("addVer", "", "<client_id>climber</client_id>" + outside), "Error"));
        assertEquals("00406", code(service("uptVer", "", "<version_id>1</version_id>" + outside), "Error"));
        assertTrue(Files.exists(TestServer.webRoot.resolve("outside.apk")));
    }
}
