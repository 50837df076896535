/*
 * Stand-in for the sign-in part of the app's API server (not the real service): serves an
 * RSA-2048 public key made at start (to a GET that no other route takes), refuses every account login, code login and token refresh
 * (it never issues a token), records the login reports it receives, and serves the user-bg
 * answer with a PNG it draws itself. Requests are told apart by method, body fields, query and
 * last path segment.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.imageio.ImageIO;

public final class LoginRoutes implements StubServer.Route {
    public static final String REFUSED_ACCOUNT = "Account sign-in is refused by the stand-in server";
    public static final String REFUSED_CODE = "Code sign-in is refused by the stand-in server";

    private final KeyPair keyPair;
    /** Bodies of the login reports received, oldest first. */
    public final List<String> loginReports = new CopyOnWriteArrayList<>();
    private volatile String lastEncryptedPassword;
    private volatile String emptyMobileUser;

    public LoginRoutes() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user-bg answer for this username has an empty mobile path (no custom background). */
    public void setEmptyMobileUser(String username) {
        emptyMobileUser = username;
    }

    /** Decrypts the last encrypted_password received with the server's private key. */
    public String decryptLastPassword() throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return new String(cipher.doFinal(Base64.getDecoder().decode(lastEncryptedPassword)), StandardCharsets.UTF_8);
    }

    /**
     * Answers the public key to a GET with no query and no X-App-Token; StubServer asks this
     * after every other route has declined the request.
     */
    public boolean servePublicKey(StubServer.Request request) throws IOException {
        if (!request.method.equals("GET") || !request.query.isEmpty() || request.header("X-App-Token") != null) return false;
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keyPair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        JsonObject data = new JsonObject();
        data.addProperty("publicKey", pem);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("data", data);
        json(request, answer);
        return true;
    }

    @Override
    public boolean handle(StubServer server, StubServer.Request request) throws IOException {
        if (request.method.equals("GET")) {
            switch (request.lastSegment) {
                case "user-bg": {
                    String username = request.query.getOrDefault("username", "");
                    String token = request.query.getOrDefault("token", "");
                    JsonObject answer = new JsonObject();
                    answer.addProperty("success", !username.isEmpty() && !token.isEmpty());
                    JsonObject data = new JsonObject();
                    data.addProperty("mobile", username.equals(emptyMobileUser) ? ""
                            : "/bg/mobile.png?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                                    + "&token=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
                    answer.add("data", data);
                    json(request, answer);
                    return true;
                }
                case "mobile.png":
                    if (request.query.getOrDefault("token", "").isEmpty()) return false;
                    StubServer.send(request.exchange, 200, "image/png", drawImage(request.query.getOrDefault("username", "")));
                    return true;
                default:
                    return false;
            }
        }
        if (!request.method.equals("POST")) return false;
        if (request.lastSegment.equals("login-report")) {
            loginReports.add(request.bodyText());
            json(request, result(true, "recorded"));
            return true;
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
        if (body.has("encrypted_password")) {
            lastEncryptedPassword = body.get("encrypted_password").getAsString();
            json(request, result(false, REFUSED_ACCOUNT));
            return true;
        }
        if (body.has("code") && body.has("device_info")) {
            json(request, result(false, REFUSED_CODE));
            return true;
        }
        if (body.has("token") && body.size() == 1) {
            json(request, result(false, "Token refresh is refused by the stand-in server"));
            return true;
        }
        return false;
    }

    private static JsonObject result(boolean success, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty("message", message);
        return answer;
    }

    private static void json(StubServer.Request request, JsonObject answer) throws IOException {
        StubServer.send(request.exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    /** A 64x64 noise PNG (several KB), the same for the same username. */
    private static byte[] drawImage(String username) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(username.hashCode());
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, random.nextInt(0x1000000));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
