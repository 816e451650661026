/*
 * Recipient email and user id; Serializable, unlike MessageFrom.
 */
package com.mirivia.ekismid.message

import java.io.Serializable

data class MessageTo(val email: String,
                val userId: String): Serializable
