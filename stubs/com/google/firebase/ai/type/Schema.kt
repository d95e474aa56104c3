// Stand-in for Firebase AI Logic: a response schema description, held as plain values; not the real SDK.
package com.google.firebase.ai.type

/** A JSON schema node: its type, description, object properties and array items. */
class Schema private constructor(
    val type: String,
    val description: String? = null,
    val properties: Map<String, Schema>? = null,
    val items: Schema? = null,
) {
    companion object {
        fun string(description: String? = null): Schema = Schema("STRING", description)

        fun array(items: Schema, description: String? = null): Schema =
            Schema("ARRAY", description, items = items)

        fun obj(properties: Map<String, Schema>, description: String? = null): Schema =
            Schema("OBJECT", description, properties = properties)
    }
}
