/*
 * Holds one fetched article's metadata, full text and content hash as an immutable value with
 * generated equality.
 */
package com.synenex.reader

data class ArticleEntity(
  val id: String,
  val url: String,
  val title: String,
  val sourceId: String,
  val sourceName: String,
  val language: String,
  val topic: String,
  val publishedAt: String,
  val fetchedAt: String,
  val content: String,
  val contentHash: String,
)
