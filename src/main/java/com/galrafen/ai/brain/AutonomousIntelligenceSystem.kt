/*
 * Forwards user input to a DualSystemThinking instance and offline-time questions to an
 * OfflineActivitySimulator, then repackages their answers as ProcessResult and OfflineLifeResult.
 * Both helpers are created once per instance and reused, so any state they keep carries over
 * between calls.
 */
package com.galrafen.ai.brain

import java.util.Calendar

class AutonomousIntelligenceSystem {
    
    val dualThinking = DualSystemThinking()
    val offlineSimulator = OfflineActivitySimulator()
    
    fun processInput(userInput: String, inputType: String = "text"): ProcessResult {
        val result = dualThinking.process(userInput)
        return ProcessResult(
            useFastPath = result.useFast,
            fastResponse = result.response,
            confidence = result.confidence,
            reason = result.reason
        )
    }
    
    fun simulateOfflineLife(hoursOffline: Double, userContext: UserContext): OfflineLifeResult {
        val activities = offlineSimulator.simulateOfflineActivities(hoursOffline, userContext)
        val shareMessage = offlineSimulator.generateShareMessage(activities)
        
        // hasContent is false exactly when the simulator returned no activities; the share message
        // is still generated from the empty list in that case.
        return OfflineLifeResult(
            activities = activities,
            shareMessage = shareMessage,
            hasContent = activities.isNotEmpty()
        )
    }
    
    fun generateOfflineStatus(hoursPassed: Double): String {
        return offlineSimulator.generateOfflineLife(hoursPassed, Calendar.getInstance())
    }
}
