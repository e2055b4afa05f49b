// Stand-in written from this project's callers: a dependency tree over one sentence, with a label per token.
package cc.factorie.app.nlp.parse

import cc.factorie.{CategoricalDomain, CategoricalVariable}
import cc.factorie.app.nlp.{Sentence, Token}

object ParseTreeLabelDomain extends CategoricalDomain[String]

/** The dependency label of one token. */
class ParseTreeLabel(val tree: ParseTree, initial: String) extends CategoricalVariable[String](initial) {
  def domain = ParseTreeLabelDomain
}

object ParseTree {
  /** The parent index of a token attached to the root. */
  val rootIndex = -1
}

/** Indices are sentence positions. Every token starts attached to the root with label "". */
class ParseTree(val sentence: Sentence) {
  private val parents = Array.fill(sentence.length)(ParseTree.rootIndex)
  private val labels = Array.tabulate(sentence.length)(i => new ParseTreeLabel(this, ""))
  def parentIndex(i: Int): Int = parents(i)
  def setParent(i: Int, parentIndex: Int): Unit = parents(i) = parentIndex
  /** The parent token, or null for a token attached to the root. */
  def parent(i: Int): Token = if (parents(i) < 0) null else sentence(parents(i))
  def parent(t: Token): Token = parent(t.sentencePosition)
  def children(i: Int): Seq[Token] = (0 until parents.length).filter(parents(_) == i).map(sentence(_))
  def label(i: Int): ParseTreeLabel = labels(i)
  override def toString = sentence.indices.map(i =>
    "%d\t%s\t%d\t%s".format(i, sentence(i).string, parents(i), labels(i).categoryValue)).mkString("\n")
}
