package com.elsatix.logcactus.mcp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * JSON-RPC + MCP method dispatcher. Transport-free: [handle] maps one request
 * body (or notification) to the JSON response text.
 *
 * Only the `tools` capability is offered.
 */
class McpProtocol(
  private val serverName: String,
  private val serverVersion: String,
  private val instructions: String,
  tools: List<McpTool>,
) {
  private val tools = tools.associateBy { it.name }.also {
    require(it.size == tools.size) { "duplicate tool names" }
  }
  private val order = tools.map { it.name }

  /**
   * Handle one body. Returns the response JSON, or null for a JSON-RPC
   * notification (no `id`) / a response object arriving from the client — both
   * of which the transport answers with 202 and no body.
   */
  fun handle(body: String): String? {
    val root = try {
      Json.parseToJsonElement(body)
    } catch (e: Exception) {
      return error(JsonNull, PARSE_ERROR, "Parse error")
    }
    if (root !is JsonObject) return error(JsonNull, INVALID_REQUEST, "Batch and non-object requests are not supported")

    val method = (root["method"] as? JsonPrimitive)?.contentOrNull
    val id = root["id"]
    // Notifications and client-side responses: accepted, nothing to say back.
    if (method == null || id == null) return if (method == null && id == null) {
      error(JsonNull, INVALID_REQUEST, "Missing method")
    } else {
      null
    }
    if (id !is JsonPrimitive) return error(JsonNull, INVALID_REQUEST, "Invalid id")

    val params = root["params"] as? JsonObject ?: JsonObject(emptyMap())
    return try {
      when (method) {
        "initialize" -> result(id, initialize(params))
        "ping" -> result(id, JsonObject(emptyMap()))
        "tools/list" -> result(id, buildJsonObject { put("tools", toolList()) })
        "tools/call" -> {
          val r = callTool(params) ?: return error(id, INVALID_PARAMS, "Unknown tool")
          result(id, r)
        }
        else -> error(id, METHOD_NOT_FOUND, "Method not found: $method")
      }
    } catch (e: Exception) {
      error(id, INTERNAL_ERROR, e.message ?: e.javaClass.simpleName)
    }
  }

  private fun initialize(params: JsonObject): JsonObject {
    // Echo the client's version when we support it, otherwise offer ours.
    val requested = (params["protocolVersion"] as? JsonPrimitive)?.contentOrNull
    val version = requested?.takeIf { it in SUPPORTED_VERSIONS } ?: SUPPORTED_VERSIONS.first()
    return buildJsonObject {
      put("protocolVersion", version)
      put("capabilities", buildJsonObject { put("tools", buildJsonObject { }) })
      put(
        "serverInfo",
        buildJsonObject {
          put("name", serverName)
          put("version", serverVersion)
        },
      )
      put("instructions", instructions)
    }
  }

  private fun toolList(): JsonArray = buildJsonArray {
    for (name in order) {
      val t = tools.getValue(name)
      add(
        buildJsonObject {
          put("name", t.name)
          put("description", t.description)
          put("inputSchema", t.inputSchema)
        },
      )
    }
  }

  /** Null = unknown tool name: a JSON-RPC error, not an isError result. */
  private fun callTool(params: JsonObject): JsonObject? {
    val name = (params["name"] as? JsonPrimitive)?.contentOrNull ?: return null
    val tool = tools[name] ?: return null
    val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
    // A failing tool is reported as an isError result, not a protocol error.
    val result = try {
      tool.handler(args)
    } catch (e: Exception) {
      McpToolResult.text("Tool failed: ${e.message ?: e.javaClass.simpleName}", true)
    }
    return buildJsonObject {
      put("content", JsonArray(result.content))
      put("isError", result.isError)
    }
  }

  private fun result(id: JsonElement, result: JsonElement): String =
    buildJsonObject {
      put("jsonrpc", "2.0")
      put("id", id)
      put("result", result)
    }.toString()

  private fun error(id: JsonElement, code: Int, message: String): String =
    buildJsonObject {
      put("jsonrpc", "2.0")
      put("id", id)
      put("error", buildJsonObject { put("code", code); put("message", message) })
    }.toString()

  companion object {
    /** Newest first. */
    val SUPPORTED_VERSIONS = listOf("2025-06-18", "2025-03-26", "2024-11-05")

    private const val PARSE_ERROR = -32700
    private const val INVALID_REQUEST = -32600
    private const val METHOD_NOT_FOUND = -32601
    private const val INVALID_PARAMS = -32602
    private const val INTERNAL_ERROR = -32603
  }
}
