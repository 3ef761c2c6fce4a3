/*
 * Stores each memory twice: the text is vectorized into vectorSystem and mined for entity-relation
 * triples that go into knowledgeGraph. Searches merge vector hits with graph neighbours of
 * entities found in the query, rank everything by one similarity score and keep one entry per
 * content string. buildFromJson fills both stores from a LongTermMemory, and getGraphStats reports
 * their sizes. When the embedder has no vocabulary yet, it is fitted on the first memory's text
 * alone.
 */
package com.galrafen.ai.brain

class DynamicMemoryGraph {
    
    val vectorSystem = VectorMemorySystem()
    val knowledgeGraph = KnowledgeGraph()
    
    
    /**
     * Returns the id assigned by vectorSystem; type and importance travel only as vector metadata,
     * while the graph receives every triple extracted from the content.
     */
    fun addMemory(content: String, memoryType: String = "general", importance: Int = 5): Int {
        // The embedder needs a vocabulary before the first memory can be vectorized
        if (!vectorSystem.embedder.hasVocab()) {
            vectorSystem.embedder.fit(listOf(content))
        }
        
        val memoryId = vectorSystem.addMemory(content, mapOf("type" to memoryType, "importance" to importance))
        
        
        val relationships = knowledgeGraph.extractFromText(content)
        for ((entity1, relation, entity2) in relationships) {
            knowledgeGraph.addRelation(entity1, relation, entity2)
        }
        
        return memoryId
    }
    
    
    fun searchWithAssociation(query: String, topK: Int = 5): List<AssociationResult> {
        val results = mutableListOf<AssociationResult>()
        
        
        val vectorResults = vectorSystem.search(query, topK)
        for (result in vectorResults) {
            results.add(AssociationResult(
                content = result.content,
                metadata = result.metadata,
                similarity = result.similarity,
                source = "vector"
            ))
        }
        
        
        val queryEntities = knowledgeGraph.extractFromText(query)
        val graphResults = mutableListOf<AssociationResult>()
        
        // The relation in each query triple is ignored; neighbours of both of its entities are
        // collected.
        for ((entity1, _, entity2) in queryEntities) {
            
            val related1 = knowledgeGraph.findRelated(entity1, 2)
            val related2 = knowledgeGraph.findRelated(entity2, 2)
            
            for (rel in related1 + related2) {
                // Graph scores halve the weight and divide by depth, e.g. weight 0.8 at depth 2
                // gives 0.2, so deeper links rank lower.
                graphResults.add(AssociationResult(
                    content = "${rel.entity} (${rel.relation})",
                    metadata = mapOf("type" to "graph_association", "depth" to rel.depth),
                    similarity = rel.weight * 0.5 / rel.depth,
                    source = "graph"
                ))
            }
        }
        
        
        results.addAll(graphResults)
        
        
        val seen = mutableSetOf<String>()
        val uniqueResults = mutableListOf<AssociationResult>()
        // Sorting before deduplication keeps the highest-scoring entry for each content; the sort
        // is stable, so on a tie a vector hit beats a graph hit.
        for (result in results.sortedByDescending { it.similarity }) {
            if (result.content !in seen) {
                seen.add(result.content)
                uniqueResults.add(result)
            }
        }
        
        return uniqueResults.take(topK)
    }
    
    
    /**
     * Graph relations come only from emotional and important events, each handled like the
     * extraction step in addMemory.
     */
    fun buildFromJson(longTermMemory: LongTermMemory) {
        
        vectorSystem.updateFromJson(longTermMemory)
        
        
        for (event in longTermMemory.emotionalEvents) {
            val relationships = knowledgeGraph.extractFromText(event.content)
            for ((e1, rel, e2) in relationships) {
                knowledgeGraph.addRelation(e1, rel, e2)
            }
        }
        
        for (event in longTermMemory.importantEvents) {
            val relationships = knowledgeGraph.extractFromText(event.content)
            for ((e1, rel, e2) in relationships) {
                knowledgeGraph.addRelation(e1, rel, e2)
            }
        }
    }
    
    
    fun getGraphStats(): GraphStats {
        return GraphStats(
            entityCount = knowledgeGraph.getAllEntities().size,
            relationCount = knowledgeGraph.getAllRelations().size,
            memoryCount = vectorSystem.getMemoryCount()
        )
    }
}
