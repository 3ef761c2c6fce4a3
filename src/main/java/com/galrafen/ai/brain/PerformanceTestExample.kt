/*
 * Seeds a VectorMemorySystem with five text memories, each tagged with an importance value. It
 * then runs MemoryPerformanceTest.runComparisonTest against that system and a new LongTermMemory,
 * and logs the report's average speed improvement.
 */
package com.galrafen.ai.brain

import android.util.Log

class PerformanceTestExample {
    
    fun runTest() {
        val vectorSystem = VectorMemorySystem()
        val longTermMemory = LongTermMemory()
        
        vectorSystem.addMemory("用户喜欢吃火锅", mapOf("importance" to 8))
        vectorSystem.addMemory("用户是程序员", mapOf("importance" to 9))
        vectorSystem.addMemory("用户最近心情不好", mapOf("importance" to 7))
        vectorSystem.addMemory("我们讨论过AI技术", mapOf("importance" to 6))
        vectorSystem.addMemory("用户养了一只猫", mapOf("importance" to 5))
        
        val tester = MemoryPerformanceTest()
        // Only vectorSystem receives memories here; longTermMemory is passed as freshly
        // constructed.
        val report = tester.runComparisonTest(vectorSystem, longTermMemory)
        
        Log.d("Test", "测试完成，平均速度提升: ${report.summary.avgSpeedImprovement}%")
    }
}
