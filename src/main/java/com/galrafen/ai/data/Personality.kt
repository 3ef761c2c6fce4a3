/*
 * Holds five mutable personality trait scores as Doubles, with defaults between 0.4 and 0.8.
 */
package com.galrafen.ai.data

data class Personality(
    var openness: Double = 0.7,
    var conscientiousness: Double = 0.6,
    var extraversion: Double = 0.5,
    var agreeableness: Double = 0.8,
    var neuroticism: Double = 0.4
)
