// Stand-in written from this project's callers: a document is its text, its tokens, sentences and spans (mentions).
package cc.factorie.app.nlp

import scala.collection.mutable.ArrayBuffer
import scala.reflect.ClassTag

class Document(val name: String, val string: String) extends IndexedSeq[Token] {
  val attr = new Attr
  val tokens = new ArrayBuffer[Token]
  val sentences = new ArrayBuffer[Sentence]
  private val spans = new ArrayBuffer[TokenSpan]
  def apply(i: Int): Token = tokens(i)
  def length = tokens.length
  override def iterator = tokens.iterator
  /** Registers a span (done by the span's constructor). */
  def addSpan(s: TokenSpan): Unit = synchronized { spans += s }
  /** The spans of class T (or a subclass), in order of addition. */
  def spansOfClass[T <: TokenSpan](implicit m: ClassTag[T]): Seq[T] =
    synchronized { spans.filter(s => m.runtimeClass.isInstance(s)).map(_.asInstanceOf[T]).toList }
  override def equals(o: Any) = this eq o.asInstanceOf[AnyRef]
  override def hashCode = System.identityHashCode(this)
  override def toString = "Document(" + name + ": " + tokens.map(_.string).mkString(" ") + ")"
}
