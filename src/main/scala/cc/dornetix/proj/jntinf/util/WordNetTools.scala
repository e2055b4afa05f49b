/*
 * Tests WordNet relations between senses through extJWNL: synonymy, antonymy, hypernymy and
 * sharing a non-generic hypernym. Each test comes at three levels: a synset pair, two synset lists
 * (true if any cross pair passes), and two words looked up under a part of speech. The word form
 * turns each word into its sense list and passes both lists on, and the list form calls the pair
 * test through areRelation. The lazy category lists read from MentionProperties.wndict on first
 * access.
 */
package cc.dornetix.proj.jntinf.util

import net.sf.extjwnl.data.list.PointerTargetNode
import net.sf.extjwnl.data.relationship.RelationshipFinder
import net.sf.extjwnl.data._
import net.sf.extjwnl.dictionary.Dictionary
import cc.dornetix.proj.jntinf.coref.MentionProperties

object WordNetTools {

  import scala.collection.JavaConverters._

  // true as soon as any pair of synsets from the two lists satisfies rel
  private def areRelation(synsets1: List[Synset], synsets2: List[Synset], rel: (Synset, Synset) => Boolean): Boolean = {
    synsets1.foreach(ss1 =>
      synsets2.foreach(ss2 => {
        // The return inside the nested closures leaves areRelation itself, so the scan stops at
        // the first match. An empty list on either side ends with false.
        if (rel(ss1, ss2)) return true
      })
    )
    false
  }

  /**
   * If either word has no index entry under pos, the result is false and rel is never called.
   */
  private def areRelation(dict: Dictionary, word1: String, word2: String, pos: POS, rel: (List[Synset], List[Synset]) => Boolean): Boolean = {
    val iw1 = dict.lookupIndexWord(pos, word1)
    val iw2 = dict.lookupIndexWord(pos, word2)
    if (iw1 != null && iw2 != null) {
      val synsets1 = iw1.getSenses.asScala.toList
      val synsets2 = iw2.getSenses.asScala.toList
      rel(synsets1, synsets2)
    } else false
  }

  /**
   * Gives Nil for a word not in the index, so callers can chain or concatenate without null
   * checks.
   */
  def lookupSynsets(dict: Dictionary, word: String, pos: POS): List[Synset] = {
    val iw = dict.lookupIndexWord(pos, word)
    if (iw == null) Nil
    else iw.getSenses.asScala.toList
  }

  lazy val perSynsets = lookupSynsets(MentionProperties.wndict, "person", POS.NOUN)
  lazy val gpeSynsets = lookupSynsets(MentionProperties.wndict, "political unit", POS.NOUN)
  lazy val locSynsets = lookupSynsets(MentionProperties.wndict, "location", POS.NOUN)
  lazy val orgSynsets = lookupSynsets(MentionProperties.wndict, "organization", POS.NOUN)
  lazy val weaSynsets = lookupSynsets(MentionProperties.wndict, "weapon", POS.NOUN)
  lazy val vehSynsets = lookupSynsets(MentionProperties.wndict, "vehicle", POS.NOUN)
  /**
   * Joins the senses of two phrases, so a facility match can come from either one.
   */
  lazy val facSynsets = lookupSynsets(MentionProperties.wndict, "industrial plant", POS.NOUN) ++ lookupSynsets(MentionProperties.wndict, "facility", POS.NOUN)

  /**
   * True only if the shallowest SIMILAR_TO relationship has depth 0. With no relationship found,
   * the result is false.
   */
  def areSynonyms(synset1: Synset, synset2: Synset): Boolean = {
    val rl = RelationshipFinder.findRelationships(synset1, synset2, PointerType.SIMILAR_TO)
    if (rl.size > 0) { // get the relationships with minimum depth (0 means synonym)
      val rel = rl.asScala.toList.minBy(_.getDepth)
      if (rel.getDepth == 0) return true
    }
    false
  }

  def areSynonyms(synsets1: List[Synset], synsets2: List[Synset]): Boolean = areRelation(synsets1, synsets2, {
    case (s1, s2) => areSynonyms(s1, s2)
  })

  def areSynonyms(dict: Dictionary, word1: String, word2: String, pos: POS): Boolean = areRelation(dict, word1, word2, pos, {
    case (l1, l2) => areSynonyms(l1, l2)
  })

  def areAntonyms(synset1: Synset, synset2: Synset): Boolean = {
    // Follows only synset1's antonym pointers, so the pair passes when synset2 is among synset1's
    // antonym targets.
    val ant1 = PointerUtils.getAntonyms(synset1).toArray(new Array[PointerTargetNode](0)).toList.map(_.getSynset)
    if (!ant1.isEmpty && ant1.exists(_ == synset2)) true else false
  }
  def areAntonyms(synsets1: List[Synset], synsets2: List[Synset]): Boolean = areRelation(synsets1, synsets2, {
    case (s1, s2) => areAntonyms(s1, s2)
  })
  def areAntonyms(dict: Dictionary, word1: String, word2: String, pos: POS): Boolean = areRelation(dict, word1, word2, pos, {
    case (l1, l2) => areAntonyms(l1, l2)
  })

  def areHypernyms(synset1: Synset, synset2: Synset): Boolean = {
    // Flattens every branch of synset1's hypernym tree into one list, so synset2 counts at any
    // ancestor distance. The check is then repeated with the roles swapped, so argument order does
    // not matter.
    val hyper1 = PointerUtils.getHypernymTree(synset1).toList.asScala.toList.flatMap(_.asScala.toList.map(_.getSynset))
    if (!hyper1.isEmpty && hyper1.exists(_ == synset2)) return true
    val hyper2 = PointerUtils.getHypernymTree(synset2).toList.asScala.toList.flatMap(_.asScala.toList.map(_.getSynset))
    if (!hyper2.isEmpty && hyper2.exists(_ == synset1)) return true
    false
  }
  def areHypernyms(synsets1: List[Synset], synsets2: List[Synset]): Boolean = areRelation(synsets1, synsets2, {
    case (s1, s2) => areHypernyms(s1, s2)
  })
  def areHypernyms(dict: Dictionary, word1: String, word2: String, pos: POS): Boolean = areRelation(dict, word1, word2, pos, {
    case (l1, l2) => areHypernyms(l1, l2)
  })

  // generic hypernyms that don't count when looking for a shared hypernym
  val ignoreHyper = List("entity", "abstraction", "physical entity", "object", "whole", "artifact", "group").reverse

  /**
   * Takes the shallowest HYPERNYM relationship between the two synsets. It fails if any synset on
   * that path contains an ignoreHyper word, for example a path that meets only at "entity".
   */
  def shareHypernyms(synset1: Synset, synset2: Synset): Boolean = {
    val rl = RelationshipFinder.findRelationships(synset1, synset2, PointerType.HYPERNYM)
    if (rl.size > 0) { // get the relationship with minimum depth
      val rel = rl.asScala.toList.minBy(_.getDepth)
      if (!rel.getNodeList.asScala.toList.exists(node => {val synset = node.getSynset; ignoreHyper.exists(synset.containsWord(_))})) return true
    }
    false
  }
  def shareHypernyms(synsets1: List[Synset], synsets2: List[Synset]): Boolean = areRelation(synsets1, synsets2, {
    case (s1, s2) => shareHypernyms(s1, s2)
  })
  def shareHypernyms(dict: Dictionary, word1: String, word2: String, pos: POS): Boolean = areRelation(dict, word1, word2, pos, {
    case (l1, l2) => shareHypernyms(l1, l2)
  })

}
