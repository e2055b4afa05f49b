// Stand-in written from this project's callers: a token is a character range of its document's text.
package cc.factorie.app.nlp

import scala.reflect.ClassTag
import cc.factorie.app.nlp.parse.ParseTree

/** Appends itself to `document`. `stringEnd` is exclusive: `stringEnd - stringStart` is `length`. */
class Token(val document: Document, val stringStart: Int, length: Int) {
  val position: Int = document.synchronized { document.tokens += this; document.tokens.size - 1 }
  val attr = new Attr
  def stringEnd = stringStart + length
  lazy val string: String = document.string.substring(stringStart, stringEnd)
  /** Set when a Sentence covering this token is created; null before that. */
  var sentence: Sentence = null
  def sentencePosition: Int = position - sentence.start
  def hasPrev = position > 0
  def hasNext = position + 1 < document.length
  /** The previous / next token in the document, null at its ends. */
  def prev: Token = if (hasPrev) document(position - 1) else null
  def next: Token = if (hasNext) document(position + 1) else null
  def isPunctuation: Boolean = string.nonEmpty && string.forall(c => !Character.isLetterOrDigit(c) && !Character.isWhitespace(c))
  def containsDigit: Boolean = string.exists(Character.isDigit)
  /** The document's spans of class T that cover this token. */
  def spansOfClass[T <: TokenSpan](implicit m: ClassTag[T]): Seq[T] = document.spansOfClass[T].filter(s => s.start <= position && position <= s.end)
  private def tree: ParseTree = sentence.parse
  def parseParent: Token = tree.parent(this)
  def parseChildren: Seq[Token] = tree.children(sentencePosition)
  def parseLeftChildren: Seq[Token] = parseChildren.filter(_.position < position)
  def parseLabel = tree.label(sentencePosition)
  override def toString = "Token(" + position + ":" + string + ")"
}
