/*
 * Starts a local HTTP receiver that queues each request's method and body, then points the world
 * config's webhook URL at it. The test then reloads, issues a warning and checks the post that
 * arrives.
 */
package com.solvinix;

import com.sun.net.httpserver.HttpServer;
import host.Session;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Discord webhook: posts go to the URL set in the world's config, here a local receiver. */
class WebhookTest {

    @Test
    void aSanctionIsPostedToTheConfiguredWebhook() throws Exception {
        LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", ex -> {
            posts.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        hook.start();
        try {
            Session.run("join Ada op", "join Bob");
            Path cfg = Session.gameDir().resolve("world/ranks/config.json");
            // Replaces only the exact empty entry text; if the file were formatted otherwise,
            // nothing would change and the poll would time out.
            Files.writeString(cfg, Files.readString(cfg).replace("\"discordWebhookUrl\": \"\"",
                    "\"discordWebhookUrl\": \"http://127.0.0.1:" + hook.getAddress().getPort() + "/hook\""));
            Session.run("Ada: /rank admin reload", "Ada: /warn Bob spam");
            // Waits up to 10 s and gives null on timeout.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull(post);
            assertTrue(post.startsWith("POST ") && post.contains("\"username\":\"Moderation\""), post);
            assertTrue(post.contains("Bob par Ada — spam (civisme -15)"), post);
        } finally {
            // Stops the receiver even when an assertion fails, waiting at most 1 s.
            hook.stop(1);
        }
    }
}
