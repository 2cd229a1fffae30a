/*
 * Checks how Api orders and ends its requests, through the server Host starts. Each test calls
 * start(), may set answer to replace LicenceServer's reply to the next request, fires Api calls
 * and waits in settle() before reading the request types and page messages. The tests show four
 * rules: a call made while one is open is dropped; an answer, a 500, a dropped connection or a cut
 * body each free the next call; the answer's own type picks its handler; and its token goes with
 * the next request.
 */
package com.meldalio.cyberkitchenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** The rules of Api that the app rests on, against the test's own answers. */
public class ApiRulesTest extends Host {

    /**
     * Answers 200 with the data envelope, with attributes pasted in raw:
     * "\"msg\":\"\",\"result\":0" gives attributes {"msg":"","result":0}.
     */
    static HttpHandler reply(String type, String token, String attributes) {
        return exchange -> {
            byte[] body = ("{\"data\":{\"type\":\"" + type + "\",\"token\":\"" + token + "\",\"attributes\":{"
                    + attributes + "}}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    @Test
    public void oneRequestAtATimeAndAnAnswerAFailureAnErrorStatusOrACutBodyFreesTheNext() throws Exception {
        start();
        Api.GetStatus();
        // Sent while GetStatus is still open, so it is dropped rather than queued, as the one-type
        // list below shows.
        Api.UnsetStatus();
        settle();
        assertEquals(List.of("get-status"), types());

        answer = exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        };
        Api.UnsetStatus();
        settle();
        Api.client.connectionPool().evictAll();
        // Closing without sending headers ends the exchange with no response, so the call fails.
        answer = HttpExchange::close;
        Api.ResetStatus("x");
        settle();
        assertTrue(messages.get(messages.size() - 1).equals("{action:\"loading\", val:false}"));
        answer = exchange -> {
            // Promises 100 bytes but sends one, so the body arrives cut short.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write('{');
            exchange.getResponseBody().flush();
            exchange.close();
        };
        Api.GetStatus();
        settle();
        Api.GetRecipes();
        settle();
        assertEquals(List.of("get-status", "unset-status", "reset-status", "get-status", "get-recipes"), types());
    }

    @Test
    public void theAnswersTypeChoosesTheHandlerAndItsTokenIsSentNext() throws Exception {
        start();
        String clientId = prefs().getString("client_id_key", "");
        answer = reply("get-recipes", "t1", "\"msg\":\"\",\"result\":0");
        Api.GetToken();
        settle();
        assertEquals(List.of("get-token"), types());
        assertTrue(requests.get(0).startsWith("get-token " + clientId + " "));
        assertTrue(messages.contains("{action:\"setrecipes\", val:\"\", val2:false}"));

        answer = reply("no-such-type", "t2", "\"msg\":\"\",\"result\":0");
        Api.GetStatus();
        settle();
        assertTrue(requests.get(1).startsWith("get-status t1 "));
        assertFalse(messages.contains("{action:\"deletelicence\", val:false}"));
    }

    @Test
    public void aMissingResultOrCountMatchesNoCheck() throws Exception {
        start();
        answer = reply("set-status", "t1", "\"msg\":\"\"");
        Api.SetStatus("AB12");
        settle();
        assertTrue(messages.contains("{action:\"updateDevicesWithCode\", val:false,val2:-1}"));
    }
}
