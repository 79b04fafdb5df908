// Stand-in for the ThreadPool backend's device functions: `register-device`, `list-devices`/`devices`,
// `revoke-device`, `device-key-packages` (wrapped space keys from one device to another), `user-key-backup`
// (the recovery-wrapped keys) and `push-tokens`. Key material is stored as sent; the backend never unwraps it.
package stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

object DeviceFunctions {
    val all: Map<String, Handler> = mapOf(
        "register-device" to ::register, "list-devices" to ::list, "devices" to ::list,
        "revoke-device" to ::revoke, "device-key-packages" to ::packages,
        "user-key-backup" to ::backup, "push-tokens" to ::pushTokens,
    )

    private class Device(val id: String, val userId: String, val fingerprint: String, var platform: String, var name: String?, var publicKey: String)
    private class KeyPackage(val id: String, val target: String, val source: String, val wrapped: String)

    private val devices = linkedMapOf<String, Device>()
    private val keyPackages = mutableListOf<KeyPackage>()
    private val backups = mutableMapOf<String, JsonObject>()
    private val tokens = mutableMapOf<Pair<String, String>, Pair<String, String>>()

    private fun mine(c: Call, id: String) =
        devices[id]?.takeIf { it.userId == c.user.id } ?: throw StubError(404, "device not found")

    private fun register(c: Call): JsonObject {
        c.allow("POST")
        val fingerprint = c.need("device_fingerprint")
        val d = devices.values.firstOrNull { it.userId == c.user.id && it.fingerprint == fingerprint }
            ?: Device(token("dev_"), c.user.id, fingerprint, "", null, "").also {
                devices[it.id] = it
                Wakes.request(c.user.id, "sibling-provision")
            }
        d.platform = c.need("platform")
        d.publicKey = c.need("device_public_key")
        d.name = c.str("device_name") ?: d.name
        return obj("deviceId" to d.id)
    }

    private fun list(c: Call): JsonObject {
        c.allow("GET")
        return obj("devices" to devices.values.filter { it.userId == c.user.id }.map {
            obj("id" to it.id, "device_fingerprint" to it.fingerprint, "platform" to it.platform,
                "device_name" to it.name, "device_public_key" to it.publicKey)
        })
    }

    private fun revoke(c: Call): JsonObject {
        c.allow("POST")
        val d = mine(c, c.need("deviceId", "device_id"))
        devices.remove(d.id)
        keyPackages.removeAll { it.target == d.id || it.source == d.id }
        tokens.remove(c.user.id to d.fingerprint)
        return obj("ok" to true)
    }

    private fun packages(c: Call): JsonObject {
        c.allow("GET", "POST")
        if (c.method == "GET") {
            val target = mine(c, c.need("device_id")).id
            return obj("packages" to keyPackages.filter { it.target == target }.map {
                obj("id" to it.id, "wrapped_payload" to it.wrapped, "source_device_id" to it.source)
            })
        }
        val target = mine(c, c.need("target_device_id")).id
        val source = mine(c, c.need("source_device_id")).id
        keyPackages.removeAll { it.target == target && it.source == source }
        keyPackages += KeyPackage(token("pkg_"), target, source, c.need("wrapped_payload"))
        return obj("ok" to true)
    }

    private fun backup(c: Call): JsonObject {
        c.allow("GET", "POST")
        if (c.method == "GET") return obj("backup" to backups[c.user.id])
        backups[c.user.id] = obj(
            "wrapped_key" to c.need("wrapped_key"), "salt" to c.need("salt"),
            "key_version" to (c.body["key_version"]?.jsonPrimitive?.intOrNull ?: 1),
        )
        return obj("ok" to true)
    }

    private fun pushTokens(c: Call): JsonObject {
        c.allow("POST")
        tokens[c.user.id to c.need("device_fingerprint")] = c.need("token") to c.need("provider")
        return obj("ok" to true)
    }
}
