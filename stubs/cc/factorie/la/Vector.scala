// Stand-in written from this project's callers: the vectors used for weights, statistics and feature values.
package cc.factorie.la

/**
 * Vectors of doubles by index, in three kinds: DenseVector backs every index with an array,
 * SparseVector keeps only the entries that were set in an open-addressed hash table, and
 * SparseBinaryVector keeps the set of indices equal to one. dot and += both walk active elements,
 * and dot iterates whichever side has the smaller active domain.
 */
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

/** Keeps only the entries that were set (open addressing over primitive arrays). */
class SparseVector(n: Int) extends Vector {
  private var len = n
  private var keys = Array.fill(16)(-1)
  private var vals = new Array[Double](16)
  private var used = 0
  private def slot(i: Int): Int = {
    val mask = keys.length - 1
    var h = (i * 0x9E3779B9) >>> 7 & mask
    while (keys(h) != -1 && keys(h) != i) h = (h + 1) & mask
    h
  }
  def length = len
  def apply(i: Int) = { val h = slot(i); if (keys(h) == i) vals(h) else 0.0 }
  def update(i: Int, v: Double) {
    val h = slot(i)
    if (keys(h) == i) vals(h) = v
    else { keys(h) = i; vals(h) = v; used += 1; if (used * 2 > keys.length) rehash(keys.length * 2) }
  }
  private def rehash(size: Int) {
    val (ks, vs) = (keys, vals)
    keys = Array.fill(size)(-1); vals = new Array[Double](size); used = 0
    for (k <- ks.indices; if ks(k) != -1) update(ks(k), vs(k))
  }
  def activeDomain: Iterable[Int] = keys.filter(_ != -1).toSeq
  def activeDomainSize = used
  override def activeElements = keys.indices.iterator.filter(keys(_) != -1).map(k => (keys(k), vals(k)))
  private[factorie] def reset(n: Int, elems: Seq[(Int, Double)]) {
    len = n; keys = Array.fill(16)(-1); vals = new Array[Double](16); used = 0
    for ((i, v) <- elems) update(i, v)
  }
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
  override def activeElements = s.iterator.map(i => (i, 1.0))
  def activeDomainSize = s.size
  private[factorie] def reset(n: Int, elems: Seq[(Int, Double)]) { len = n; s.clear(); for ((i, v) <- elems if v != 0.0) s += i }
}
