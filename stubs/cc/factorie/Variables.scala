// Stand-in written from this project's callers: variables, values, domains and diffs.
package cc.factorie

import scala.collection.mutable.{ArrayBuffer, HashMap}
import cc.factorie.la.SparseBinaryVector

trait Variable {
  /** The type of this variable's value (read by templates for their typed `Values`). */
  type Value
  def value: Any
}

trait Diff { def variable: Variable; def undo(): Unit; def redo(): Unit }

class DiffList extends ArrayBuffer[Diff] {
  def undo(): Unit = reverseIterator.foreach(_.undo())
}

// ---- domains ----

trait DiscreteVectorDomain { def dimensionDomain: DiscreteDomain }

trait DiscreteDomain extends DiscreteVectorDomain {
  def size: Int
  def getValue(i: Int): DiscreteValue
  def values: Seq[DiscreteValue]
  def dimensionDomain: DiscreteDomain = this
}

/** Feature domains: the features are the categories of `dimensionDomain`. */
trait CategoricalVectorDomain[T] extends DiscreteVectorDomain {
  lazy val dimensionDomain: CategoricalDomain[T] = new CategoricalDomain[T]
}

/** Grows as categories are added; `index` adds a category it does not know. */
class CategoricalDomain[T] extends DiscreteDomain with CategoricalVectorDomain[T] {
  private val _values = new ArrayBuffer[CategoricalValue[T]]
  private val _indices = new HashMap[T, Int]
  override lazy val dimensionDomain: CategoricalDomain[T] = this
  protected def newValue(i: Int, c: T): CategoricalValue[T] = new CategoricalValue[T] {
    val intValue = i; val category = c; def domain = CategoricalDomain.this
  }
  def size = _values.size
  def index(c: T): Int = synchronized {
    _indices.getOrElseUpdate(c, { _values += newValue(_values.size, c); _values.size - 1 })
  }
  def +=(c: T): Unit = index(c)
  def ++=(cs: Iterable[T]): Unit = cs.foreach(index)
  def getValue(i: Int): CategoricalValue[T] = _values(i)
  def getValue(c: T): CategoricalValue[T] = _values(index(c))
  def getCategory(i: Int): T = _values(i).category
  def values: Seq[CategoricalValue[T]] = _values.toList
  def categoryValues: Seq[T] = _values.map(_.category).toList
  override def toString = getClass.getSimpleName + categoryValues.mkString("(", ",", ")")
}

object BooleanDomain extends CategoricalDomain[Boolean] {
  override protected def newValue(i: Int, c: Boolean): BooleanValue = new BooleanValue {
    val intValue = i; val category = c; def domain = BooleanDomain
  }
  this += false
  this += true
  override def getValue(i: Int): BooleanValue = super.getValue(i).asInstanceOf[BooleanValue]
  override def getValue(b: Boolean): BooleanValue = super.getValue(b).asInstanceOf[BooleanValue]
  def falseValue: BooleanValue = getValue(false)
  def trueValue: BooleanValue = getValue(true)
}

// ---- values ----

trait DiscreteValue { def intValue: Int; def domain: DiscreteDomain }

trait CategoricalValue[T] extends DiscreteValue {
  def category: T
  def domain: CategoricalDomain[T]
  override def toString = String.valueOf(category)
}
object CategoricalValue {
  /** A categorical value over the booleans comes from BooleanDomain, so it is a BooleanValue (`targetValue.booleanValue`). */
  implicit def toBooleanValue(v: CategoricalValue[Boolean]): BooleanValue = v.asInstanceOf[BooleanValue]
}

trait BooleanValue extends CategoricalValue[Boolean] { def booleanValue: Boolean = category }

/** The value of a feature vector variable: a 0/1 vector over its domain's dimensions (its length follows the domain). */
trait CategoricalVectorValue[T] { def domain: CategoricalVectorDomain[T] }

// ---- variables ----

/** A discrete variable is also a vector variable: its value is a one-hot vector over its domain. */
trait DiscreteVectorVar extends Variable

trait DiscreteVar extends DiscreteVectorVar {
  type Value <: DiscreteValue
  def domain: DiscreteDomain
  def value: DiscreteValue
  def intValue: Int = value.intValue
}

trait MutableDiscreteVar extends DiscreteVar {
  def set(newValue: DiscreteValue)(implicit d: DiffList): Unit
  /** The uncurried form (the dummy implicit only keeps the two forms apart after erasure). */
  def set(newValue: DiscreteValue, d: DiffList)(implicit e: DummyImplicit): Unit = set(newValue)(d)
  def setRandomly(random: scala.util.Random = cc.factorie.random, d: DiffList = null): Unit =
    set(domain.getValue(random.nextInt(domain.size)))(d)
}

trait VarWithTargetValue extends Variable { def setToTarget(implicit d: DiffList): Unit; def valueIsTarget: Boolean }

abstract class DiscreteVariable extends MutableDiscreteVar {
  protected var _intValue = 0
  override def intValue = _intValue
  def value: DiscreteValue = domain.getValue(_intValue)
  def set(newValue: DiscreteValue)(implicit d: DiffList): Unit = setIntValue(newValue.intValue, d)
  protected def setIntValue(i: Int, d: DiffList) {
    if (i != _intValue) {
      if (d != null) d += new DiscreteVariableDiff(_intValue, i)
      _intValue = i
    }
  }
  class DiscreteVariableDiff(oldIndex: Int, newIndex: Int) extends Diff {
    def variable = DiscreteVariable.this
    def undo() { _intValue = oldIndex }
    def redo() { _intValue = newIndex }
  }
}

abstract class CategoricalVariable[T](initial: T) extends DiscreteVariable {
  type Value = CategoricalValue[T]
  def domain: CategoricalDomain[T]
  _intValue = domain.index(initial)
  override def value: CategoricalValue[T] = domain.getValue(_intValue)
  def categoryValue: T = value.category
  def setCategory(c: T)(implicit d: DiffList): Unit = setIntValue(domain.index(c), d)
  override def toString = getClass.getSimpleName + "(" + categoryValue + ")"
}

/** A categorical variable with a gold value: the target is the initial value. */
abstract class LabelVariable[T](initial: T) extends CategoricalVariable[T](initial) with VarWithTargetValue {
  private val targetIndex = _intValue
  object target {
    def intValue: Int = targetIndex
    def value: CategoricalValue[T] = domain.getValue(targetIndex)
    def categoryValue: T = value.category
  }
  def targetValue: CategoricalValue[T] = target.value
  def setToTarget(implicit d: DiffList): Unit = setIntValue(targetIndex, d)
  def valueIsTarget: Boolean = _intValue == targetIndex
}

/** Binary features added by name; adding a feature grows its domain's dimensionDomain. */
abstract class BinaryFeatureVectorVariable[T] extends DiscreteVectorVar {
  type Value = SparseBinaryVector with CategoricalVectorValue[T]
  def domain: CategoricalVectorDomain[T]
  val value: SparseBinaryVector with CategoricalVectorValue[T] = new SparseBinaryVector(0) with CategoricalVectorValue[T] {
    override def length = domain.dimensionDomain.size
    def domain = BinaryFeatureVectorVariable.this.domain
  }
  def +=(c: T): Unit = value += domain.dimensionDomain.index(c)
  def ++=(cs: Iterable[T]): Unit = cs.foreach(+=)
  def activeDomain: Iterable[Int] = value.activeDomain
  def activeCategories: Seq[T] = value.activeDomain.map(domain.dimensionDomain.getCategory).toSeq
  override def toString = getClass.getSimpleName + activeCategories.mkString("(", ",", ")")
}
