package net.torvonia.app.xstapp.main;

import net.torvonia.app.xstapp.AppTestBase;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import server.Relay;

/** The other side over HTTP: another account's chat client on the IM relay, and the web version's login page. */
final class ImHelper extends AppTestBase {

    /** A P2P text from one account to another; returns the message as the relay stored it. */
    static JSONObject send(String from, String to, String text) throws Exception {
        JSONObject msg = new JSONObject().put("sessionId", to).put("sessionType", "P2P").put("msgType", "text").put("content", text);
        JSONObject body = new JSONObject().put("op", "send").put("account", from)
                .put("token", Relay.md5(from.getBytes(StandardCharsets.UTF_8))).put("msg", msg);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + "/im/rpc").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        JSONObject answer = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        if (answer.getInt("code") != 200) throw new AssertionError(answer.toString());
        return answer.getJSONObject("data");
    }

    /** The QR text the web version's login page shows. */
    static String webLoginQr() throws Exception {
        String page = new Scanner(new URL("http://127.0.0.1:" + server().port() + "/web/login").openStream(), "UTF-8").useDelimiter("\\A").next();
        return page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>"));
    }
}
