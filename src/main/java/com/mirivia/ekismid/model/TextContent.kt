/*
 * Pairs a required title with body content that defaults to null when omitted.
 */
package com.mirivia.ekismid.model

class TextContent(val title: String, val content: String? = null)
