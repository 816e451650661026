/*
 * Outgoing message made of sender, recipient, subject and body. toMessageHashMap flattens it into
 * a string-keyed map, with sender and recipient as nested string maps. The sender map includes
 * name, email, user id and an optional phone; the recipient map includes email and user id only.
 */
package com.mirivia.ekismid.message

data class Message (val from: MessageFrom,
                    val to: MessageTo,
                    val subject: String,
                    val body: String) {

    companion object {
        fun toMessageHashMap(message: Message): Map<String, Any> {
            // Nested maps are typed String to String, so a null phone cannot be stored and is
            // added afterwards only when present.
            val map = hashMapOf<String, Any>(
                "from" to hashMapOf<String, String>(
                    "name" to message.from.name,
                    "email" to message.from.email,
                    "user_id" to message.from.userId
                ).apply {
                    // The phone number is optional and only sent when present
                    message.from.phone?.let { put("phone", it) }
                },
                "to" to hashMapOf<String, String>(
                    "email" to message.to.email,
                    "user_id" to message.to.userId
                ),
                "body" to message.body,
                "subject" to message.subject
            )
            return map
        }
    }
}
