// Stand-in written from this project's callers: a sentence is a token span that its tokens point to.
package cc.factorie.app.nlp

import cc.factorie.app.nlp.parse.ParseTree

/** Adds itself to the document's sentences and becomes the `sentence` of tokens start until start+length. */
class Sentence(doc: Document, startIndex: Int, numTokens: Int) extends TokenSpan(doc, startIndex, numTokens) {
  doc.synchronized { doc.sentences += this }
  for (t <- this) t.sentence = this
  def parse: ParseTree = attr[ParseTree]
  /** The token before / after `t` within this sentence, null at its ends. */
  def prev(t: Token): Token = if (t.position > start) document(t.position - 1) else null
  def next(t: Token): Token = if (t.position < end) document(t.position + 1) else null
}
