/*
 * Holds decision scores with routing metadata and turns them into a route and a display label. A
 * stored route is used if it is one of four known values; otherwise score thresholds pick one.
 */
package com.example.data

data class DecisionScores(
    val needsAction:        Double = 0.0,
    val customerBlocked:    Double = 0.0,
    val isNoise:            Double = 0.0,
    val revenueRisk:        Double = 0.0,
    val manualMoneyMove:    Double = 0.0,
    val needsEngineering:   Double = 0.0,

    val route:              String = "",
    val latencyMs:          Int?   = null,
    val priorityScore:      Int    = 0,
    val bucket:             String = "needs_action",
    val model:              String = "gemini-decision-1",
    val outputTokens:       Int    = 0
) {
    fun effectiveRoute(): String {
        // The default empty route fails this check, so the scores decide.
        val valid = route in setOf("page_eng", "notify_ops", "digest_only", "ignore")
        if (valid) return route
        
        // Noise is checked first and overrides every other score. For example, needsEngineering
        // 0.7 with customerBlocked 0.8 gives page_eng, while needsEngineering 0.6 gives
        // notify_ops.
        return if (isNoise >= 0.70) "ignore"
        else if (needsEngineering >= 0.65 && (customerBlocked >= 0.70 || revenueRisk >= 0.75 || needsAction >= 0.55 || manualMoneyMove >= 0.65)) "page_eng"
        else if (customerBlocked >= 0.70 || revenueRisk >= 0.75 || needsAction >= 0.55 || manualMoneyMove >= 0.65) "notify_ops"
        else if (needsAction >= 0.35 && isNoise < 0.65) "digest_only"
        else "ignore"
    }

    fun routeShortLabel(): String {
        // The else branch is reached only by ignore.
        return when (effectiveRoute()) {
            "page_eng" -> "Page Eng"
            "notify_ops" -> "Notify Ops"
            "digest_only" -> "Digest"
            else -> "Ignored"
        }
    }
}
