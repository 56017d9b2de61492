/*
 * Stores one row per day with token counts and cost in yuan.
 */
package com.synenex.reader

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "model_usage") data class UsageEntity(@PrimaryKey val day: String, val inputTokens: Long, val outputTokens: Long, val costYuan: Double)
