/*
 * Keeps named entities and directed, weighted relations between them in memory, giving each new
 * name the next integer id. addEntity and addRelation build the graph, and addRelation creates any
 * missing endpoint with type "unknown". findRelated walks the graph breadth-first from one name
 * and follows relations in both directions. extractFromText only returns subject–relation–object
 * triples found by keyword regexes and adds nothing to the graph, so a caller has to pass them to
 * addRelation.
 */
package com.galrafen.ai.brain

/**
 * 知识图谱
 * 从对话中提取实体关系，支持关联查询
 */
class KnowledgeGraph {

    private val entities = mutableMapOf<Int, Entity>()
    private val relations = mutableListOf<Relation>()
    /**
     * Names are the unique key, so two entities can never share a name.
     */
    private val entityIndex = mutableMapOf<String, Int>() // name -> id
    private var nextId = 0

    /**
     * 添加实体
     */
    fun addEntity(name: String, entityType: String, attributes: Map<String, Any> = emptyMap()): Int {
        // A repeated name returns the existing id, and the new type and attributes are ignored.
        if (entityIndex.containsKey(name)) {
            return entityIndex[name]!!
        }
        // Post-increment gives ids 0, 1, 2… in insertion order.
        val entityId = nextId++
        entities[entityId] = Entity(entityId, name, entityType, attributes)
        entityIndex[name] = entityId
        return entityId
    }

    /**
     * 添加关系
     */
    fun addRelation(entity1: String, relation: String, entity2: String, weight: Double = 1.0) {
        // 确保两个实体都存在
        if (!entityIndex.containsKey(entity1)) {
            addEntity(entity1, "unknown")
        }
        if (!entityIndex.containsKey(entity2)) {
            addEntity(entity2, "unknown")
        }

        val e1Id = entityIndex[entity1]!!
        val e2Id = entityIndex[entity2]!!

        // Relations are not deduplicated, so adding the same triple twice stores two entries.
        relations.add(Relation(e1Id, relation, e2Id, weight))
    }

    /**
     * 查找相关实体（BFS）
     */
    fun findRelated(entityName: String, maxDepth: Int = 2): List<RelatedEntity> {
        // An unknown name gives an empty list rather than an error.
        val entityId = entityIndex[entityName] ?: return emptyList()

        // The start node is marked visited up front, so it is never reported as related to itself.
        val visited = mutableSetOf(entityId)
        val queue = mutableListOf(Pair(entityId, 0))
        val related = mutableListOf<RelatedEntity>()

        while (queue.isNotEmpty()) {
            // Taking from the front makes the list a FIFO queue, so nodes come out in order of
            // depth.
            val (currentId, depth) = queue.removeAt(0)

            // Nodes at maxDepth are not expanded. The default of 2 returns neighbours and
            // neighbours of neighbours, and a maxDepth of 0 or less returns nothing.
            if (depth >= maxDepth) continue

            // Every relation is scanned for each dequeued node. Each entity is reported once, with
            // the first relation that reached it.
            for (rel in relations) {
                if (rel.entity1Id == currentId && !visited.contains(rel.entity2Id)) {
                    visited.add(rel.entity2Id)
                    queue.add(Pair(rel.entity2Id, depth + 1))

                    val entity = entities[rel.entity2Id]
                    if (entity != null) {
                        related.add(RelatedEntity(
                            entity = entity.name,
                            relation = rel.relation,
                            depth = depth + 1,
                            weight = rel.weight
                        ))
                    }
                } else if (rel.entity2Id == currentId && !visited.contains(rel.entity1Id)) {
                    // Reached through an incoming edge, so the label is made passive. For example,
                    // from "A喜欢B", querying B yields A with "被喜欢".
                    visited.add(rel.entity1Id)
                    queue.add(Pair(rel.entity1Id, depth + 1))

                    val entity = entities[rel.entity1Id]
                    if (entity != null) {
                        related.add(RelatedEntity(
                            entity = entity.name,
                            relation = "被${rel.relation}",
                            depth = depth + 1,
                            weight = rel.weight
                        ))
                    }
                }
            }
        }

        return related
    }

    /**
     * 从文本中提取实体关系
     * 简单的关键词匹配规则
     */
    fun extractFromText(text: String): List<Triple<String, String, String>> {
        val triples = mutableListOf<Triple<String, String, String>>()

        // 模式1: "A喜欢B" / "A爱B" / "A讨厌B"
        val patterns = listOf(
            Pair(Regex("(.{1,6})(喜欢|爱|讨厌|害怕)(.{1,10})"), { m: MatchResult -> Triple(m.groupValues[1].trim(), m.groupValues[2], m.groupValues[3].trim()) }),
            Pair(Regex("(.{1,6})(是|叫)(.{1,10})"), { m: MatchResult -> Triple(m.groupValues[1].trim(), m.groupValues[2], m.groupValues[3].trim()) }),
            Pair(Regex("(.{1,6})(在|去了|来自)(.{1,10})"), { m: MatchResult -> Triple(m.groupValues[1].trim(), m.groupValues[2], m.groupValues[3].trim()) }),
            Pair(Regex("(.{1,6})(有|拥有|买了)(.{1,10})"), { m: MatchResult -> Triple(m.groupValues[1].trim(), m.groupValues[2], m.groupValues[3].trim()) })
        )

        // Each pattern runs on its own over the whole text, so one clause can match several
        // patterns. For example, "小明喜欢猫" gives (小明, 喜欢, 猫).
        for ((pattern, extractor) in patterns) {
            for (match in pattern.findAll(text)) {
                try {
                    val triple = extractor(match)
                    // A part that contains any listed mark discards the whole match instead of
                    // being trimmed.
                    val punctuation = setOf('，', '。', '！', '？', ',', '.')
                    if (triple.first.isNotEmpty() && triple.second.isNotEmpty() && triple.third.isNotEmpty()
                        && triple.first.none { it in punctuation }
                        && triple.second.none { it in punctuation }
                        && triple.third.none { it in punctuation }) {
                        triples.add(triple)
                    }
                } catch (e: Exception) {
                    // 跳过提取失败的匹配
                }
            }
        }

        // Duplicates are possible, because nothing here checks for repeated triples.
        return triples
    }

    /**
     * 获取所有实体
     */
    fun getAllEntities(): List<Entity> = entities.values.toList()

    /**
     * 获取所有关系
     */
    fun getAllRelations(): List<Relation> = relations.toList()
}
