// Stand-in written from this project's callers: the random source, the single-factor conversion and collection extras.
package cc

package object factorie {
  var random: scala.util.Random = new scala.util.Random(0)
  private var _seed = 0L
  def randomSeed: Long = _seed
  def randomSeed_=(seed: Long) { _seed = seed; random = new scala.util.Random(seed) }

  /** A single factor is usable where factors are expected (`unroll1 = Factor(...)`). */
  implicit def singleFactorIterable[F <: Factor](f: F): Iterable[F] = Seq(f)

  implicit class SeqExtras[T](val s: Seq[T]) extends AnyVal {
    /** A new sequence in random order (from `random`). */
    def shuffle: Seq[T] = random.shuffle(s)
  }
  implicit class IterableExtras[T](val s: Iterable[T]) extends AnyVal {
    /** The elements in increasing order of `f`. */
    def sortForward[B](f: T => B)(implicit o: Ordering[B]): Seq[T] = s.toSeq.sortBy(f)
  }
}
