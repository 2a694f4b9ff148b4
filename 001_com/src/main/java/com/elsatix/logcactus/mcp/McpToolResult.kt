/*
 * Wraps tool output as MCP content blocks: plain text, or a PNG sent as a caption text block
 * followed by a base64 image block.
 */
package com.elsatix.logcactus.mcp

import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Result of an MCP tool call: a list of content blocks and an error flag. */
class McpToolResult(
    val content: List<JsonObject>,
    val isError: Boolean = false,
) {
    companion object {
        fun text(text: String, isError: Boolean = false) =
            McpToolResult(listOf(block(text)), isError)

        /**
         * Image results take no error flag, so they always keep the default false.
         */
        fun image(png: ByteArray, caption: String) = McpToolResult(
            listOf(block(caption), buildJsonObject {
                put("type", "image")
                // JSON cannot hold raw bytes, so the PNG goes in as a standard base64 string.
                put("data", Base64.getEncoder().encodeToString(png))
                put("mimeType", "image/png")
            }),
        )

        private fun block(text: String) = buildJsonObject {
            put("type", "text")
            put("text", text)
        }
    }
}
