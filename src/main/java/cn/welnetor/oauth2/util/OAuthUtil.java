package cn.welnetor.oauth2.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * The HMAC-SHA1 request signature of OAuth 1.0 (RFC 5849, section 3.4) that signs the password grant.
 */
public final class OAuthUtil {

    /** The map as a list of name and value pairs. */
    public static List<String[]> toParamList(Map<String, String> params) {
        List<String[]> list = new ArrayList<String[]>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            list.add(new String[] { param.getKey(), param.getValue() });
        }
        return list;
    }

    /** Percent-encoding of RFC 5849, section 3.6: all but ALPHA, DIGIT, "-", ".", "_" and "~". */
    private static String encode(String value) throws UnsupportedEncodingException {
        if (null == value) {
            return "";
        }
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * Base64 of HMAC-SHA1 over METHOD&enc(url)&enc(the encoded name=value pairs, sorted by name then
     * value, joined with &), keyed with enc(clientSecret)&enc(tokenSecret).
     */
    public static String sign(String method, String url, List<String[]> params, String clientSecret, String tokenSecret)
            throws UnsupportedEncodingException, GeneralSecurityException {
        List<String> pairs = new ArrayList<String>();
        for (String[] param : params) {
            // 名与值以NUL相隔，排序即先按名、再按值
            pairs.add(encode(param[0]) + "\u0000" + encode(param[1]));
        }
        Collections.sort(pairs);
        StringBuilder normalized = new StringBuilder();
        for (String pair : pairs) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(pair.replace('\u0000', '='));
        }
        String base = method.toUpperCase() + "&" + encode(url) + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(clientSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8),
                "HmacSHA1"));
        return Base64.encodeBase64String(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    }

}
