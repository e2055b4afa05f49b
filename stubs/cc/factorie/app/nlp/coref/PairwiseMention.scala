// Stand-in written from this project's callers: mentions, their entities and the pairwise coreference labels between them.
package cc.factorie.app.nlp.coref

import scala.collection.mutable.ArrayBuffer
import cc.factorie.{BooleanDomain, LabelVariable}
import cc.factorie.app.nlp.{Attr, Document, Sentence, Token, TokenSpan}

/** A mention of the tokens start until start+length (document indices); registers itself with the document. */
class PairwiseMention(doc: Document, startIndex: Int, numTokens: Int) extends TokenSpan(doc, startIndex, numTokens) {
  doc.addSpan(this)
  /** The head token; `headToken` is the last token until it is set. */
  var _head: Token = null
  def headToken: Token = if (_head != null) _head else last
  var parentEntity: Entity = null
  val edges = new ArrayBuffer[PairwiseLabel]
  /** The sentence of the first token (null when it has none). */
  def sentence: Sentence = head.sentence
}

/** An entity: the mentions that corefer. */
class Entity {
  val attr = new Attr
  val mentions = new ArrayBuffer[PairwiseMention]
}

/** Whether two mentions corefer; the initial value is the target. */
class PairwiseLabel(val m1: PairwiseMention, val m2: PairwiseMention, isCoref: Boolean) extends LabelVariable[Boolean](isCoref) {
  def domain = BooleanDomain
  def booleanValue: Boolean = categoryValue
  /** The other mention of the pair, if `m` is one of them. */
  def other(m: PairwiseMention): Option[PairwiseMention] = if (m == m1) Some(m2) else if (m == m2) Some(m1) else None
}
