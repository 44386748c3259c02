package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val polishBrandBlue = Color(0xFF1A365D)
val polishBg = Color(0xFFF8FAFC)
val polishTextDark = Color(0xFF0F172A)
val polishEmerald = Color(0xFF10B981)
val alertRed = Color(0xFFDC2626)
