package io.dallenia.commit.stubs

import io.dallenia.commit.core.PinnedKey
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stand-in for the device API's signing side: signs envelopes with the JDK's Ed25519, as
 * ../shared/PROTOCOL.md gives them. The device API stand-in and the tests share it.
 */
class Signer(val keyId: String, private val key: PrivateKey, private val publicKey: String) {
    /** `{"key_id","payload","signature"}` for [payload]'s UTF-8 JSON bytes. */
    fun envelope(payload: JsonObject): String {
        val bytes = payload.toString().toByteArray()
        val signature = Signature.getInstance("Ed25519").run {
            initSign(key)
            update(bytes)
            sign()
        }
        return buildJsonObject {
            put("key_id", keyId)
            put("payload", base64(bytes))
            put("signature", base64(signature))
        }.toString()
    }

    /** This key as the client pins it. */
    fun pinned(state: String = "active") = PinnedKey(keyId, publicKey, state)

    companion object {
        fun generate(keyId: String): Signer {
            val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
            // An X.509 Ed25519 key ends with the raw 32-byte key.
            return Signer(keyId, pair.private, base64(pair.public.encoded.takeLast(32).toByteArray()))
        }

        /** A key file: `{"id", "public": raw base64, "private": PKCS#8 base64}`. */
        fun load(file: File): Signer {
            val fields = Json.parseToJsonElement(file.readText()).jsonObject.mapValues { it.value.jsonPrimitive.content }
            val key = KeyFactory.getInstance("Ed25519")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(fields.getValue("private"))))
            return Signer(fields.getValue("id"), key, fields.getValue("public"))
        }

        /** The device API stand-in's keys, the files in [directory]. */
        fun loadAll(directory: File = File("stubs/keys")): List<Signer> =
            directory.listFiles { file -> file.name.endsWith(".json") }.orEmpty().map(::load)

        private fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    }
}
