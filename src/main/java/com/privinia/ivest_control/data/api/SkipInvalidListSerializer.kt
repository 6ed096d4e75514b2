package com.privinia.ivest_control.data.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

/**
 * List<T> serializer that drops individual JSON array elements that fail
 * to deserialize as [T] instead of aborting the whole list.
 *
 * When the JSON payload is not an array, the result is an empty list.
 * Non-JSON decoders fall back to the plain list serializer.
 */
open class SkipInvalidListSerializer<T>(
    private val element: KSerializer<T>,
) : KSerializer<List<T>> {
    private val list: KSerializer<List<T>> = ListSerializer(element)
    /**
     * Reusing the list descriptor makes this serializer describe itself as a plain list.
     */
    override val descriptor: SerialDescriptor = list.descriptor

    override fun deserialize(decoder: Decoder): List<T> {
        val jsonDecoder = decoder as? JsonDecoder ?: return list.deserialize(decoder)
        val arr = jsonDecoder.decodeJsonElement() as? JsonArray ?: return emptyList()
        return arr.mapNotNull {
            // Each element decodes with the same Json configuration; any exception drops only that
            // element, so three entries with one bad one yield two.
            runCatching { jsonDecoder.json.decodeFromJsonElement(element, it) }.getOrNull()
        }
    }

    override fun serialize(encoder: Encoder, value: List<T>) {
        list.serialize(encoder, value)
    }
}
