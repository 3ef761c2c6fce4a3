/*
 * Turns text into fixed-length TF-IDF vectors: fit learns word slots and weights from a corpus,
 * and encode maps text onto those slots at unit length, so fit must run first or every vector is
 * zero.
 */
package com.galrafen.ai.brain

import kotlin.math.ln
import kotlin.math.sqrt

class SimpleEmbedding(private val dim: Int = 128) {

    /**
     * Maps each word to its slot index and holds at most dim words, the most common by document
     * count.
     */
    private val vocab = mutableMapOf<String, Int>()
    private val idf = mutableMapOf<String, Double>()

    fun ensureWord(word: String) {
        if (!idf.containsKey(word)) {
            idf[word] = 1.0
        }
    }

    private fun tokenize(text: String): List<String> {
        val words = mutableListOf<String>()
        // Each run of two to four characters in this range counts as one token.
        val chinesePattern = Regex("[\\u4e00-\\u9fff]{2,4}")
        words.addAll(chinesePattern.findAll(text).map { it.value })
        val englishPattern = Regex("[a-zA-Z]+")
        words.addAll(englishPattern.findAll(text).map { it.value.lowercase() })
        return words
    }

    fun fit(texts: List<String>) {
        val docFreq = mutableMapOf<String, Int>()
        for (text in texts) {
            val words = tokenize(text).toSet()
            for (word in words) {
                docFreq[word] = (docFreq[word] ?: 0) + 1
            }
        }

        val sortedWords = docFreq.entries.sortedByDescending { it.value }
        vocab.clear()
        sortedWords.take(dim).forEachIndexed { i, (word, _) -> vocab[word] = i }

        val nDocs = texts.size.toDouble()
        idf.clear()
        for ((word, freq) in docFreq) {
            // With 4 texts, a word found in 3 of them gets ln(4/4) = 0, and a word found in all 4
            // gets a negative weight.
            idf[word] = ln(nDocs / (freq + 1))
        }
    }

    fun encode(text: String): List<Double> {
        val vector = MutableList(dim) { 0.0 }
        val words = tokenize(text)
        val tf = mutableMapOf<String, Int>()
        for (word in words) {
            tf[word] = (tf[word] ?: 0) + 1
        }
        for ((word, count) in tf) {
            val idx = vocab[word]
            if (idx != null) {
                // Words outside vocab are dropped, and a repeated word scales its slot by its
                // count.
                vector[idx] = count * (idf[word] ?: 1.0)
            }
        }
        val norm = sqrt(vector.sumOf { it * it })
        if (norm > 0) {
            for (i in vector.indices) {
                vector[i] /= norm
            }
        }
        return vector
    }

    fun hasVocab(): Boolean = vocab.isNotEmpty()
}
