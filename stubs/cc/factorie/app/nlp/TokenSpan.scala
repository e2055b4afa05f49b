// Stand-in written from this project's callers: a run of consecutive tokens of one document (sentences and mentions).
package cc.factorie.app.nlp

/** `start` is the document index of the first token; `end` that of the last (inclusive). Equal only to itself. */
abstract class TokenSpan(val document: Document, val start: Int, override val length: Int) extends IndexedSeq[Token] {
  val attr = new Attr
  def end: Int = start + length - 1
  def apply(i: Int): Token = document(start + i)
  def tokens: IndexedSeq[Token] = this
  /** The token strings joined by single spaces. */
  def phrase: String = map(_.string).mkString(" ")
  /** The document text the span covers. */
  def string: String = if (length == 0) "" else document.string.substring(head.stringStart, last.stringEnd)
  override def equals(o: Any) = this eq o.asInstanceOf[AnyRef]
  override def hashCode = System.identityHashCode(this)
  override def toString = getClass.getSimpleName + "(" + start + "," + end + ":" + phrase + ")"
}
