/*
 * Holds a key package id, its wrapped payload string and a source device id that may be null.
 */
package ai.pellevio.threadpool.api

data class DeviceKeyPackage(
    val id: String,
    val wrappedPayloadBase64: String,
    val sourceDeviceId: String?,
)
