// Stand-in for the PlayFab service: an in-process HTTP server on a free loopback port that speaks
// PlayFab's client API wire format for the calls the game makes. It keeps players with their
// identities, session tickets, user data, read-only data and inventory, and runs no title cloud
// script. A URL stream handler, set once per JVM, sends the SDK's https://<TitleId>.playfabapi.com
// (every https URL) to it.
package host;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.playfab.PlayFabErrors.PlayFabErrorCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayFabServer {
    private static class Player {
        final String id = newId();
        final Map<String, String> data = new HashMap<>();
        final Map<String, String> readOnlyData = new HashMap<>();
        final List<String> inventory = new ArrayList<>();
    }

    /** A call that PlayFab refuses, with its error code. */
    private static class Refusal extends Exception {
        final PlayFabErrorCode code;

        Refusal(PlayFabErrorCode code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final int LIVE_REVISION = 1;
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Player> players = new HashMap<>();
    /** Players by identity key. */
    private static final Map<String, Player> identities = new HashMap<>();
    private static final Map<String, Player> tickets = new HashMap<>();
    private static final Set<String> usedPurchaseTokens = new HashSet<>();
    private static boolean started;

    public static synchronized void start() throws IOException {
        if (started)
            return;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Client/", PlayFabServer::exchange);
        server.start();
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
            }
        });
        started = true;
    }

    /** Writes a player's read-only data, as the game's server would. */
    public static synchronized void setReadOnlyData(String playFabId, String key, String value) {
        Player player = players.get(playFabId);
        if (player == null)
            throw new IllegalArgumentException("no player " + playFabId);
        player.readOnlyData.put(key, value);
    }

    private static void exchange(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring("/Client/".length());
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), UTF_8)).getAsJsonObject();
        JsonObject reply = new JsonObject();
        try {
            reply.add("data", call(api, request, exchange.getRequestHeaders().getFirst("X-Authorization")));
            reply.addProperty("code", 200);
            reply.addProperty("status", "OK");
        } catch (Refusal refusal) {
            reply.addProperty("code", 400);
            reply.addProperty("status", "BadRequest");
            reply.addProperty("error", refusal.code.name());
            reply.addProperty("errorCode", refusal.code.id);
            reply.addProperty("errorMessage", refusal.getMessage());
        }
        byte[] body = reply.toString().getBytes(UTF_8);
        exchange.sendResponseHeaders(reply.get("code").getAsInt(), body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static synchronized JsonObject call(String api, JsonObject request, String ticket) throws Refusal {
        switch (api) {
            case "LoginWithCustomID":
                return login("custom", text(request, "CustomId"), request);
            // Here, and for Google below, the token or code string itself is the identity, whereas
            // PlayFab validates it with the provider and keys the player to that account. A fresh
            // token or code therefore finds the same player there but makes a new player here.
            case "LoginWithFacebook":
                return login("facebook", text(request, "AccessToken"), request);
            case "LoginWithGoogleAccount":
                return login("google", text(request, "ServerAuthCode"), request);
        }
        Player player = tickets.get(ticket);
        if (player == null)
            throw new Refusal(PlayFabErrorCode.NotAuthenticated, "no valid session ticket");
        JsonObject result = new JsonObject();
        switch (api) {
            case "LinkFacebookAccount":
                link(player, "facebook", text(request, "AccessToken"), request);
                break;
            case "LinkGoogleAccount":
                link(player, "google", text(request, "ServerAuthCode"), request);
                break;
            case "GetUserData":
                result.add("Data", records(player.data, request));
                break;
            case "GetUserReadOnlyData":
                result.add("Data", records(player.readOnlyData, request));
                break;
            case "UpdateUserData":
                // KeysToRemove is ignored here, unlike PlayFab, which deletes the listed keys.
                for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject("Data").entrySet())
                    player.data.put(entry.getKey(), entry.getValue().getAsString());
                break;
            case "ExecuteCloudScript":
                return cloudScript(request);
            case "ValidateGooglePlayPurchase":
                validatePurchase(player, request);
                break;
            case "UnlockContainerItem":
                if (!player.inventory.remove(text(request, "ContainerItemId")))
                    throw new Refusal(PlayFabErrorCode.ContainerNotOwned, "the container is not in the inventory");
                // No contents are granted here, unlike PlayFab, which moves the container's
                // contents into the inventory and lists them in GrantedItems.
                result.addProperty("UnlockedItemInstanceId", newId());
                break;
            default:
                throw new Refusal(PlayFabErrorCode.Unknown, "unknown API " + api);
        }
        return result;
    }

    /** The identity's key in identities, "kind:value"; a call without the identity is refused. */
    private static String identityKey(String kind, String identity) throws Refusal {
        if (identity == null)
            throw new Refusal(PlayFabErrorCode.InvalidParams, kind + " identity is missing");
        return kind + ":" + identity;
    }

    private static JsonObject login(String kind, String identity, JsonObject request) throws Refusal {
        String key = identityKey(kind, identity);
        Player player = identities.get(key);
        boolean newlyCreated = player == null;
        if (newlyCreated) {
            if (!flag(request, "CreateAccount"))
                throw new Refusal(PlayFabErrorCode.AccountNotFound, "no player has this " + kind + " identity");
            player = new Player();
            players.put(player.id, player);
            identities.put(key, player);
        }
        String ticket = player.id + "-" + newId();
        tickets.put(ticket, player);
        JsonObject settings = new JsonObject();
        settings.addProperty("NeedsAttribution", false);
        JsonObject result = new JsonObject();
        result.addProperty("PlayFabId", player.id);
        result.addProperty("SessionTicket", ticket);
        result.addProperty("NewlyCreated", newlyCreated);
        result.add("SettingsForUser", settings);
        return result;
    }

    private static void link(Player player, String kind, String identity, JsonObject request) throws Refusal {
        String key = identityKey(kind, identity);
        Player holder = identities.get(key);
        if (holder != null && holder != player && !flag(request, "ForceLink"))
            throw new Refusal(PlayFabErrorCode.LinkedAccountAlreadyClaimed, "another player holds this " + kind + " identity");
        identities.put(key, player);
    }

    private static JsonObject records(Map<String, String> values, JsonObject request) {
        JsonObject data = new JsonObject();
        // Keys must be given here, whereas PlayFab returns every key when Keys is omitted and adds
        // LastUpdated and Permission to each record.
        for (JsonElement key : request.getAsJsonArray("Keys")) {
            String value = values.get(key.getAsString());
            if (value != null) {
                JsonObject record = new JsonObject();
                record.addProperty("Value", value);
                data.add(key.getAsString(), record);
            }
        }
        return data;
    }

    /** Echoes the call in FunctionResult, and logs the function with the revision that ran. */
    private static JsonObject cloudScript(JsonObject request) throws Refusal {
        String name = text(request, "FunctionName");
        if (name == null)
            throw new Refusal(PlayFabErrorCode.InvalidParams, "FunctionName is missing");
        // Without SpecificRevision, the fixed LIVE_REVISION is reported here rather than the
        // title's published live revision, as PlayFab does.
        int revision = request.has("SpecificRevision") ? request.get("SpecificRevision").getAsInt() : LIVE_REVISION;
        JsonObject functionResult = new JsonObject();
        functionResult.addProperty("FunctionName", name);
        functionResult.add("FunctionParameter", request.get("FunctionParameter"));
        JsonObject log = new JsonObject();
        log.addProperty("Level", "Info");
        log.addProperty("Message", name + " ran at revision " + revision);
        JsonArray logs = new JsonArray();
        logs.add(log);
        JsonObject result = new JsonObject();
        result.addProperty("FunctionName", name);
        result.add("FunctionResult", functionResult);
        result.add("Logs", logs);
        result.addProperty("Revision", revision);
        return result;
    }

    /** Needs a signature and a receipt whose purchase token is new; grants the product. */
    private static void validatePurchase(Player player, JsonObject request) throws Refusal {
        String receiptJson = text(request, "ReceiptJson");
        JsonObject receipt = receiptJson == null ? new JsonObject() : JsonParser.parseString(receiptJson).getAsJsonObject();
        String productId = text(receipt, "productId");
        String purchaseToken = text(receipt, "purchaseToken");
        // Any signature string passes here, unlike PlayFab, which verifies it against the title's
        // Google Play public key.
        if (text(request, "Signature") == null || productId == null || purchaseToken == null)
            throw new Refusal(PlayFabErrorCode.InvalidReceipt, "the receipt or its signature is incomplete");
        if (!usedPurchaseTokens.add(purchaseToken))
            throw new Refusal(PlayFabErrorCode.ReceiptAlreadyUsed, "this purchase token was used before");
        // The product ID itself becomes the inventory entry, so UnlockContainerItem must name it,
        // whereas PlayFab grants an item instance with an ID of its own.
        player.inventory.add(productId);
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static boolean flag(JsonObject object, String name) {
        return Boolean.parseBoolean(text(object, name));
    }

    private static String newId() {
        return String.format("%016X", random.nextLong());
    }
}
