// Stand-in: the endpoints of the replacement for the app's cloud server (stubs/cloud-server), written from the
// app's Retrofit interfaces and DTOs (data/remote) and the code that reads their replies. Business errors come back
// as HTTP 200 with a code other than "0"; a missing, unknown or expired access token is HTTP 401.
// The ring MAC authorization check (devices/authorization/check) is a licence check: it always refuses.
package com.oblafen.ring.stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class CloudApi {

    record Request(String method, List<String> path, JsonObject body, String origin,
                   String authorization, String clientUserIdHeader, String idempotencyKey) {
        String seg(int i) {
            return path.size() > i ? path.get(i) : "";
        }
    }

    record Reply(int status, JsonObject body) {
        static Reply error(int status, String code, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            o.addProperty("message", message);
            return new Reply(status, o);
        }
    }

    /** A business error (HTTP 200) or an auth failure (HTTP 401); extra goes to the top level and into data. */
    private static final class Fail extends RuntimeException {
        final int status;
        final String code;
        final JsonObject extra;

        Fail(int status, String code, String message, JsonObject extra) {
            super(message);
            this.status = status;
            this.code = code;
            this.extra = extra;
        }
    }

    private static Fail fail(String code, String message) {
        return new Fail(200, code, message, null);
    }

    static final long CODE_TTL = 10 * 60_000L;
    static final long CODE_COOLDOWN = 60_000L;
    static final int MAX_FAILED_LOGINS = 5;
    static final long LOCK_MILLIS = 15 * 60_000L;
    static final int MAX_BATCH = 100;
    static final Set<String> SCENES = Set.of("REGISTER", "BIND_EMAIL", "CHANGE_EMAIL", "RESET_PASSWORD");
    static final Set<String> AVATAR_TYPES = Set.of("image/png", "image/webp", "image/jpeg");

    /** Batch types (path segment) → the record keys that must be present besides clientRecordId. */
    static final Map<String, List<String>> BATCH_TYPES = new LinkedHashMap<>();

    static {
        BATCH_TYPES.put("heart-rate", List.of("recordedAt", "bpm", "measureMode", "source"));
        BATCH_TYPES.put("hrv", List.of("recordedAt", "hrvValue", "measureMode", "source"));
        BATCH_TYPES.put("blood-oxygen", List.of("recordedAt", "spo2", "measureMode", "source"));
        BATCH_TYPES.put("blood-pressure", List.of("recordedAt", "systolic", "diastolic", "measureMode", "source"));
        BATCH_TYPES.put("blood-sugar", List.of("recordedAt", "bloodSugarMmol", "bloodSugarStatus", "measureMode", "source"));
        BATCH_TYPES.put("blood-lipid", List.of("recordedAt", "totalCholesterolMmol", "measureMode", "source"));
        BATCH_TYPES.put("uric-acid", List.of("recordedAt", "uricAcidUmol", "measureMode", "source"));
        BATCH_TYPES.put("pressure", List.of("recordedAt", "pressureValue", "measureMode", "source"));
        BATCH_TYPES.put("temperature", List.of("recordedAt", "temperature", "measureMode", "source"));
        BATCH_TYPES.put("activity", List.of("startTime", "endTime", "steps", "distanceMeters", "caloriesKcal", "source"));
        BATCH_TYPES.put("sleep", List.of("sleepDate", "startTime", "endTime", "totalMinutes", "source", "stages"));
        BATCH_TYPES.put("sport-session", List.of("sportType", "startTime", "durationSeconds", "dataSource", "status"));
        BATCH_TYPES.put("sport-realtime-sample", List.of("sessionClientRecordId", "sportType", "bucketStartTime", "bucketEndTime", "sampleCount"));
        BATCH_TYPES.put("daily-health-analysis", List.of("metricType", "analysisDate", "score", "status", "resultJson"));
        BATCH_TYPES.put("health-alert", List.of("ruleKey", "metricType", "notifyCount", "status"));
    }

    private final CloudState state;
    private final Path uploads;
    private final Path codesFile;
    private final SecureRandom random = new SecureRandom();
    private long accessTtl = 2 * 3600_000L;
    private long refreshTtl = 30 * 24 * 3600_000L;

    CloudApi(CloudState state, Path uploads, Path codesFile) {
        this.state = state;
        this.uploads = uploads;
        this.codesFile = codesFile;
    }

    CloudState state() {
        return state;
    }

    void setTokenLifetimes(long accessMillis, long refreshMillis) {
        accessTtl = accessMillis;
        refreshTtl = refreshMillis;
    }

    Reply handle(Request r) {
        try {
            JsonElement data = route(r);
            JsonObject o = new JsonObject();
            o.addProperty("code", "0");
            o.addProperty("message", "ok");
            if (data != null) o.add("data", data);
            return new Reply(200, o);
        } catch (Fail f) {
            Reply reply = Reply.error(f.status, f.code, f.getMessage());
            if (f.extra != null) {
                f.extra.entrySet().forEach(e -> reply.body().add(e.getKey(), e.getValue()));
                reply.body().add("data", f.extra);
            }
            return reply;
        }
    }

    private JsonElement route(Request r) {
        String p = String.join("/", r.path());
        switch (r.method() + " " + p) {
            case "POST app/version/check": return checkAppVersion(r);
            case "POST auth/guest/sessions": return guestSession(r);
            case "POST auth/email/codes": return sendCode(r);
            case "POST auth/email/bind": return bindEmail(r);
            case "POST auth/email/register": return register(r);
            case "POST auth/email/login": return login(r);
            case "POST auth/email/password/reset": return resetPassword(r);
            case "POST auth/token/refresh": return refresh(r);
            case "POST auth/logout": return logout(r);
            case "PATCH me/password": return changePassword(r);
            case "PATCH me/email": return changeEmail(r);
            case "PATCH me": return updateProfile(r);
            case "POST me/avatar": return uploadAvatar(r);
            case "PUT me/health-settings": return putUserObject(r, "healthSettings");
            case "PUT me/app-state": return putUserObject(r, "appState");
            case "POST me/logs": return uploadLogs(r);
            case "DELETE me": return deleteAccount(r);
            case "POST devices/authorization/check": return checkDeviceMac(r);
            case "POST devices/bindings": return bindDevice(r);
            case "POST sync/ecg/records": return uploadEcgRecord(r);
            default: break;
        }
        if (r.seg(0).equals("devices") && r.path().size() >= 2) {
            String rest = String.join("/", r.path().subList(2, r.path().size()));
            if (r.method().equals("PATCH") && rest.isEmpty()) return updateDevice(r);
            if (r.method().equals("PUT") && rest.equals("auto-connect-target")) return setAutoConnectTarget(r);
            if (r.method().equals("POST") && rest.equals("connection-events")) return connectionEvents(r);
            if (r.method().equals("PUT") && rest.equals("calibrations/blood-pressure")) return bpCalibration(r);
            if (r.method().equals("PUT") && rest.startsWith("calibrations/blood-sugar/") && r.path().size() == 5) {
                return bsCalibration(r);
            }
        }
        if (r.method().equals("POST") && r.seg(0).equals("sync") && r.path().size() == 3) {
            if (r.seg(2).equals("batches") && BATCH_TYPES.containsKey(r.seg(1))) return batch(r, r.seg(1));
        }
        if (r.method().equals("POST") && r.seg(0).equals("sync") && r.seg(1).equals("ecg") && r.path().size() == 4) {
            if (r.seg(3).equals("waveform-json")) return uploadEcgFile(r, true);
            if (r.seg(3).equals("chart-image")) return uploadEcgFile(r, false);
        }
        throw new Fail(404, "10004", "no such endpoint: " + r.method() + " " + p, null);
    }

    // ---------------------------------------------------------------- app

    void publishRelease(String versionName, long versionCode, boolean forceUpdate, String title, String notes, byte[] apk) {
        CloudState.Release rel = new CloudState.Release();
        rel.versionName = versionName;
        rel.versionCode = versionCode;
        rel.forceUpdate = forceUpdate;
        rel.title = title;
        rel.releaseNotes = notes;
        rel.file = "app/app-" + versionCode + ".apk";
        writeFile(rel.file, apk);
        rel.fileSizeBytes = apk.length;
        rel.sha256 = sha256(apk);
        rel.publishedAt = System.currentTimeMillis();
        synchronized (this) {
            state.release = rel;
        }
    }

    private JsonElement checkAppVersion(Request r) {
        if (!"android".equals(str(r.body(), "platform")) || num(r.body(), "versionCode") == null) {
            throw fail("10001", "platform android and versionCode are required");
        }
        CloudState.Release rel = state.release;
        JsonObject o = new JsonObject();
        boolean newer = rel != null && rel.versionCode > num(r.body(), "versionCode");
        o.addProperty("hasUpdate", newer);
        o.addProperty("forceUpdate", newer && rel.forceUpdate);
        if (newer) {
            o.addProperty("latestVersionName", rel.versionName);
            o.addProperty("latestVersionCode", rel.versionCode);
            o.addProperty("title", rel.title);
            o.addProperty("releaseNotes", rel.releaseNotes);
            o.addProperty("downloadUrl", r.origin() + "/uploads/" + rel.file);
            o.addProperty("fileSizeBytes", rel.fileSizeBytes);
            o.addProperty("sha256", rel.sha256);
            o.addProperty("publishedAt", rel.publishedAt);
        }
        return o;
    }

    // ---------------------------------------------------------------- auth

    private JsonElement guestSession(Request r) {
        String clientUserId = required(r.body(), "clientUserId");
        String expected = str(r.body(), "expectedServerUserId");
        CloudState.User user;
        boolean created = false;
        if (expected != null && !expected.isBlank()) {
            user = state.users.get(expected);
            if (user == null) throw fail("20002", "guest account not found");
            if (!user.type.equals("GUEST")) throw fail("21008", "account is no longer a guest");
        } else {
            user = state.users.values().stream()
                    .filter(u -> u.type.equals("GUEST") && clientUserId.equals(u.clientUserId))
                    .findFirst().orElse(null);
            if (user == null) {
                user = newUser("GUEST");
                created = true;
            }
        }
        user.clientUserId = clientUserId;
        if (r.body().has("profile") && r.body().get("profile").isJsonObject()) {
            copyProfile(r.body().getAsJsonObject("profile"), user.profile);
        }
        JsonObject o = sessionData(user, issue(user, clientUserId));
        o.addProperty("created", created);
        return o;
    }

    private JsonElement sendCode(Request r) {
        String email = email(r.body());
        String scene = required(r.body(), "scene");
        if (!SCENES.contains(scene)) throw fail("10001", "unknown scene " + scene);
        CloudState.User owner = userByEmail(email);
        if (scene.equals("RESET_PASSWORD") && owner == null) throw fail("21002", "email not registered");
        if (!scene.equals("RESET_PASSWORD") && owner != null) throw fail("21001", "email already bound");
        long now = System.currentTimeMillis();
        CloudState.Code last = state.codes.get(email + "|" + scene);
        if (last != null && now - last.sentAt < CODE_COOLDOWN) throw fail("21006", "code sent too recently");
        CloudState.Code c = new CloudState.Code();
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.sentAt = now;
        c.expiresAt = now + CODE_TTL;
        state.codes.put(email + "|" + scene, c);
        System.out.println("[cloud-server] verification code for " + email + " (" + scene + "): " + c.code);
        try {
            Files.writeString(codesFile, email + " " + c.code + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonObject o = new JsonObject();
        o.addProperty("cooldownSeconds", CODE_COOLDOWN / 1000);
        o.addProperty("expiresInSeconds", CODE_TTL / 1000);
        return o;
    }

    /** Consumes the code sent to email for one of the scenes, or fails with 21003/21004/21005. */
    private void verifyCode(String email, String code, String... scenes) {
        CloudState.Code found = null;
        for (String scene : scenes) {
            CloudState.Code c = state.codes.get(email + "|" + scene);
            if (c != null && c.code.equals(code) && (found == null || !c.used)) found = c;
        }
        if (found == null) throw fail("21003", "verification code invalid");
        if (found.used) throw fail("21005", "verification code already used");
        if (found.expiresAt < System.currentTimeMillis()) throw fail("21004", "verification code expired");
        found.used = true;
    }

    private JsonElement bindEmail(Request r) {
        CloudState.Grant grant = grant(r);
        CloudState.User user = state.users.get(grant.userId);
        String email = email(r.body());
        String code = required(r.body(), "code");
        String password = password(r.body(), "password");
        if (!user.type.equals("GUEST") || !user.id.equals(str(r.body(), "upgradeGuestServerUserId"))) {
            throw fail("21008", "guest upgrade conflict");
        }
        if (userByEmail(email) != null) throw fail("21001", "email already bound");
        verifyCode(email, code, "BIND_EMAIL", "REGISTER");
        user.type = "REGISTERED";
        user.email = email;
        user.passwordHash = hash(password);
        revoke(grant);
        String clientUserId = firstNonBlank(str(r.body(), "clientUserId"), grant.clientUserId);
        return sessionData(user, issue(user, clientUserId));
    }

    private JsonElement register(Request r) {
        if (r.idempotencyKey() != null && state.idempotentReplies.containsKey(r.idempotencyKey())) {
            return state.idempotentReplies.get(r.idempotencyKey());
        }
        String email = email(r.body());
        String code = required(r.body(), "code");
        String password = password(r.body(), "password");
        if (userByEmail(email) != null) throw fail("21001", "email already bound");
        verifyCode(email, code, "REGISTER", "BIND_EMAIL");
        CloudState.User user = newUser("REGISTERED");
        user.email = email;
        user.passwordHash = hash(password);
        user.clientUserId = firstNonBlank(str(r.body(), "clientUserId"), r.clientUserIdHeader());
        if (r.body().has("profile") && r.body().get("profile").isJsonObject()) {
            copyProfile(r.body().getAsJsonObject("profile"), user.profile);
        }
        JsonObject o = sessionData(user, issue(user, user.clientUserId));
        o.add("profile", profileDto(user));
        if (r.idempotencyKey() != null) state.idempotentReplies.put(r.idempotencyKey(), o);
        return o;
    }

    private JsonElement login(Request r) {
        String email = email(r.body());
        String password = required(r.body(), "password");
        CloudState.User user = userByEmail(email);
        if (user == null) throw fail("21002", "email not registered");
        long now = System.currentTimeMillis();
        if (user.lockedUntil > now) throw loginFailure("21009", "login locked", 0, user.lockedUntil);
        if (user.lockedUntil != 0) {
            user.lockedUntil = 0;
            user.failedLogins = 0;
        }
        if (!checkHash(password, user.passwordHash)) {
            user.failedLogins++;
            if (user.failedLogins >= MAX_FAILED_LOGINS) {
                user.lockedUntil = now + LOCK_MILLIS;
                throw loginFailure("21009", "login locked", 0, user.lockedUntil);
            }
            throw loginFailure("21007", "password invalid", MAX_FAILED_LOGINS - user.failedLogins, null);
        }
        user.failedLogins = 0;
        String clientUserId = firstNonBlank(str(r.body(), "clientUserId"), r.clientUserIdHeader());
        JsonObject o = sessionData(user, issue(user, clientUserId));
        o.add("profile", profileDto(user));
        return o;
    }

    private static Fail loginFailure(String code, String message, int remainingAttempts, Long lockedUntil) {
        JsonObject extra = new JsonObject();
        extra.addProperty("remainingAttempts", remainingAttempts);
        if (lockedUntil != null) extra.addProperty("lockedUntil", lockedUntil);
        return new Fail(200, code, message, extra);
    }

    private JsonElement resetPassword(Request r) {
        String email = email(r.body());
        String code = required(r.body(), "code");
        String password = password(r.body(), "newPassword");
        CloudState.User user = userByEmail(email);
        if (user == null) throw fail("21002", "email not registered");
        verifyCode(email, code, "RESET_PASSWORD");
        user.passwordHash = hash(password);
        user.failedLogins = 0;
        user.lockedUntil = 0;
        revokeAll(user.id);
        return null;
    }

    private JsonElement refresh(Request r) {
        String token = required(r.body(), "refreshToken");
        CloudState.Grant g = state.refreshTokens.get(token);
        if (g == null) {
            if (state.usedRefreshTokens.containsKey(token)) throw fail("20005", "refresh token already used");
            throw fail("20003", "refresh token invalid");
        }
        if (g.refreshExpiresAt < System.currentTimeMillis()) {
            revoke(g);
            throw fail("20004", "refresh token expired");
        }
        String clientUserId = str(r.body(), "clientUserId");
        if (g.clientUserId != null && clientUserId != null && !g.clientUserId.equals(clientUserId)) {
            throw fail("20003", "refresh token belongs to another install");
        }
        revoke(g);
        state.usedRefreshTokens.put(token, g.userId);
        CloudState.Grant next = issue(state.users.get(g.userId), g.clientUserId);
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", next.accessToken);
        o.addProperty("accessTokenExpiresAt", next.accessExpiresAt);
        o.addProperty("refreshToken", next.refreshToken);
        o.addProperty("refreshTokenExpiresAt", next.refreshExpiresAt);
        o.addProperty("gm", isReviewAccount(state.users.get(g.userId)));
        return o;
    }

    private JsonElement logout(Request r) {
        revoke(grant(r));
        return null;
    }

    private JsonElement changePassword(Request r) {
        CloudState.User user = registeredUser(r);
        String current = required(r.body(), "currentPassword");
        String next = password(r.body(), "newPassword");
        if (!checkHash(current, user.passwordHash)) throw fail("21007", "current password invalid");
        user.passwordHash = hash(next);
        return null;
    }

    private JsonElement changeEmail(Request r) {
        CloudState.Grant grant = grant(r);
        CloudState.User user = registeredUser(r);
        String email = email(r.body());
        String code = required(r.body(), "code");
        if (!checkHash(required(r.body(), "currentPassword"), user.passwordHash)) {
            throw fail("21007", "current password invalid");
        }
        if (email.equals(user.email)) throw fail("10001", "that is already the account's email");
        if (userByEmail(email) != null) throw fail("21001", "email already bound");
        verifyCode(email, code, "CHANGE_EMAIL");
        user.email = email;
        revoke(grant);
        return sessionData(user, issue(user, grant.clientUserId));
    }

    // ---------------------------------------------------------------- profile

    private JsonElement updateProfile(Request r) {
        CloudState.User user = user(r);
        long updatedAt = requiredNum(r.body(), "clientUpdatedAt");
        Long stored = num(user.profile, "clientUpdatedAt");
        if (stored != null && stored > updatedAt) return null; // an older edit than the one held
        for (String key : List.of("nickname", "avatarUrl", "heightCm", "weightKg", "sex", "age")) {
            if (r.body().has(key) && !r.body().get(key).isJsonNull()) user.profile.add(key, r.body().get(key));
        }
        user.profile.addProperty("clientUpdatedAt", updatedAt);
        return null;
    }

    private JsonElement putUserObject(Request r, String field) {
        CloudState.User user = user(r);
        long updatedAt = requiredNum(r.body(), "clientUpdatedAt");
        JsonObject held = field.equals("appState") ? user.appState : user.healthSettings;
        if (held != null && num(held, "clientUpdatedAt") > updatedAt) return null;
        if (field.equals("appState")) {
            for (String k : List.of("onboardingCompleted", "userInfoSetupCompleted", "deviceBindingCompleted")) required(r.body(), k);
            user.appState = r.body();
        } else {
            for (String k : List.of("stepGoal", "sleepGoalMinutes", "measureIntervalMinutes", "wristLeft")) required(r.body(), k);
            String deviceId = str(r.body(), "serverDeviceId");
            if (deviceId != null) device(user, deviceId);
            user.healthSettings = r.body();
        }
        return null;
    }

    private JsonElement uploadAvatar(Request r) {
        CloudState.User user = user(r);
        String mime = required(r.body(), "mimeType");
        if (!AVATAR_TYPES.contains(mime)) throw fail("10001", "unsupported avatar type " + mime);
        byte[] bytes = base64(r.body());
        String file = user.id + "/avatar/" + UUID.randomUUID() + "." + mime.substring("image/".length()).replace("jpeg", "jpg");
        writeFile(file, bytes);
        String url = r.origin() + "/uploads/" + file;
        user.profile.addProperty("avatarUrl", url);
        JsonObject o = new JsonObject();
        o.addProperty("avatarUrl", url);
        return o;
    }

    private JsonElement uploadLogs(Request r) {
        CloudState.User user = user(r);
        if (!"application/zip".equals(str(r.body(), "mimeType"))) throw fail("10001", "logs must be a zip");
        byte[] bytes = base64(r.body());
        if (bytes.length < 4 || bytes[0] != 'P' || bytes[1] != 'K') throw fail("10001", "content is not a zip");
        String logId = "log_" + UUID.randomUUID();
        String path = user.id + "/logs/" + logId + ".zip";
        writeFile(path, bytes);
        JsonObject o = new JsonObject();
        o.addProperty("logId", logId);
        o.addProperty("storagePath", path);
        return o;
    }

    private JsonElement deleteAccount(Request r) {
        CloudState.User user = user(r);
        revokeAll(user.id);
        state.users.remove(user.id);
        state.devices.values().removeIf(d -> d.userId.equals(user.id));
        state.records.keySet().removeIf(k -> k.startsWith(user.id + "|"));
        state.batchAcks.keySet().removeIf(k -> k.startsWith(user.id + "|"));
        state.ecg.values().removeIf(e -> e.userId.equals(user.id));
        state.usedRefreshTokens.values().removeIf(user.id::equals);
        if (user.email != null) state.codes.keySet().removeIf(k -> k.startsWith(user.email + "|"));
        CloudState.deleteTree(uploads.resolve(user.id));
        return null;
    }

    // ---------------------------------------------------------------- devices

    private JsonElement checkDeviceMac(Request r) {
        user(r);
        // A licence check of the ring: this stand-in holds no authorisation list, so no MAC passes.
        throw fail("30005", "device MAC not authorised");
    }

    private JsonElement bindDevice(Request r) {
        CloudState.User user = user(r);
        String mac = mac(required(r.body(), "macAddress"));
        String clientDeviceId = required(r.body(), "clientDeviceId");
        requiredNum(r.body(), "clientUpdatedAt");
        CloudState.Device device = null;
        for (CloudState.Device d : state.devices.values()) {
            if (d.mac.equals(mac) && !d.userId.equals(user.id)) d.bound = false; // the ring moved to this account
            if (d.mac.equals(mac) && d.userId.equals(user.id)) device = d;
        }
        if (device == null) {
            device = new CloudState.Device();
            device.id = "dev_" + UUID.randomUUID();
            device.userId = user.id;
            device.mac = mac;
            state.devices.put(device.id, device);
        }
        device.clientDeviceId = clientDeviceId;
        device.bound = true;
        for (CloudState.Device d : state.devices.values()) {
            if (d.userId.equals(user.id)) d.autoConnectTarget = d == device;
        }
        copyKeys(r.body(), device.info, "name", "model", "firmwareVersion", "hardwareVersion", "sdkDeviceId", "clientUpdatedAt");
        JsonObject o = new JsonObject();
        o.addProperty("serverDeviceId", device.id);
        JsonObject brand = new JsonObject(); // no brand catalogue: brands come from the authorisation that no ring gets
        brand.addProperty("code", "unknown");
        brand.addProperty("name", "unknown");
        o.add("brand", brand);
        o.addProperty("isBound", true);
        o.addProperty("isAutoConnectTarget", device.autoConnectTarget);
        return o;
    }

    private JsonElement updateDevice(Request r) {
        CloudState.Device device = device(user(r), r.seg(1));
        long updatedAt = requiredNum(r.body(), "clientUpdatedAt");
        Long held = num(device.info, "clientUpdatedAt");
        if (held != null && held > updatedAt) return null;
        copyKeys(r.body(), device.info, "name", "model", "firmwareVersion", "hardwareVersion", "batteryPercent",
                "sdkDeviceId", "lastConnectedAt", "lastDisconnectedAt", "lastDisconnectReason", "clientUpdatedAt", "capabilities");
        return null;
    }

    private JsonElement setAutoConnectTarget(Request r) {
        CloudState.User user = user(r);
        CloudState.Device device = device(user, r.seg(1));
        requiredNum(r.body(), "clientUpdatedAt");
        for (CloudState.Device d : state.devices.values()) {
            if (d.userId.equals(user.id)) d.autoConnectTarget = d == device;
        }
        return null;
    }

    private JsonElement connectionEvents(Request r) {
        CloudState.Device device = device(user(r), r.seg(1));
        JsonArray events = array(r.body(), "events");
        for (JsonElement e : events) {
            JsonObject event = e.getAsJsonObject();
            required(event, "connectedAt");
            device.connectionEvents.put(required(event, "clientEventId"), event);
        }
        return null;
    }

    private JsonElement bpCalibration(Request r) {
        CloudState.Device device = device(user(r), r.seg(1));
        long sbp = requiredNum(r.body(), "sbp");
        long dbp = requiredNum(r.body(), "dbp");
        requiredNum(r.body(), "clientUpdatedAt");
        if (dbp <= 0 || sbp <= dbp) throw fail("10001", "sbp must be above dbp, both positive");
        device.bpCalibration = r.body();
        return null;
    }

    private JsonElement bsCalibration(Request r) {
        CloudState.Device device = device(user(r), r.seg(1));
        String calType = r.seg(4);
        requiredNum(r.body(), "clientUpdatedAt");
        try {
            Long.parseLong(calType);
            if (Double.parseDouble(required(r.body(), "bloodSugarMmol")) <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            throw fail("10001", "calType must be a number and bloodSugarMmol a positive number");
        }
        device.bsCalibrations.put(calType, r.body());
        return null;
    }

    // ---------------------------------------------------------------- sync

    private JsonElement batch(Request r, String type) {
        CloudState.User user = user(r);
        String batchId = required(r.body(), "clientBatchId");
        String deviceId = required(r.body(), "serverDeviceId");
        device(user, deviceId);
        JsonObject replay = state.batchAcks.get(user.id + "|" + batchId);
        if (replay != null) return replay;
        JsonArray records = array(r.body(), "records");
        if (records.size() > MAX_BATCH) throw fail("40002", "at most " + MAX_BATCH + " records a batch");
        Map<String, JsonObject> held = state.records.computeIfAbsent(user.id + "|" + type, k -> new LinkedHashMap<>());
        JsonArray acked = new JsonArray();
        JsonArray errors = new JsonArray();
        int accepted = 0;
        int duplicated = 0;
        for (JsonElement e : records) {
            JsonObject rec = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String id = str(rec, "clientRecordId");
            String error = id == null || id.isBlank() ? "clientRecordId missing" : null;
            for (String key : BATCH_TYPES.get(type)) {
                if (error == null && (!rec.has(key) || rec.get(key).isJsonNull())) error = key + " missing";
            }
            if (error != null) {
                errors.add(batchError(id == null ? "" : id, "40003", error, false));
                continue;
            }
            if (type.equals("sport-realtime-sample")
                    && !state.records.getOrDefault(user.id + "|sport-session", Map.of()).containsKey(str(rec, "sessionClientRecordId"))) {
                errors.add(batchError(id, "40005", "parent sport session not uploaded yet", true));
                continue;
            }
            JsonObject stored = rec.deepCopy();
            stored.addProperty("serverDeviceId", deviceId);
            if (stored.equals(held.get(id))) {
                duplicated++;
            } else {
                held.put(id, stored); // a repeated id is updated in place
                accepted++;
            }
            acked.add(id);
        }
        JsonObject ack = new JsonObject();
        ack.addProperty("batchId", batchId);
        ack.addProperty("status", errors.isEmpty() ? "ACKED" : "PARTIAL_FAILED");
        ack.addProperty("totalCount", records.size());
        ack.addProperty("acceptedCount", accepted);
        ack.addProperty("duplicatedCount", duplicated);
        ack.addProperty("failedCount", errors.size());
        ack.add("ackedClientRecordIds", acked);
        ack.add("errors", errors);
        state.batchAcks.put(user.id + "|" + batchId, ack);
        return ack;
    }

    private static JsonObject batchError(String id, String code, String message, boolean retryable) {
        JsonObject o = new JsonObject();
        o.addProperty("clientRecordId", id);
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("retryable", retryable);
        return o;
    }

    private JsonElement uploadEcgRecord(Request r) {
        CloudState.User user = user(r);
        String deviceId = required(r.body(), "serverDeviceId");
        device(user, deviceId);
        if (!r.body().has("record") || !r.body().get("record").isJsonObject()) throw fail("10001", "record missing");
        JsonObject rec = r.body().getAsJsonObject("record");
        String clientRecordId = required(rec, "clientRecordId");
        for (String k : List.of("startedAt", "durationSeconds", "filteredSampleCount", "displaySampleCount", "source", "measureMode")) {
            required(rec, k);
        }
        CloudState.Ecg ecg = state.ecg.values().stream()
                .filter(e -> e.userId.equals(user.id) && clientRecordId.equals(str(e.record, "clientRecordId")))
                .findFirst().orElse(null);
        if (ecg == null) {
            ecg = new CloudState.Ecg();
            ecg.serverRecordId = "ecg_" + UUID.randomUUID();
            ecg.userId = user.id;
            state.ecg.put(ecg.serverRecordId, ecg);
        }
        ecg.serverDeviceId = deviceId;
        ecg.record = rec;
        JsonObject o = new JsonObject();
        o.addProperty("serverRecordId", ecg.serverRecordId);
        o.addProperty("aiStatus", "NONE"); // this server runs no AI report
        return o;
    }

    private JsonElement uploadEcgFile(Request r, boolean waveform) {
        CloudState.User user = user(r);
        CloudState.Ecg ecg = state.ecg.get(r.seg(2));
        if (ecg == null || !ecg.userId.equals(user.id)) throw fail("40005", "ECG record not found");
        required(r.body(), "fileName");
        requiredNum(r.body(), "clientUpdatedAt");
        String base = user.id + "/ecg/" + ecg.serverRecordId;
        if (waveform) {
            String json = required(r.body(), "contentJson");
            try {
                JsonParser.parseString(json);
            } catch (RuntimeException e) {
                throw fail("10001", "contentJson is not JSON");
            }
            ecg.waveformFile = base + ".json";
            writeFile(ecg.waveformFile, json.getBytes(StandardCharsets.UTF_8));
        } else {
            ecg.imageFile = base + ".png";
            writeFile(ecg.imageFile, base64(r.body()));
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts, tokens

    private CloudState.User newUser(String type) {
        CloudState.User u = new CloudState.User();
        u.id = "u_" + UUID.randomUUID();
        u.type = type;
        u.createdAt = System.currentTimeMillis();
        state.users.put(u.id, u);
        return u;
    }

    private CloudState.User userByEmail(String email) {
        return state.users.values().stream().filter(u -> email.equals(u.email)).findFirst().orElse(null);
    }

    private CloudState.Grant issue(CloudState.User user, String clientUserId) {
        long now = System.currentTimeMillis();
        CloudState.Grant g = new CloudState.Grant();
        g.userId = user.id;
        g.clientUserId = clientUserId;
        g.accessToken = "at_" + token();
        g.accessExpiresAt = now + accessTtl;
        g.refreshToken = "rt_" + token();
        g.refreshExpiresAt = now + refreshTtl;
        state.accessTokens.put(g.accessToken, g);
        state.refreshTokens.put(g.refreshToken, g);
        return g;
    }

    private void revoke(CloudState.Grant g) {
        state.accessTokens.remove(g.accessToken);
        state.refreshTokens.remove(g.refreshToken);
    }

    private void revokeAll(String userId) {
        state.accessTokens.values().removeIf(g -> g.userId.equals(userId));
        state.refreshTokens.values().removeIf(g -> g.userId.equals(userId));
    }

    /** The grant of the request's Bearer token; HTTP 401 when it is missing, unknown or expired. */
    private CloudState.Grant grant(Request r) {
        String header = r.authorization();
        if (header == null || !header.startsWith("Bearer ")) throw new Fail(401, "10002", "access token required", null);
        CloudState.Grant g = state.accessTokens.get(header.substring("Bearer ".length()).trim());
        if (g == null || !state.users.containsKey(g.userId)) throw new Fail(401, "20003", "access token invalid", null);
        if (g.accessExpiresAt < System.currentTimeMillis()) throw new Fail(401, "20004", "access token expired", null);
        return g;
    }

    private CloudState.User user(Request r) {
        return state.users.get(grant(r).userId);
    }

    private CloudState.User registeredUser(Request r) {
        CloudState.User user = user(r);
        if (!user.type.equals("REGISTERED")) throw fail("10003", "a registered account is required");
        return user;
    }

    private CloudState.Device device(CloudState.User user, String id) {
        CloudState.Device d = state.devices.get(id);
        if (d == null || !d.userId.equals(user.id)) throw fail("30001", "device not found");
        if (!d.bound) throw fail("30002", "device not bound to this account");
        return d;
    }

    private JsonObject sessionData(CloudState.User user, CloudState.Grant g) {
        JsonObject o = new JsonObject();
        o.addProperty("serverUserId", user.id);
        o.addProperty("accountType", user.type);
        if (user.email != null) o.addProperty("email", user.email);
        o.addProperty("accessToken", g.accessToken);
        o.addProperty("accessTokenExpiresAt", g.accessExpiresAt);
        o.addProperty("refreshToken", g.refreshToken);
        o.addProperty("refreshTokenExpiresAt", g.refreshExpiresAt);
        o.addProperty("gm", isReviewAccount(user));
        return o;
    }

    /** The app store's review account (the app's ReviewAccountPolicy.EMAIL): its sessions ask for demo data. */
    private static boolean isReviewAccount(CloudState.User user) {
        return user != null && "review@reviewer.example".equals(user.email);
    }

    private static JsonObject profileDto(CloudState.User user) {
        JsonObject o = new JsonObject();
        copyKeys(user.profile, o, "nickname", "heightCm", "weightKg", "sex", "age", "clientUpdatedAt");
        return o;
    }

    /** Guest profiles may come as height/weight/updatedAt or heightCm/weightKg/clientUpdatedAt. */
    private static void copyProfile(JsonObject from, JsonObject to) {
        String[][] names = {{"nickname", "nickname"}, {"heightCm", "height"}, {"weightKg", "weight"}, {"sex", "sex"},
                {"age", "age"}, {"clientUpdatedAt", "updatedAt"}};
        for (String[] n : names) {
            for (String key : n) {
                if (from.has(key) && !from.get(key).isJsonNull()) {
                    to.add(n[0], from.get(key));
                    break;
                }
            }
        }
    }

    private String token() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String hash(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(pbkdf2(password, salt));
    }

    private static boolean checkHash(String password, String stored) {
        if (stored == null) return false;
        String[] parts = stored.split("\\$");
        byte[] expected = Base64.getDecoder().decode(parts[1]);
        return MessageDigest.isEqual(expected, pbkdf2(password, Base64.getDecoder().decode(parts[0])));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10_000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- request fields, files

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static Long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return null;
        return e.getAsLong();
    }

    private static String required(JsonObject o, String key) {
        String v = str(o, key);
        if (v == null || v.isBlank()) throw fail("10001", key + " is required");
        return v;
    }

    private static long requiredNum(JsonObject o, String key) {
        Long v = num(o, key);
        if (v == null) throw fail("10001", key + " must be a number");
        return v;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) throw fail("10001", key + " must be a list");
        return e.getAsJsonArray();
    }

    private static String email(JsonObject o) {
        String email = required(o, "email").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail("10001", "email invalid");
        return email;
    }

    /** 8–20 characters, no spaces, at least one letter and one digit (the app's own rule). */
    private static String password(JsonObject o, String key) {
        String p = required(o, key);
        if (p.length() < 8 || p.length() > 20 || p.matches(".*\\s.*") || !p.matches(".*[A-Za-z].*") || !p.matches(".*\\d.*")) {
            throw fail("10001", key + " does not meet the password rule");
        }
        return p;
    }

    private static String mac(String raw) {
        String hex = raw.replaceAll("[:\\-]", "").toUpperCase();
        if (!hex.matches("[0-9A-F]{12}")) throw fail("10001", "macAddress invalid");
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    private static String firstNonBlank(String a, String b) {
        return a != null && !a.isBlank() ? a : b;
    }

    private static void copyKeys(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) {
            if (from.has(k) && !from.get(k).isJsonNull()) to.add(k, from.get(k));
        }
    }

    private static byte[] base64(JsonObject o) {
        try {
            byte[] bytes = Base64.getDecoder().decode(required(o, "contentBase64"));
            if (bytes.length == 0) throw new IllegalArgumentException();
            return bytes;
        } catch (IllegalArgumentException e) {
            throw fail("10001", "contentBase64 is not Base64 content");
        }
    }

    private void writeFile(String relative, byte[] bytes) {
        try {
            Path file = uploads.resolve(relative);
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
