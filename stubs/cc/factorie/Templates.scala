// Stand-in written from this project's callers: statistics, families, factors and templates.
package cc.factorie

import scala.collection.mutable.LinkedHashSet
import scala.reflect.ClassTag
import cc.factorie.la.{DenseVector, SparseVector, Vector}

/** Sufficient statistics: the outer product of its parts, flattened row-major. A part is a discrete value
 *  (one-hot over its domain) or a vector (e.g. a feature vector, whose length follows its domain). */
class Stat(val parts: Any*) {
  /** The active entries of the outer product: indices, values and the product's length. */
  lazy val elements: (Array[Int], Array[Double], Int) = {
    var idx = Array(0)
    var vals = Array(1.0)
    var n = 1
    for (p <- parts) {
      val (dim, is, xs) = p match {
        case d: DiscreteValue => (d.domain.size, Array(d.intValue), Array(1.0))
        case v: Vector => val es = v.activeElements.toArray; (v.length, es.map(_._1), es.map(_._2))
      }
      val ni = new Array[Int](idx.length * is.length)
      val nv = new Array[Double](ni.length)
      var k = 0
      for (a <- idx.indices; b <- is.indices) { ni(k) = idx(a) * dim + is(b); nv(k) = vals(a) * xs(b); k += 1 }
      idx = ni; vals = nv; n *= dim
    }
    (idx, vals, n)
  }
  lazy val vector: Vector = {
    val (idx, vals, n) = elements
    val v = new SparseVector(n)
    for (k <- idx.indices) v(idx(k)) = v(idx(k)) + vals(k)
    v
  }
  override def toString = parts.mkString("Stat(", ",", ")")
}
object Stat { def apply(parts: Any*) = new Stat(parts: _*) }

trait Family {
  type StatisticsType <: Stat
  def weights: Vector
  def statisticsVectorLength: Int
}

/** Scores statistics by a flat weight vector over `statisticsDomains` (row-major). */
trait DotFamily extends Family {
  type StatisticsType = Stat
  def statisticsDomains: Seq[DiscreteVectorDomain]
  private def dims = statisticsDomains.map(_.dimensionDomain.size)
  def statisticsVectorLength: Int = dims.product
  protected def newWeights(n: Int): Vector = new DenseVector(n)
  @volatile private var _weights: Vector = null
  @volatile private var _dims: Seq[Int] = null
  /** Sized when first used; when a domain has grown the weights are re-indexed in place to the new sizes. */
  def weights: Vector = { val d = dims; if (_weights != null && d == _dims) _weights else growWeights(d) }
  private def growWeights(d: Seq[Int]): Vector = synchronized {
    if (_weights == null) { _weights = newWeights(d.product); _dims = d }
    else if (d != _dims) {
      val moved = _weights.activeElements.filter(_._2 != 0.0).map(e => (DotFamily.reindex(e._1, _dims, d), e._2)).toList
      _weights.reset(d.product, moved)
      _dims = d
    }
    _weights
  }
  def score(s: StatisticsType): Double = {
    val (idx, vals, _) = s.elements
    val w = weights
    var r = 0.0
    for (k <- idx.indices) r += w(idx(k)) * vals(k)
    r
  }
  def weightIndex(is: Seq[Int]): Int = { val d = dims; is.zip(d).foldLeft(0)((acc, p) => acc * p._2 + p._1) }
  def weight(is: Int*): Double = weights(weightIndex(is))
  def setWeight(v: DiscreteValue, w: Double): Unit = weights(weightIndex(Seq(v.intValue))) = w
}
object DotFamily {
  def reindex(i: Int, from: Seq[Int], to: Seq[Int]): Int = {
    var rest = i
    val is = from.reverse.map(d => { val j = rest % d; rest /= d; j }).reverse
    is.zip(to).foldLeft(0)((acc, p) => acc * p._2 + p._1)
  }
}

/** Keeps only the weights that were set. */
trait SparseWeights extends DotFamily { override protected def newWeights(n: Int): Vector = new SparseVector(n) }

/** The neighbours' values of one factor. */
trait FactorValues { def toSeq: Seq[Any] }

/** One neighbour tuple of one family; equal to another factor of the same family with the same neighbours. */
trait Factor {
  def family: Template
  def variables: Seq[Variable]
  def valuesWith(assignment: scala.collection.Map[Variable, Any]): FactorValues
  def values: FactorValues = valuesWith(Map.empty)
  def statistics(v: FactorValues): Stat = { val f = family; f.statistics(v.asInstanceOf[f.Values]) }
  def statisticsWith(assignment: scala.collection.Map[Variable, Any]): Stat = statistics(valuesWith(assignment))
  def scoreWith(assignment: scala.collection.Map[Variable, Any]): Double = family.score(statisticsWith(assignment))
  def statistics: Stat = statisticsWith(Map.empty)
  def score: Double = scoreWith(Map.empty)
  override def equals(o: Any) = o match {
    case f: Factor => (f.family eq family) && f.variables.size == variables.size && f.variables.zip(variables).forall(p => p._1 eq p._2)
    case _ => false
  }
  override def hashCode = variables.foldLeft(System.identityHashCode(family))((h, v) => h * 31 + System.identityHashCode(v))
  override def toString = family.getClass.getSimpleName + variables.mkString(".Factor(", ",", ")")
}

trait Template extends DotFamily {
  type Values <: FactorValues
  def statistics(v: Values): Stat
  def factors(v: Variable): Iterable[Factor]
  def factors(vs: Iterable[Variable]): Seq[Factor] = {
    val s = new LinkedHashSet[Factor]
    for (v <- vs) s ++= factors(v)
    s.toSeq
  }
  protected def valueOf(v: Variable, assignment: scala.collection.Map[Variable, Any]): Any = assignment.getOrElse(v, v.value)
}

// ---- templates by number of neighbours (neighbours found by class) ----

class Values1[A](val _1: A) extends FactorValues { def toSeq = Seq(_1) }
class Values2[A, B](val _1: A, val _2: B) extends FactorValues { def toSeq = Seq(_1, _2) }
class Values3[A, B, C](val _1: A, val _2: B, val _3: C) extends FactorValues { def toSeq = Seq(_1, _2, _3) }
class Values4[A, B, C, D](val _1: A, val _2: B, val _3: C, val _4: D) extends FactorValues { def toSeq = Seq(_1, _2, _3, _4) }

abstract class Template2[N1 <: Variable, N2 <: Variable](implicit m1: ClassTag[N1], m2: ClassTag[N2]) extends Template {
  type Values = Values2[N1#Value, N2#Value]
  val neighborClass1: Class[_] = m1.runtimeClass
  val neighborClass2: Class[_] = m2.runtimeClass
  def unroll1(v: N1): Iterable[cc.factorie.Factor]
  def unroll2(v: N2): Iterable[cc.factorie.Factor]
  def factors(v: Variable): Iterable[cc.factorie.Factor] = {
    val s = new LinkedHashSet[cc.factorie.Factor]
    if (neighborClass1.isInstance(v)) s ++= unroll1(v.asInstanceOf[N1])
    if (neighborClass2.isInstance(v)) s ++= unroll2(v.asInstanceOf[N2])
    s
  }
  class Factor(val _1: N1, val _2: N2) extends cc.factorie.Factor {
    def family = Template2.this
    def variables = Seq(_1, _2)
    def valuesWith(a: scala.collection.Map[Variable, Any]): Values =
      new Values2(valueOf(_1, a).asInstanceOf[N1#Value], valueOf(_2, a).asInstanceOf[N2#Value])
  }
  object Factor { def apply(n1: N1, n2: N2) = new Factor(n1, n2) }
  /** `new Family2.Factor(a, b)` builds a factor of this template. */
  val Family2: this.type = this
}

abstract class Template3[N1 <: Variable, N2 <: Variable, N3 <: Variable](implicit m1: ClassTag[N1], m2: ClassTag[N2], m3: ClassTag[N3]) extends Template {
  type Values = Values3[N1#Value, N2#Value, N3#Value]
  val neighborClass1: Class[_] = m1.runtimeClass
  val neighborClass2: Class[_] = m2.runtimeClass
  val neighborClass3: Class[_] = m3.runtimeClass
  def unroll1(v: N1): Iterable[cc.factorie.Factor]
  def unroll2(v: N2): Iterable[cc.factorie.Factor]
  def unroll3(v: N3): Iterable[cc.factorie.Factor]
  def factors(v: Variable): Iterable[cc.factorie.Factor] = {
    val s = new LinkedHashSet[cc.factorie.Factor]
    if (neighborClass1.isInstance(v)) s ++= unroll1(v.asInstanceOf[N1])
    if (neighborClass2.isInstance(v)) s ++= unroll2(v.asInstanceOf[N2])
    if (neighborClass3.isInstance(v)) s ++= unroll3(v.asInstanceOf[N3])
    s
  }
  class Factor(val _1: N1, val _2: N2, val _3: N3) extends cc.factorie.Factor {
    def family = Template3.this
    def variables = Seq(_1, _2, _3)
    def valuesWith(a: scala.collection.Map[Variable, Any]): Values =
      new Values3(valueOf(_1, a).asInstanceOf[N1#Value], valueOf(_2, a).asInstanceOf[N2#Value], valueOf(_3, a).asInstanceOf[N3#Value])
  }
  object Factor { def apply(n1: N1, n2: N2, n3: N3) = new Factor(n1, n2, n3) }
}

abstract class Template4[N1 <: Variable, N2 <: Variable, N3 <: Variable, N4 <: Variable](implicit m1: ClassTag[N1], m2: ClassTag[N2], m3: ClassTag[N3], m4: ClassTag[N4]) extends Template {
  type Values = Values4[N1#Value, N2#Value, N3#Value, N4#Value]
  val neighborClass1: Class[_] = m1.runtimeClass
  val neighborClass2: Class[_] = m2.runtimeClass
  val neighborClass3: Class[_] = m3.runtimeClass
  val neighborClass4: Class[_] = m4.runtimeClass
  def unroll1(v: N1): Iterable[cc.factorie.Factor]
  def unroll2(v: N2): Iterable[cc.factorie.Factor]
  def unroll3(v: N3): Iterable[cc.factorie.Factor]
  def unroll4(v: N4): Iterable[cc.factorie.Factor]
  def factors(v: Variable): Iterable[cc.factorie.Factor] = {
    val s = new LinkedHashSet[cc.factorie.Factor]
    if (neighborClass1.isInstance(v)) s ++= unroll1(v.asInstanceOf[N1])
    if (neighborClass2.isInstance(v)) s ++= unroll2(v.asInstanceOf[N2])
    if (neighborClass3.isInstance(v)) s ++= unroll3(v.asInstanceOf[N3])
    if (neighborClass4.isInstance(v)) s ++= unroll4(v.asInstanceOf[N4])
    s
  }
  class Factor(val _1: N1, val _2: N2, val _3: N3, val _4: N4) extends cc.factorie.Factor {
    def family = Template4.this
    def variables = Seq(_1, _2, _3, _4)
    def valuesWith(a: scala.collection.Map[Variable, Any]): Values =
      new Values4(valueOf(_1, a).asInstanceOf[N1#Value], valueOf(_2, a).asInstanceOf[N2#Value], valueOf(_3, a).asInstanceOf[N3#Value], valueOf(_4, a).asInstanceOf[N4#Value])
  }
  object Factor { def apply(n1: N1, n2: N2, n3: N3, n4: N4) = new Factor(n1, n2, n3, n4) }
}

// ---- dot statistics: markers naming the statistics' types; the TemplateWithDotStatistics classes default to the neighbours' values ----

trait DotStatistics1[S1] extends DotFamily
trait DotStatistics2[S1, S2] extends DotFamily
trait DotStatistics3[S1, S2, S3] extends DotFamily
trait DotStatistics4[S1, S2, S3, S4] extends DotFamily

abstract class TemplateWithDotStatistics2[N1 <: DiscreteVectorVar : ClassTag, N2 <: DiscreteVectorVar : ClassTag]
  extends Template2[N1, N2] with DotStatistics2[N1#Value, N2#Value] {
  def statistics(v: Values): Stat = Stat(v._1, v._2)
}
abstract class TemplateWithDotStatistics3[N1 <: DiscreteVectorVar : ClassTag, N2 <: DiscreteVectorVar : ClassTag, N3 <: DiscreteVectorVar : ClassTag]
  extends Template3[N1, N2, N3] with DotStatistics3[N1#Value, N2#Value, N3#Value] {
  def statistics(v: Values): Stat = Stat(v._1, v._2, v._3)
}
abstract class TemplateWithDotStatistics4[N1 <: DiscreteVectorVar : ClassTag, N2 <: DiscreteVectorVar : ClassTag, N3 <: DiscreteVectorVar : ClassTag, N4 <: DiscreteVectorVar : ClassTag]
  extends Template4[N1, N2, N3, N4] with DotStatistics4[N1#Value, N2#Value, N3#Value, N4#Value] {
  def statistics(v: Values): Stat = Stat(v._1, v._2, v._3, v._4)
}
