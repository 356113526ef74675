/*
 * Stand-in for the recommendation server (not part of this app): HTTPS on a port of this machine,
 * POST /cacherefresh_v1, JSON in and out with the field names of CacheRefreshRequest and
 * CacheRefreshResponse. It recommends from a catalogue file of titles, read on every request:
 * a JSON array of {asin, title, type, size (MB), score}.
 * - FULL_REFRESH: for its activeUser, each title, best score first, on the first partition of the
 *   request's storageState that still has room for it (its availableSpace less what the answer
 *   already puts there, and no more than its allowedWriteSize where that is a number), answered
 *   with that partition's partitionType; a title that fits nowhere is left out. Titles in
 *   cacheOccupantList that still rank stay recommended.
 * - CLEANUP: only the cached titles (cacheOccupantList) that are in the catalogue, ranked, less the
 *   lowest ranked one.
 * A body it can't read gets 400; an Authorization header that names no account of the request
 * gets 401. Its key and certificate are stubs/server/server.p12 (password "changeit"), signed by
 * the CA whose certificate is the app's asset amz_infosec_G3_cert.crt and stubs/server/truststore.p12.
 *
 * Start: java -cp target/classes:<jackson-databind, -core, -annotations> \
 *            com.amazon.readynow.server.RecommendationServer <port> <catalogue.json>
 */
package com.amazon.readynow.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RecommendationServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpsServer mServer;
    private final File mCatalogue;
    private volatile JsonNode mLastRequest;
    private volatile String mLastAuthorization;

    public RecommendationServer(int port, File catalogue, File keyStore) throws Exception {
        mCatalogue = catalogue;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/cacherefresh_v1", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The last request body the server read, or null. */
    public JsonNode getLastRequest() {
        return mLastRequest;
    }

    /** The Authorization header of the last request, or null when it had none. */
    public String getLastAuthorization() {
        return mLastAuthorization;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonNode response = null;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            JsonNode request;
            try (InputStream in = exchange.getRequestBody()) {
                request = MAPPER.readTree(in);
            } catch (IOException e) {
                request = null;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            mLastAuthorization = authorization;
            if (request == null || !request.isObject() || !request.path("refreshType").isTextual()) {
                status = 400;
            } else if (authorization != null && !namesAccountOf(authorization, request)) {
                status = 401;
            } else {
                mLastRequest = request;
                status = 200;
                response = recommend(request);
            }
        }
        byte[] body = response == null ? new byte[0] : MAPPER.writeValueAsBytes(response);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** "&lt;type&gt; &lt;directed id&gt;", where the id is the request's active user or one of its customers. */
    private static boolean namesAccountOf(String authorization, JsonNode request) {
        String account = authorization.substring(authorization.indexOf(' ') + 1);
        if (account.equals(request.path("activeUser").asText(null))) {
            return true;
        }
        for (JsonNode customer : request.path("customerIds")) {
            if (account.equals(customer.asText())) {
                return true;
            }
        }
        return false;
    }

    private JsonNode recommend(JsonNode request) throws IOException {
        List<JsonNode> ranked = new ArrayList<>();
        for (JsonNode title : MAPPER.readTree(mCatalogue)) {
            ranked.add(title);
        }
        ranked.sort((a, b) -> Long.compare(b.path("score").asLong(), a.path("score").asLong()));

        Set<String> cached = new HashSet<>();
        for (JsonNode occupant : request.path("cacheOccupantList")) {
            cached.add(occupant.path("contentAsin").asText());
        }

        List<JsonNode> picked = new ArrayList<>();
        if ("CLEANUP".equals(request.path("refreshType").asText())) {
            for (JsonNode title : ranked) {
                if (cached.contains(title.path("asin").asText())) {
                    picked.add(title);
                }
            }
            if (!picked.isEmpty()) {
                picked.remove(picked.size() - 1);
            }
        } else {
            JsonNode partitions = request.path("storageState");
            long[] room = new long[partitions.size()];
            for (int i = 0; i < room.length; i++) {
                JsonNode partition = partitions.get(i);
                room[i] = partition.path("availableSpace").asLong();
                if (partition.path("allowedWriteSize").isNumber()) {
                    room[i] = Math.min(room[i], partition.path("allowedWriteSize").asLong());
                }
            }
            for (JsonNode title : ranked) {
                long size = title.path("size").asLong() * 1000000L;
                for (int i = 0; i < room.length; i++) {
                    if (size <= room[i]) {
                        room[i] -= size;
                        picked.add(((ObjectNode) title).put("partitionType", partitions.get(i).path("partitionType").asText()));
                        break;
                    }
                }
            }
        }

        ObjectNode response = MAPPER.createObjectNode();
        ArrayNode candidates = response.putArray("candidateList");
        for (JsonNode title : picked) {
            ObjectNode candidate = candidates.addObject();
            candidate.put("candidateASIN", title.path("asin").asText());
            candidate.put("candidateSourceName", "catalogue");
            candidate.put("candidateType", title.path("type").asText("VIDEO"));
            candidate.put("candidateUser", request.path("activeUser").asText());
            candidate.put("candidateCacheable", "true");
            candidate.put("candidateTitle", title.path("title").asText());
            candidate.put("candidateFilesize", title.path("size").asLong() + "MB");
            candidate.put("candidateScore", title.path("score").asLong());
            candidate.put("candidatePartitionType", title.path("partitionType").asText("FIXED"));
        }
        return response;
    }

    public static void main(String[] args) throws Exception {
        RecommendationServer server = new RecommendationServer(Integer.parseInt(args[0]), new File(args[1]),
                new File(args.length > 2 ? args[2] : "stubs/server/server.p12"));
        server.start();
        System.out.println("Recommendation server stand-in on https://localhost:" + server.getPort() + "/cacherefresh_v1");
    }
}
