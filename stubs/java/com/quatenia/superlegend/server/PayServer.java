// Stand-in for the game's pay server: a small HTTP server on 127.0.0.1, on a free port. sn=Create
// makes a new order number; sn=Update marks a known order paid once. Every request's fields are
// kept, in order, in requests.
package com.quatenia.superlegend.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayServer implements HttpHandler {
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** order number to whether it was updated */
    private final Map<String, Boolean> orders = new HashMap<String, Boolean>();
    private HttpServer server;

    /** Starts the server and gives its pay URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int len; (len = in.read(buffer)) != -1;) {
            body.write(buffer, 0, len);
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        requests.add(fields);
        byte[] answer = answer(fields).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private synchronized String answer(Map<String, String> fields) {
        try {
            if ("Create".equals(fields.get("sn"))) {
                if (isEmpty(fields.get("TPItemNO")) || isEmpty(fields.get("price"))) {
                    return new JSONObject().put("Code", "1").put("Message", "TPItemNO and price are required").toString();
                }
                String no = String.format("NO%08d", orders.size() + 1);
                orders.put(no, false);
                return new JSONObject().put("Code", "0").put("Message", "order created")
                        .put("FunctionByRef", new JSONObject().put("NO", no)).toString();
            }
        } catch (JSONException e) {
            return "ErrorJson";
        }
        if ("Update".equals(fields.get("sn"))) {
            Boolean updated = orders.get(fields.get("NO"));
            if (updated == null) {
                return "ErrorNO";
            }
            orders.put(fields.get("NO"), true);
            return updated ? "ErrorRepeat" : "SUCCESS";
        }
        return "ErrorSn";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
