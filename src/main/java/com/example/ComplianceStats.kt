/*
 * Groups three proof counts into a single immutable value with generated equality and copy.
 */
package com.example

data class ComplianceStats(
    val totalProofs: Int,
    val compliantProofs: Int,
    val suspiciousProofs: Int
)
