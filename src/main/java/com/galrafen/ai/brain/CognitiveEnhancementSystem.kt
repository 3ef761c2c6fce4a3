/*
 * Holds a consistency checker, a motivation system and a personalization learner for the
 * instance's lifetime, so their state builds up across calls. processAiResponse checks each belief
 * found in an AI reply against the stored history and then stores it; the other methods forward to
 * the motivation and personalization parts.
 */
package com.galrafen.ai.brain

class CognitiveEnhancementSystem {
    
    val consistencyChecker = CognitiveConsistencyChecker()
    val motivationSystem = MotivationSystem()
    val personalizationLearner = PersonalizationLearner()
    
    fun processAiResponse(aiResponse: String, context: Map<String, Any?>): ConsistencyResult {
        // 提取观点
        val newBeliefs = consistencyChecker.extractBeliefs(aiResponse)
        
        // The result starts empty and is flagged only when some belief conflicts.
        val result = ConsistencyResult()
        
        // Each belief is stored after its own check, even when it conflicts, so later beliefs in
        // the same reply are also compared against earlier ones from it.
        for (belief in newBeliefs) {
            // 检查矛盾
            val (hasContradiction, info) = consistencyChecker.checkContradiction(
                belief,
                consistencyChecker.getBeliefs()
            )
            
            if (hasContradiction && info != null) {
                result.hasContradiction = true
                result.contradictions.add(info)
                result.suggestions.add(consistencyChecker.generateResolutionPrompt(info))
            }
            
            // 记录新观点
            consistencyChecker.addBelief(belief)
        }
        
        return result
    }
    
    fun checkInitiativeNeeded(context: ConversationContext): InitiativeResult {
        // Needs are updated from the context first, so the initiative check sees the updated
        // state.
        motivationSystem.updateNeeds(context)
        return motivationSystem.checkAndGenerateInitiative(context)
    }
    
    fun learnFromInteraction(userMessage: String, context: FeedbackContext) {
        val feedback = personalizationLearner.analyzeUserFeedback(userMessage, context)
        personalizationLearner.updatePreferences(feedback, context.currentTopic)
    }
    
    fun getPersonalizationPrompt(): String {
        return personalizationLearner.generateAdaptationPrompt()
    }
    
    fun getMotivationStatus(): Map<String, Any> {
        val needs = motivationSystem.needs
        // needs must not be empty; otherwise the !! throws a NullPointerException.
        val lowestNeed = needs.minByOrNull { it.value }!!
        
        return mapOf(
            "needs" to needs.toMap(),
            "lowestNeed" to lowestNeed
        )
    }
}
