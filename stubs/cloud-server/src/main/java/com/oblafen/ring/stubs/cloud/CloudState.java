// Stand-in: the data of the replacement for the app's cloud server (stubs/cloud-server): accounts, tokens,
// verification codes, devices and the uploaded records, held in memory and optionally saved to a small JSON file.
// Uploaded files (avatars, logs, ECG waveforms and images, app packages) live in a folder beside it.
package com.oblafen.ring.stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

final class CloudState {

    static final class User {
        String id;
        String type; // GUEST or REGISTERED
        String email;
        String passwordHash;
        String clientUserId;
        JsonObject profile = new JsonObject(); // nickname, heightCm, weightKg, sex, age, avatarUrl, clientUpdatedAt
        JsonObject appState;
        JsonObject healthSettings;
        int failedLogins;
        long lockedUntil;
        long createdAt;
    }

    /** One access/refresh token pair; indexed under both tokens. */
    static final class Grant {
        String userId;
        String clientUserId;
        String accessToken;
        long accessExpiresAt;
        String refreshToken;
        long refreshExpiresAt;
    }

    static final class Code {
        String code;
        long sentAt;
        long expiresAt;
        boolean used;
    }

    static final class Device {
        String id;
        String userId;
        String mac;
        String clientDeviceId;
        boolean bound;
        boolean autoConnectTarget;
        JsonObject info = new JsonObject();
        Map<String, JsonObject> connectionEvents = new LinkedHashMap<>();
        JsonObject bpCalibration;
        Map<String, JsonObject> bsCalibrations = new LinkedHashMap<>();
    }

    static final class Ecg {
        String serverRecordId;
        String userId;
        String serverDeviceId;
        JsonObject record;
        String waveformFile;
        String imageFile;
    }

    static final class Release {
        String versionName;
        long versionCode;
        boolean forceUpdate;
        String title;
        String releaseNotes;
        String file; // under the uploads folder
        long fileSizeBytes;
        String sha256;
        long publishedAt;
    }

    Map<String, User> users = new LinkedHashMap<>();
    Map<String, Grant> accessTokens = new LinkedHashMap<>();
    Map<String, Grant> refreshTokens = new LinkedHashMap<>();
    /** refresh token that was rotated away → its user, to answer REFRESH_TOKEN_USED. */
    Map<String, String> usedRefreshTokens = new LinkedHashMap<>();
    /** "email|scene" → the code sent last. */
    Map<String, Code> codes = new LinkedHashMap<>();
    Map<String, Device> devices = new LinkedHashMap<>();
    /** "userId|type" → clientRecordId → record as uploaded (plus serverDeviceId). */
    Map<String, Map<String, JsonObject>> records = new LinkedHashMap<>();
    /** "userId|clientBatchId" → the ack given, replayed for a repeated batch. */
    Map<String, JsonObject> batchAcks = new LinkedHashMap<>();
    /** "userId|clientRecordId" → ECG record. */
    Map<String, Ecg> ecg = new LinkedHashMap<>();
    /** register Idempotency-Key → the reply given. */
    Map<String, JsonObject> idempotentReplies = new LinkedHashMap<>();
    Release release;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static CloudState load(Path file) {
        if (file == null || !Files.exists(file)) return new CloudState();
        try {
            return GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), CloudState.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void save(Path file) {
        if (file == null) return;
        try {
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(this), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void deleteTree(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
