// Stand-in written from this project's callers: likelihood pieces over BP lattices and the trainers that sum them.
package cc.factorie.bp

import scala.collection.mutable.{ArrayBuffer, HashMap}
import cc.factorie._
import cc.factorie.la.{DenseVector, SparseVector, Vector}
import cc.factorie.optimize.Optimizable

/** One term of a training objective: its value and its gradient per family. */
trait Piece {
  def valueAndGradient: (Double, Map[DotFamily, Vector])
}

/** The conditional log-likelihood of `vars` at their targets, the other neighbours held at their current values.
 *  Gradient: statistics at the targets minus those expected under the BP beliefs, for `families` only. */
class ModelPiece(val vars: Seq[DiscreteVar], val families: Seq[DotFamily], val infer: LatticeBP => Unit, val lattice: LatticeBP) extends Piece {
  private def targetOf(v: DiscreteVar): DiscreteValue = v match {
    case l: LabelVariable[_] => l.domain.getValue(l.target.intValue)
    case _ => v.value
  }
  def valueAndGradient: (Double, Map[DotFamily, Vector]) = {
    infer(lattice)
    val target: Map[Variable, Any] = lattice.variables.map(v => (v: Variable) -> targetOf(v)).toMap
    val grads = families.map(f => f -> (new SparseVector(f.weights.length): Vector)).toMap
    // exact on a forest; with cycles the Bethe estimate from unconverged beliefs is no bound, so there the value is the
    // log-belief of each factor at its targets (its gradient, with the incoming messages held fixed, is the one below)
    val exact = lattice.isForest
    def t(e: BPEdge) = target(e.node.variable).asInstanceOf[DiscreteValue].intValue
    var value = if (exact) -lattice.logZ else 0.0
    def add(g: Vector, s: Stat, scale: Double) = { val (idx, vals, _) = s.elements; for (k <- idx.indices) g(idx(k)) = g(idx(k)) + scale * vals(k) }
    for (bf <- lattice.factors) {
      val f = bf.factor
      val a = bf.indexOf(bf.edges.map(t))
      value += (if (exact) bf.table(a) else bf.logBelief(a))
      grads.get(f.family).foreach(g => {
        add(g, f.statisticsWith(target), 1.0)
        for (a <- bf.logBelief.indices) {
          val p = math.exp(bf.logBelief(a))
          if (p > 0.0) add(g, bf.stats(a), -p)
        }
      })
    }
    (value, grads)
  }
}

object ModelPiece {
  /** A piece over a lattice of the model's factors of `vars`; `lOpt` are the labels whose targets are observed (here: `vars`). */
  def apply(model: TemplateModel, vars: Seq[DiscreteVar], tfs: Seq[DotFamily], infer: LatticeBP => Unit, lOpt: Seq[DiscreteVar]): ModelPiece =
    new ModelPiece(lOpt, tfs, infer, new LatticeBP(model, vars.toSet) with SumProductLattice)
}

/** Sums the pieces' values and gradients over `families`, computed in parallel. The parameters are the families'
 *  weights: dense weights in place, sparse ones by the indices seen so far (their number only grows). */
class ParallelTrainer(val pieces: Seq[Piece], val families: Seq[DotFamily]) extends Optimizable {
  private val fams = families.toIndexedSeq
  private val isDense = fams.map(_.weights.isInstanceOf[DenseVector])
  private val offsets = fams.indices.scanLeft(0)((o, k) => o + (if (isDense(k)) fams(k).weights.length else 0))
  private val denseSize = offsets.last
  private val sparseKeys = new ArrayBuffer[(Int, Int)]
  private val sparsePos = new HashMap[(Int, Int), Int]
  private def register(k: Int, i: Int): Unit = if (!sparsePos.contains((k, i))) { sparsePos((k, i)) = denseSize + sparseKeys.size; sparseKeys += ((k, i)) }
  for (k <- fams.indices; if !isDense(k); i <- fams(k).weights.activeDomain) register(k, i)

  private var stale = true
  private var _value = 0.0
  private var _gradient: Array[Double] = null

  /** Called on each family's summed gradient (after regularization); may zero entries. */
  def projectGradient(family: DotFamily, grad: Vector): Unit = {}
  /** Adds a regularizer's gradient for `family` to `grad` and returns its value. */
  protected def regularize(family: DotFamily, grad: Vector): Double = 0.0

  def updateValueAndGradient: Unit = {
    val results = pieces.par.map(_.valueAndGradient).seq
    val grads = fams.map(f => if (f.weights.isInstanceOf[DenseVector]) new DenseVector(f.weights.length) else new SparseVector(f.weights.length))
    var value = 0.0
    for ((v, gs) <- results) {
      value += v
      for (k <- fams.indices; g <- gs.get(fams(k))) grads(k) += g
    }
    for (k <- fams.indices) {
      value += regularize(fams(k), grads(k))
      projectGradient(fams(k), grads(k))
      if (!isDense(k)) for ((i, x) <- grads(k).activeElements; if x != 0.0) register(k, i)
    }
    val a = new Array[Double](numParameters)
    for (k <- fams.indices; if isDense(k); i <- 0 until grads(k).length) a(offsets(k) + i) = grads(k)(i)
    for (((k, i), p) <- sparseKeys.zipWithIndex) a(denseSize + p) = grads(k)(i)
    _value = value
    _gradient = a
    stale = false
  }
  def numParameters: Int = denseSize + sparseKeys.size
  def getParameters: Array[Double] = {
    val a = new Array[Double](numParameters)
    for (k <- fams.indices; if isDense(k); w = fams(k).weights; i <- 0 until w.length) a(offsets(k) + i) = w(i)
    for (((k, i), p) <- sparseKeys.zipWithIndex) a(denseSize + p) = fams(k).weights(i)
    a
  }
  def setParameters(a: Array[Double]): Unit = {
    for (k <- fams.indices; if isDense(k); w = fams(k).weights; i <- 0 until w.length) w(i) = a(offsets(k) + i)
    for (((k, i), p) <- sparseKeys.zipWithIndex; if denseSize + p < a.length) fams(k).weights(i) = a(denseSize + p)
    stale = true
  }
  def value: Double = { if (stale) updateValueAndGradient; _value }
  def gradient: Array[Double] = { if (stale) updateValueAndGradient; _gradient }
}

/** Adds -|w|^2 / (2 sigmaSq) to the value and -w / sigmaSq to the gradient. */
trait L2Regularizer extends ParallelTrainer {
  def sigmaSq: Double
  override protected def regularize(family: DotFamily, grad: Vector): Double = {
    var v = 0.0
    for ((i, x) <- family.weights.activeElements; if x != 0.0) { grad(i) = grad(i) - x / sigmaSq; v -= x * x / (2 * sigmaSq) }
    v
  }
}

/** Stochastic gradient ascent over mini-batches of pieces.
 *  Step t moves the weights by learningRate / (1 + decay * t / numBatches) times the batch gradient; the batch
 *  objective includes -l2 * |w|^2 scaled by its share of the pieces. `maxSteps` caps the steps of one pass
 *  (None: the whole pass); `parallel` computes a batch's pieces in parallel; `initialStep` is the first step number. */
class SGDTrainer(val pieces: Seq[Piece], val families: Seq[DotFamily], val batchSize: Int, val learningRate: Double,
                 val decay: Double, val l2: Double, val maxSteps: Option[Int], val parallel: Boolean, val initialStep: Int) {
  val numBatches = (pieces.size + batchSize - 1) / batchSize
  var step = initialStep
  def projectGradient(family: DotFamily, grad: Vector): Unit = {}
  /** One pass over the pieces, batch after batch. */
  def iterate(): Unit = for (b <- 0 until maxSteps.fold(numBatches)(math.min(_, numBatches))) { doStep(step); step += 1 }
  /** Updates the weights from batch `i` (modulo the number of batches) and returns the batch objective before the update. */
  def doStep(i: Int): Double = {
    if (numBatches == 0) return 0.0
    val batch = pieces.slice((i % numBatches) * batchSize, (i % numBatches + 1) * batchSize)
    val results = if (parallel) batch.par.map(_.valueAndGradient).seq else batch.map(_.valueAndGradient)
    val share = batch.size.toDouble / pieces.size
    var value = results.map(_._1).sum
    val rate = learningRate / (1.0 + decay * (i - initialStep).toDouble / numBatches)
    for (f <- families) {
      val g: Vector = new SparseVector(f.weights.length)
      for ((_, gs) <- results; pg <- gs.get(f)) g += pg
      val w = f.weights
      for ((j, x) <- w.activeElements.toList; if x != 0.0) { g(j) = g(j) - 2 * l2 * share * x; value -= l2 * share * x * x }
      projectGradient(f, g)
      w += (g, rate)
    }
    value
  }
}
