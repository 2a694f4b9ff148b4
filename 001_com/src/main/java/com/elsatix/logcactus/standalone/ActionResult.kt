package com.elsatix.logcactus.standalone

/** Result of an action: whether it succeeded, plus a message. */
class ActionResult(val ok: Boolean, val message: String)
