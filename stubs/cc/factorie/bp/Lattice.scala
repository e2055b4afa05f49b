// Stand-in written from this project's callers: sum-product belief propagation over the discrete variables of a lattice.
package cc.factorie.bp

import scala.collection.mutable.{ArrayBuffer, HashMap, LinkedHashMap}
import cc.factorie._

/** A distribution over the values of a discrete domain. */
class DiscreteMarginal(val domain: DiscreteDomain, val probs: Array[Double]) {
  def probability(v: DiscreteValue): Double = probs(v.intValue)
  private def argmax(skip: Int): Int = {
    var best = -1
    for (i <- 0 until probs.length; if i != skip) if (best < 0 || probs(i) > probs(best)) best = i
    best
  }
  /** The most likely value. */
  def map: DiscreteValue = domain.getValue(argmax(-1))
  def isUniform: Boolean = probs.forall(p => math.abs(p - probs(0)) < 1e-10)
  /** The most likely value other than `default` when its probability reaches `t`, else `default`. */
  def mapWithThreshold(t: Double, default: DiscreteValue): DiscreteValue = {
    val i = argmax(default.intValue)
    if (i >= 0 && probs(i) >= t) domain.getValue(i) else default
  }
  override def toString = probs.mkString("Marginal(", ",", ")")
}

/** A variable that keeps a marginal (set from BP or from a fixed value). */
trait Marginal {
  private var _marginal: DiscreteMarginal = null
  def marginal: DiscreteMarginal = _marginal
  def setMarginal(m: DiscreteMarginal): Unit = { _marginal = m }
}

object BPUtil {
  /** All mass on `value`. */
  def deterministicMessage(v: DiscreteVar, value: DiscreteValue): DiscreteMarginal = {
    val p = new Array[Double](v.domain.size)
    p(value.intValue) = 1.0
    new DiscreteMarginal(v.domain, p)
  }
  def logSumExp(a: Array[Double]): Double = {
    val m = a.max
    if (m == Double.NegativeInfinity) m else m + math.log(a.map(x => math.exp(x - m)).sum)
  }
  def normalizeLog(a: Array[Double]): Unit = { val z = logSumExp(a); for (i <- a.indices) a(i) -= z }
}

/** Marks a lattice whose messages are sum-product (the only kind here). */
trait SumProductLattice extends LatticeBP

/** One free variable of a lattice. */
class BPNode(val variable: DiscreteVar) {
  val edges = new ArrayBuffer[BPEdge]
  var size = 0
  var logBelief: Array[Double] = null
  def marginal: DiscreteMarginal = new DiscreteMarginal(variable.domain, logBelief.map(math.exp))
  def reset(): Unit = size = variable.domain.size
  /** The message to one of its factors: the sum of the messages from its other factors. */
  def sendTo(e: BPEdge): Unit = {
    val m = new Array[Double](size)
    for (o <- edges; if o ne e; i <- 0 until size) m(i) += o.f2v(i)
    BPUtil.normalizeLog(m)
    e.v2f = m
  }
  def updateBelief(): Unit = {
    val m = new Array[Double](size)
    for (o <- edges; i <- 0 until size) m(i) += o.f2v(i)
    BPUtil.normalizeLog(m)
    logBelief = m
  }
}

class BPEdge(val factor: BPFactor, val node: BPNode, val pos: Int) {
  var v2f: Array[Double] = null
  var f2v: Array[Double] = null
}

/** One factor of a lattice over its free neighbours; the others are held at their current values. */
class BPFactor(val factor: Factor, nodes: Seq[BPNode]) {
  val edges = nodes.zipWithIndex.map(p => new BPEdge(this, p._1, p._2))
  var dims: Array[Int] = null
  var table: Array[Double] = null
  /** The statistics of each joint index; the neighbours held at their values do not change while a lattice is used. */
  var stats: Array[Stat] = null
  var logBelief: Array[Double] = null
  private val assignment = new HashMap[Variable, Any]
  /** The free neighbours' values of joint index `a` (row-major, first neighbour slowest). */
  def indices(a: Int): Array[Int] = {
    val is = new Array[Int](dims.length)
    var rest = a
    for (k <- dims.length - 1 to 0 by -1) { is(k) = rest % dims(k); rest /= dims(k) }
    is
  }
  def assignmentOf(a: Int): scala.collection.Map[Variable, Any] = {
    val is = indices(a)
    for (e <- edges) assignment(e.node.variable) = e.node.variable.domain.getValue(is(e.pos))
    assignment
  }
  def indexOf(is: Seq[Int]): Int = is.zip(dims).foldLeft(0)((acc, p) => acc * p._2 + p._1)
  /** Log potentials from the current weights; messages start uniform. */
  def reset(): Unit = {
    dims = edges.map(_.node.size).toArray
    if (stats == null) stats = Array.tabulate(dims.product)(a => factor.statisticsWith(assignmentOf(a)))
    table = stats.map(st => factor.family.score(st))
    for (e <- edges) { e.v2f = new Array[Double](e.node.size); e.f2v = new Array[Double](e.node.size) }
  }
  /** table(a) plus the messages from the free neighbours, leaving out edge `skip`. */
  private def scores(skip: BPEdge): Array[Double] = {
    val s = table.clone
    for (a <- s.indices) { val is = indices(a); for (e <- edges; if e ne skip) s(a) += e.v2f(is(e.pos)) }
    s
  }
  def sendTo(e: BPEdge): Unit = {
    val s = scores(e)
    val parts = Array.fill(e.node.size)(new ArrayBuffer[Double])
    for (a <- s.indices) parts(indices(a)(e.pos)) += s(a)
    val m = parts.map(p => BPUtil.logSumExp(p.toArray))
    BPUtil.normalizeLog(m)
    e.f2v = m
  }
  def updateBelief(): Unit = { val s = scores(null); BPUtil.normalizeLog(s); logBelief = s }
}

/** The free (discrete) variables `varying` and the factors around them. */
class LatticeBP(varying: Set[_ <: DiscreteVar]) {
  /** The model's factors of those variables. */
  def this(model: TemplateModel, vars: Set[_ <: DiscreteVar]) = { this(vars); createFactors(model.factors(vars)) }
  val nodes: LinkedHashMap[Variable, BPNode] = LinkedHashMap(varying.toSeq.map(v => (v: Variable) -> new BPNode(v)): _*)
  val bpFactors = new LinkedHashMap[Factor, BPFactor]
  var logZ = 0.0
  def node(v: Variable): BPNode = nodes(v)
  def variables: Iterable[DiscreteVar] = nodes.values.map(_.variable)
  /** Adds the factors not yet in the lattice; factors without a free neighbour are constants and left out. */
  def createFactors(fs: Iterable[Factor]): Unit =
    for (f <- fs; if !bpFactors.contains(f)) {
      val ns = f.variables.distinct.flatMap(nodes.get)
      if (ns.nonEmpty) {
        val bf = new BPFactor(f, ns)
        bpFactors(f) = bf
        bf.edges.foreach(e => e.node.edges += e)
      }
    }
  def factors: Iterable[BPFactor] = bpFactors.values
  /** Whether the graph of nodes and factors has no cycle: then BP is exact, and so is logZ. */
  def isForest: Boolean = {
    val parent = new HashMap[AnyRef, AnyRef]
    def find(x: AnyRef): AnyRef = { val p = parent.getOrElse(x, x); if (p eq x) x else { val r = find(p); parent(x) = r; r } }
    factors.forall(f => f.edges.forall(e => { val (a, b) = (find(f), find(e.node)); if (a eq b) false else { parent(a) = b; true } }))
  }
  def reset(): Unit = { nodes.values.foreach(_.reset()); factors.foreach(_.reset()) }
  /** Beliefs from the current messages, and the Bethe estimate of log Z (exact on trees). */
  def finish(): Unit = {
    for (n <- nodes.values; e <- n.edges) n.sendTo(e)
    nodes.values.foreach(_.updateBelief())
    factors.foreach(_.updateBelief())
    def negEntropy(b: Array[Double]) = b.map(l => if (l == Double.NegativeInfinity) 0.0 else math.exp(l) * l).sum
    logZ = factors.map(f => f.logBelief.indices.map(a => { val l = f.logBelief(a); if (l == Double.NegativeInfinity) 0.0 else math.exp(l) * (f.table(a) - l) }).sum).sum +
      nodes.values.map(n => (n.edges.size - 1) * negEntropy(n.logBelief)).sum
  }
  def setToMaxMarginal(vs: Iterable[MutableDiscreteVar]): Unit = vs.foreach(v => v.set(node(v).marginal.map)(null))
}

class InferencerBPWorker(lattice: LatticeBP) {
  /** Exact sum-product on a forest: from the leaves to a root and back, per connected part. Loopy BP when a part has a cycle. */
  def inferTreewise(): Unit = {
    if (!lattice.isForest) { inferLoopyBP(10); return }
    lattice.reset()
    val seen = new scala.collection.mutable.HashSet[AnyRef]
    val order = new ArrayBuffer[(AnyRef, BPEdge)]   // each item with the edge to its parent (null at a root), parents first
    for (root <- lattice.nodes.values; if !seen(root)) {
      seen += root
      val queue = scala.collection.mutable.Queue[(AnyRef, BPEdge)]((root, null))
      while (queue.nonEmpty) {
        val (item, up) = queue.dequeue()
        order += ((item, up))
        val edges = item match { case n: BPNode => n.edges; case f: BPFactor => f.edges }
        for (e <- edges; if e ne up) {
          val other: AnyRef = item match { case _: BPNode => e.factor; case _ => e.node }
          seen += other; queue += ((other, e))
        }
      }
    }
    def send(item: AnyRef, e: BPEdge) = item match { case n: BPNode => n.sendTo(e); case f: BPFactor => f.sendTo(e) }
    for ((item, up) <- order.reverseIterator; if up != null) send(item, up)
    for ((item, up) <- order) {
      val edges = item match { case n: BPNode => n.edges; case f: BPFactor => f.edges }
      for (e <- edges; if e ne up) send(item, e)
    }
    lattice.finish()
  }
  /** n rounds of flooding: every variable-to-factor message, then every factor-to-variable message. */
  def inferLoopyBP(n: Int): Unit = {
    lattice.reset()
    for (i <- 0 until n) {
      for (node <- lattice.nodes.values; e <- node.edges) node.sendTo(e)
      for (f <- lattice.factors; e <- f.edges) f.sendTo(e)
    }
    lattice.finish()
  }
  def inferParallelLoopyBP(n: Int): Unit = inferLoopyBP(n)
}
