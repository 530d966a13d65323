/*
 * The native core, library commit_core, behind core/NativeCore.kt.
 *
 * Verifies signed envelopes {"key_id","payload","signature"} (Ed25519 over the payload's bytes,
 * base64 with padding) against the pinned keys, and answers {"ok":true,...} or
 * {"ok":false,"error":"<name>",...}. Ed25519 is OpenSSL's libcrypto; JSON is cJSON.
 */
#include <jni.h>
#include <cjson/cJSON.h>
#include <openssl/evp.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CORE_VERSION "1.0.0"
#define MIN_OFFLINE_RUNTIME 86400LL
#define MAX_OFFLINE_RUNTIME 604800LL

static int b64_value(char c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+') return 62;
    if (c == '/') return 63;
    return -1;
}

/* Standard alphabet with padding; NULL for anything else. The caller frees the result. */
static unsigned char *b64_decode(const char *in, size_t *out_len) {
    size_t n = strlen(in);
    if (n == 0 || n % 4 != 0) return NULL;
    size_t pad = (in[n - 1] == '=') + (in[n - 1] == '=' && in[n - 2] == '=');
    size_t len = n / 4 * 3 - pad, j = 0;
    unsigned char *out = malloc(len + 1);
    if (out == NULL) return NULL;
    for (size_t i = 0; i < n; i += 4) {
        uint32_t triple = 0;
        for (size_t k = 0; k < 4; k++) {
            int v = (i + 4 == n && k >= 4 - pad) ? 0 : b64_value(in[i + k]);
            if (v < 0) {
                free(out);
                return NULL;
            }
            triple = (triple << 6) | (uint32_t)v;
        }
        for (int shift = 16; shift >= 0 && j < len; shift -= 8) out[j++] = (triple >> shift) & 0xff;
    }
    *out_len = len;
    return out;
}

static cJSON *failure(const char *name) {
    cJSON *out = cJSON_CreateObject();
    cJSON_AddBoolToObject(out, "ok", 0);
    cJSON_AddStringToObject(out, "error", name);
    return out;
}

static cJSON *success(void) {
    cJSON *out = cJSON_CreateObject();
    cJSON_AddBoolToObject(out, "ok", 1);
    return out;
}

static const char *string_field(const cJSON *object, const char *name) {
    const cJSON *item = cJSON_GetObjectItemCaseSensitive(object, name);
    return cJSON_IsString(item) ? item->valuestring : NULL;
}

static int ed25519_verify(const unsigned char *key, const unsigned char *message, size_t message_len,
                          const unsigned char *signature, size_t signature_len) {
    EVP_PKEY *pkey = EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, NULL, key, 32);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = pkey != NULL && ctx != NULL && EVP_DigestVerifyInit(ctx, NULL, NULL, NULL, pkey) == 1 &&
             EVP_DigestVerify(ctx, signature, signature_len, message, message_len) == 1;
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(pkey);
    return ok;
}

/*
 * Verifies the envelope with the key it names from keys[set] and parses its payload; anything but
 * an object with the three string fields is malformed_envelope. On success
 * returns NULL and sets *payload (the caller deletes it); otherwise returns the error answer.
 */
static cJSON *open_envelope(const cJSON *envelope, const cJSON *keys, const char *set, cJSON **payload) {
    const char *key_id = string_field(envelope, "key_id");
    const char *payload_b64 = string_field(envelope, "payload");
    const char *signature_b64 = string_field(envelope, "signature");
    if (key_id == NULL || payload_b64 == NULL || signature_b64 == NULL) return failure("malformed_envelope");

    const cJSON *key = NULL, *candidate;
    cJSON_ArrayForEach(candidate, cJSON_GetObjectItemCaseSensitive(keys, set)) {
        const char *id = string_field(candidate, "id");
        if (id != NULL && strcmp(id, key_id) == 0) {
            key = candidate;
            break;
        }
    }
    if (key == NULL) return failure("unknown_key");
    const char *state = string_field(key, "state");
    if (state != NULL && strcmp(state, "revoked") == 0) return failure("revoked_key");

    size_t message_len = 0, signature_len = 0, public_len = 0;
    unsigned char *message = b64_decode(payload_b64, &message_len);
    unsigned char *signature = b64_decode(signature_b64, &signature_len);
    const char *public_b64 = string_field(key, "public");
    unsigned char *public_key = public_b64 != NULL ? b64_decode(public_b64, &public_len) : NULL;
    cJSON *error = NULL;
    if (message == NULL || signature == NULL) {
        error = failure("malformed_envelope");
    } else if (public_key == NULL || public_len != 32 ||
               !ed25519_verify(public_key, message, message_len, signature, signature_len)) {
        error = failure("bad_signature");
    } else {
        *payload = cJSON_ParseWithLength((const char *)message, message_len);
        if (!cJSON_IsObject(*payload)) {
            cJSON_Delete(*payload);
            *payload = NULL;
            error = failure("malformed_payload");
        }
    }
    free(message);
    free(signature);
    free(public_key);
    return error;
}

static int digits(const char *s, int count, int *value) {
    *value = 0;
    for (int i = 0; i < count; i++) {
        if (s[i] < '0' || s[i] > '9') return 0;
        *value = *value * 10 + (s[i] - '0');
    }
    return 1;
}

static int64_t days_from_civil(int64_t y, int m, int d) {
    y -= m <= 2;
    int64_t era = (y >= 0 ? y : y - 399) / 400;
    int64_t yoe = y - era * 400;
    int64_t doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
    int64_t doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return era * 146097 + doe - 719468;
}

/* RFC 3339 (Z or an offset, optional fraction) to seconds and nanoseconds since the epoch. */
static int parse_time(const char *s, int64_t *seconds, long *nanos) {
    int year, month, day, hour, minute, second;
    if (s == NULL || strlen(s) < 20 || !digits(s, 4, &year) || s[4] != '-' || !digits(s + 5, 2, &month) ||
        s[7] != '-' || !digits(s + 8, 2, &day) || (s[10] != 'T' && s[10] != 't') ||
        !digits(s + 11, 2, &hour) || s[13] != ':' || !digits(s + 14, 2, &minute) || s[16] != ':' ||
        !digits(s + 17, 2, &second))
        return 0;
    if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || minute > 59 || second > 60) return 0;
    const char *p = s + 19;
    long fraction = 0, scale = 1000000000L;
    if (*p == '.') {
        p++;
        if (*p < '0' || *p > '9') return 0;
        for (; *p >= '0' && *p <= '9'; p++) {
            if (scale > 1) {
                scale /= 10;
                fraction += (*p - '0') * scale;
            }
        }
    }
    int offset = 0;
    if (*p == 'Z' || *p == 'z') {
        p++;
    } else if (*p == '+' || *p == '-') {
        int offset_hour, offset_minute;
        if (!digits(p + 1, 2, &offset_hour) || p[3] != ':' || !digits(p + 4, 2, &offset_minute)) return 0;
        offset = (offset_hour * 60 + offset_minute) * 60 * (*p == '-' ? -1 : 1);
        p += 6;
    } else {
        return 0;
    }
    if (*p != '\0') return 0;
    *seconds = days_from_civil(year, month, day) * 86400 + hour * 3600 + minute * 60 + second - offset;
    *nanos = fraction;
    return 1;
}

static cJSON *policy_apply(const cJSON *state, const cJSON *envelope, const cJSON *keys) {
    const char *device_id = string_field(state, "device_id");
    if (device_id == NULL) return failure("malformed_state");
    cJSON *payload = NULL;
    cJSON *error = open_envelope(envelope, keys, "policy_keys", &payload);
    if (error != NULL) return error;

    const char *policy_device = string_field(payload, "device_id");
    const cJSON *seq = cJSON_GetObjectItemCaseSensitive(payload, "policy_seq");
    if (policy_device == NULL || !cJSON_IsNumber(seq)) {
        cJSON_Delete(payload);
        return failure("malformed_payload");
    }
    if (strcmp(policy_device, device_id) != 0) {
        cJSON_Delete(payload);
        return failure("device_mismatch");
    }
    const cJSON *highest = cJSON_GetObjectItemCaseSensitive(state, "highest_policy_seq");
    double highest_seq = cJSON_IsNumber(highest) ? highest->valuedouble : 0;

    cJSON *out = success();
    cJSON *next = cJSON_Duplicate(state, 1);
    if (seq->valuedouble > highest_seq) {
        cJSON_AddStringToObject(out, "outcome", "applied");
        cJSON_DeleteItemFromObjectCaseSensitive(next, "highest_policy_seq");
        cJSON_DeleteItemFromObjectCaseSensitive(next, "policy");
        cJSON_DeleteItemFromObjectCaseSensitive(next, "policy_bytes");
        cJSON_AddNumberToObject(next, "highest_policy_seq", seq->valuedouble);
        cJSON_AddItemToObject(next, "policy", payload);
        cJSON_AddStringToObject(next, "policy_bytes", string_field(envelope, "payload"));
    } else {
        cJSON_AddStringToObject(out, "outcome", "ignored");
        cJSON_Delete(payload);
    }
    cJSON_AddItemToObject(out, "state", next);
    return out;
}

static cJSON *release_verify(const cJSON *envelope, const cJSON *keys, const char *now, int client_version) {
    cJSON *payload = NULL;
    cJSON *error = open_envelope(envelope, keys, "release_keys", &payload);
    if (error != NULL) return error;

    const char *effective_at = string_field(payload, "effective_at");
    const char *reason = string_field(payload, "reason");
    const cJSON *minimum = cJSON_GetObjectItemCaseSensitive(payload, "minimum_client_version");
    int64_t effective_seconds, now_seconds;
    long effective_nanos, now_nanos;
    if (reason == NULL || !cJSON_IsNumber(minimum) ||
        !parse_time(effective_at, &effective_seconds, &effective_nanos) ||
        !parse_time(now, &now_seconds, &now_nanos)) {
        error = failure("malformed_payload");
    } else if (client_version < minimum->valuedouble) {
        error = failure("client_too_old");
        cJSON_AddNumberToObject(error, "minimum_client_version", minimum->valuedouble);
    } else if (now_seconds < effective_seconds || (now_seconds == effective_seconds && now_nanos < effective_nanos)) {
        error = failure("not_effective_until");
        cJSON_AddStringToObject(error, "effective_at", effective_at);
    }
    if (error != NULL) {
        cJSON_Delete(payload);
        return error;
    }
    cJSON *out = success();
    cJSON_AddStringToObject(out, "key_id", string_field(envelope, "key_id"));
    cJSON_AddStringToObject(out, "effective_at", effective_at);
    cJSON_AddNumberToObject(out, "minimum_client_version", minimum->valuedouble);
    cJSON_AddStringToObject(out, "reason", reason);
    cJSON_Delete(payload);
    return out;
}

static cJSON *attestation_verify(const cJSON *envelope, const cJSON *keys, const char *device_id, const char *nonce) {
    cJSON *payload = NULL;
    cJSON *error = open_envelope(envelope, keys, "policy_keys", &payload);
    if (error != NULL) return error;

    const char *payload_device = string_field(payload, "device_id");
    const char *payload_nonce = string_field(payload, "nonce");
    const char *server_time = string_field(payload, "server_time");
    const char *status = string_field(payload, "commitment_status");
    const cJSON *seq = cJSON_GetObjectItemCaseSensitive(payload, "policy_seq");
    if (payload_device == NULL || payload_nonce == NULL || server_time == NULL || status == NULL ||
        !cJSON_IsNumber(seq)) {
        error = failure("malformed_payload");
    } else if (strcmp(payload_device, device_id) != 0) {
        error = failure("device_mismatch");
    } else if (strcmp(payload_nonce, nonce) != 0) {
        error = failure("nonce_mismatch");
    }
    if (error != NULL) {
        cJSON_Delete(payload);
        return error;
    }
    cJSON *out = success();
    cJSON_AddStringToObject(out, "server_time", server_time);
    cJSON_AddNumberToObject(out, "policy_seq", seq->valuedouble);
    const char *commitment_id = string_field(payload, "commitment_id");
    if (commitment_id != NULL) cJSON_AddStringToObject(out, "commitment_id", commitment_id);
    cJSON_AddStringToObject(out, "commitment_status", status);
    cJSON_Delete(payload);
    return out;
}

static cJSON *parse_argument(JNIEnv *env, jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    cJSON *parsed = cJSON_Parse(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return parsed;
}

static jstring answer(JNIEnv *env, cJSON *out) {
    char *text = cJSON_PrintUnformatted(out);
    jstring result = (*env)->NewStringUTF(env, text);
    cJSON_free(text);
    cJSON_Delete(out);
    return result;
}

JNIEXPORT jstring JNICALL Java_io_dallenia_commit_core_NativeCore_version(JNIEnv *env, jclass cls) {
    (void)cls;
    return (*env)->NewStringUTF(env, CORE_VERSION);
}

JNIEXPORT jstring JNICALL Java_io_dallenia_commit_core_NativeCore_policyApply(
    JNIEnv *env, jclass cls, jstring state_json, jstring envelope_json, jstring keys_json) {
    (void)cls;
    cJSON *state = parse_argument(env, state_json);
    cJSON *envelope = parse_argument(env, envelope_json);
    cJSON *keys = parse_argument(env, keys_json);
    // The envelope's fault is named before the state's.
    cJSON *out = cJSON_IsObject(envelope) ? policy_apply(state, envelope, keys) : failure("malformed_envelope");
    cJSON_Delete(state);
    cJSON_Delete(envelope);
    cJSON_Delete(keys);
    return answer(env, out);
}

JNIEXPORT jstring JNICALL Java_io_dallenia_commit_core_NativeCore_releaseVerify(
    JNIEnv *env, jclass cls, jstring envelope_json, jstring keys_json, jstring now, jint client_version) {
    (void)cls;
    cJSON *envelope = parse_argument(env, envelope_json);
    cJSON *keys = parse_argument(env, keys_json);
    const char *now_chars = (*env)->GetStringUTFChars(env, now, NULL);
    cJSON *out = release_verify(envelope, keys, now_chars, client_version);
    (*env)->ReleaseStringUTFChars(env, now, now_chars);
    cJSON_Delete(envelope);
    cJSON_Delete(keys);
    return answer(env, out);
}

JNIEXPORT jstring JNICALL Java_io_dallenia_commit_core_NativeCore_attestationVerify(
    JNIEnv *env, jclass cls, jstring envelope_json, jstring keys_json, jstring device_id, jstring nonce) {
    (void)cls;
    cJSON *envelope = parse_argument(env, envelope_json);
    cJSON *keys = parse_argument(env, keys_json);
    const char *device_chars = (*env)->GetStringUTFChars(env, device_id, NULL);
    const char *nonce_chars = (*env)->GetStringUTFChars(env, nonce, NULL);
    cJSON *out = attestation_verify(envelope, keys, device_chars, nonce_chars);
    (*env)->ReleaseStringUTFChars(env, device_id, device_chars);
    (*env)->ReleaseStringUTFChars(env, nonce, nonce_chars);
    cJSON_Delete(envelope);
    cJSON_Delete(keys);
    return answer(env, out);
}

JNIEXPORT jlong JNICALL Java_io_dallenia_commit_core_NativeCore_clampOfflineRuntime(
    JNIEnv *env, jclass cls, jlong seconds) {
    (void)env;
    (void)cls;
    if (seconds < MIN_OFFLINE_RUNTIME) return MIN_OFFLINE_RUNTIME;
    if (seconds > MAX_OFFLINE_RUNTIME) return MAX_OFFLINE_RUNTIME;
    return seconds;
}
