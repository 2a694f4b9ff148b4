package com.elsatix.logcactus.mcp

import kotlinx.serialization.json.JsonObject

/** One MCP tool: a name the agent invokes, a description it reasons over,
 *  a JSON-schema for its arguments, and the handler the server runs. */
class McpTool(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
    val handler: (JsonObject) -> McpToolResult,
)
