// Stand-in written from this project's callers: attributes of documents, tokens, sentences and mentions, keyed by class.
package cc.factorie.app.nlp

import scala.collection.mutable.LinkedHashMap
import scala.reflect.ClassTag

/** One value per class: `+=` replaces a value of the same class; lookup takes the class or any subclass of it. */
class Attr {
  private val map = new LinkedHashMap[Class[_], Any]
  def +=(x: Any): Unit = synchronized { map(x.getClass) = x }
  def get[T](implicit m: ClassTag[T]): Option[T] = synchronized {
    map.get(m.runtimeClass).orElse(map.values.find(v => m.runtimeClass.isInstance(v))).asInstanceOf[Option[T]]
  }
  /** The value of class T (or a subclass), or null when there is none. */
  def apply[T](implicit m: ClassTag[T]): T = get[T].getOrElse(null.asInstanceOf[T])
  def contains[T](implicit m: ClassTag[T]): Boolean = get[T].isDefined
  override def toString = map.values.mkString("Attr(", ",", ")")
}
