// Stand-in for a MongoDB server, for local runs and tests only: an in-memory mongo-java-server
// on 127.0.0.1:27017 that logs in the user admin by SCRAM-SHA-1 with the password given at start.
import static java.nio.charset.StandardCharsets.UTF_8;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import io.netty.channel.Channel;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MongoServerStub extends MemoryBackend {

    private static final int ITERATIONS = 10000;

    private final byte[] salt = new byte[16];
    private final byte[] saltedPassword;
    private final Map<Channel, String> conversations = new ConcurrentHashMap<>();

    // the password is hashed first as MongoDB does, then salted as SCRAM-SHA-1 does
    public MongoServerStub(String password) throws GeneralSecurityException {
        new SecureRandom().nextBytes(salt);
        byte[] digest = MessageDigest.getInstance("MD5").digest(("admin:mongo:" + password).getBytes(UTF_8));
        String hashed = String.format("%032x", new BigInteger(1, digest));
        saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(hashed.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
    }

    public static void main(String[] args) throws GeneralSecurityException {
        new MongoServer(new MongoServerStub(args[0])).bind("127.0.0.1", 27017);
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        if (command.equals("saslStart") || command.equals("saslContinue")) {
            try {
                return handleSasl(channel, command, new String(((BinData) query.get("payload")).getData(), UTF_8));
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
        // the admin database stores collections here, as on a real server
        if (database.equals("admin") && (command.equals("insert") || command.equals("find") || command.equals("create"))) {
            return resolveDatabase(database).handleCommand(channel, command, query, this::resolveDatabase, oplog);
        }
        return super.handleCommand(channel, database, command, query);
    }

    // Server side of SCRAM-SHA-1 (RFC 5802)
    private Document handleSasl(Channel channel, String command, String payload) throws GeneralSecurityException {
        if (command.equals("saslStart")) {
            String clientFirst = payload.substring(payload.indexOf("n="));
            byte[] nonce = new byte[18];
            new SecureRandom().nextBytes(nonce);
            String serverFirst = "r=" + clientFirst.substring(clientFirst.indexOf("r=") + 2) + base64(nonce)
                    + ",s=" + base64(salt) + ",i=" + ITERATIONS;
            conversations.put(channel, clientFirst + "," + serverFirst);
            return reply(false, serverFirst);
        }
        // The n= user name from saslStart is never checked, so every login is compared against the
        // password hashed for admin, unlike a real MongoDB server, which looks up the named user.
        String authMessage = conversations.remove(channel) + "," + payload.substring(0, payload.lastIndexOf(",p="));
        byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(saltedPassword, "Client Key"));
        byte[] clientKey = Base64.getDecoder().decode(payload.substring(payload.lastIndexOf(",p=") + 3));
        byte[] clientSignature = hmac(storedKey, authMessage);
        for (int i = 0; i < clientKey.length && i < clientSignature.length; i++) {
            clientKey[i] ^= clientSignature[i];
        }
        if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(clientKey), storedKey)) {
            throw new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
        }
        return reply(true, "v=" + base64(hmac(hmac(saltedPassword, "Server Key"), authMessage)));
    }

    private static Document reply(boolean done, String payload) {
        // The mechanism the client asked for is never read, so every conversation is answered as
        // SCRAM-SHA-1.
        return new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(payload.getBytes(UTF_8))).append("ok", 1);
    }

    private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(UTF_8));
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
