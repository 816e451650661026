/*
 * Sender fields for Message; phone may be null and is then omitted.
 */
package com.mirivia.ekismid.message

data class MessageFrom(val name: String,
                  val email: String,
                  val phone: String?,
                  val userId: String)
