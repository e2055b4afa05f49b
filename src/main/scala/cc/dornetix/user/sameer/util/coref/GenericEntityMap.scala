package cc.dornetix.user.sameer.util.coref

import scala.collection.mutable.{HashMap, HashSet}

/** A clustering of mentions: each mention belongs to one entity, named by a number. */
class GenericEntityMap[T] {
  val entities = new HashMap[Long, HashSet[T]]
  val reverseMap = new HashMap[T, Long]

  /** Puts the mention into the entity with this id (creating the entity if new). */
  def addMention(mention: T, entityId: Long) {
    entities.getOrElseUpdate(entityId, new HashSet[T]) += mention
    reverseMap(mention) = entityId
  }

  def numMentions: Int = reverseMap.size

  def getEntity(mention: T): Long = reverseMap(mention)

  def getMentions(entityId: Long): HashSet[T] = entities(entityId)

  /** Merges m2's entity into m1's; both mentions must have been added. */
  def addCoreferentPair(m1: T, m2: T) {
    val e1 = reverseMap(m1)
    val e2 = reverseMap(m2)
    if (e1 != e2) {
      val moved = entities.remove(e2).get
      for (m <- moved) reverseMap(m) = e1
      entities(e1) ++= moved
    }
  }
}
