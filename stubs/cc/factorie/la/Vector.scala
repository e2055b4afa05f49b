// Stand-in written from this project's callers: the vectors used for weights, statistics and feature values.
package cc.factorie.la

import scala.collection.mutable.HashMap

trait Vector {
  def length: Int
  def size: Int = length
  def apply(i: Int): Double
  def update(i: Int, v: Double): Unit
  def activeDomain: Iterable[Int]
  def activeDomainSize: Int
  def activeElements: Iterator[(Int, Double)] = activeDomain.iterator.map(i => (i, apply(i)))
  def dot(v: Vector): Double = {
    var s = 0.0
    if (activeDomainSize <= v.activeDomainSize) for ((i, x) <- activeElements) s += x * v(i)
    else for ((i, x) <- v.activeElements) s += x * apply(i)
    s
  }
  def +=(v: Vector): Unit = +=(v, 1.0)
  def +=(v: Vector, scale: Double): Unit = for ((i, x) <- v.activeElements) update(i, apply(i) + scale * x)
  def oneNorm: Double = activeElements.map(e => math.abs(e._2)).sum
  def twoNorm: Double = math.sqrt(activeElements.map(e => e._2 * e._2).sum)
  /** Gives the vector a new length and contents (weights whose domains grew are re-indexed in place). */
  private[factorie] def reset(n: Int, elems: Seq[(Int, Double)]): Unit
  override def toString = activeElements.mkString(getClass.getSimpleName + "(", ", ", ")")
}

class DenseVector(n: Int) extends Vector {
  private var a = new Array[Double](n)
  def length = a.length
  def apply(i: Int) = if (i < a.length) a(i) else 0.0
  def update(i: Int, v: Double) { a(i) = v }
  def activeDomain = 0 until a.length
  def activeDomainSize = a.length
  private[factorie] def reset(n: Int, elems: Seq[(Int, Double)]) {
    val b = new Array[Double](n)
    for ((i, v) <- elems) b(i) = v
    a = b
  }
}

/** Keeps only the entries that were set. */
class SparseVector(n: Int) extends Vector {
  private var len = n
  private val m = new HashMap[Int, Double]
  def length = len
  def apply(i: Int) = m.getOrElse(i, 0.0)
  def update(i: Int, v: Double) = synchronized { m(i) = v }
  def activeDomain: Iterable[Int] = m.keys
  def activeDomainSize = m.size
  override def activeElements = m.iterator
  private[factorie] def reset(n: Int, elems: Seq[(Int, Double)]) { len = n; m.clear(); m ++= elems }
}

/** A 0/1 vector: the indices set to one. */
class SparseBinaryVector(n: Int) extends Vector {
  private var len = n
  private val s = new scala.collection.mutable.LinkedHashSet[Int]
  def length = len
  def apply(i: Int) = if (s.contains(i)) 1.0 else 0.0
  def update(i: Int, v: Double) { if (v != 0.0) s += i else s -= i }
  def +=(i: Int) { s += i }
  def activeDomain: Iterable[Int] = s
  def activeDomainSize = s.size
  private[factorie] def reset(n: Int, elems: Seq[(Int, Double)]) { len = n; s.clear(); for ((i, v) <- elems if v != 0.0) s += i }
}
