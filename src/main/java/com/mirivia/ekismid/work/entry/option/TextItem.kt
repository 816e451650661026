/*
 * Wraps a single text string so that it forms an item type of its own.
 */
package com.mirivia.ekismid.work.entry.option

class TextItem(val text: String)
