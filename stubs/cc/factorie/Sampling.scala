// Stand-in written from this project's callers: setting-by-setting sampling, SampleRank training with AROW updates, greedy maximization.
package cc.factorie

import scala.collection.mutable.HashMap

/** Scores an assignment of variables (higher is better). */
trait Objective { def score(vars: Iterable[Variable]): Double }

/** The number of variables at their target value. */
object HammingLossObjective extends Objective {
  def score(vars: Iterable[Variable]): Double = vars.count {
    case v: VarWithTargetValue => v.valueIsTarget
    case _ => false
  }
}

/** One setting of a variable: its value, the score of the model's factors touching the variable, and the objective's score. */
class Proposal(val variable: MutableDiscreteVar, val value: DiscreteValue, val modelScore: Double, val objectiveScore: Double)

/** Shared by the sampler and the update rules mixed into it. */
trait SettingsSampler {
  def model: TemplateModel
  def objective: Objective
  /** Called with every variable's proposals before one is chosen. */
  def proposalsHook(proposals: Seq[Proposal]): Unit = {}
  /** Lets a subclass change a family's gradient in place before it is used. */
  def projectGradient(family: DotFamily, grad: la.Vector): Unit = {}
}

/** For each variable, scores every setting (set through a DiffList, then undone) and moves to one sampled in proportion to exp(model score). */
class VariableSettingsSampler[V <: MutableDiscreteVar](val model: TemplateModel, val objective: Objective = null) extends SettingsSampler {
  def proposals(v: V): Seq[Proposal] = {
    val factors = model.factors(Seq(v))
    v.domain.values.map(value => {
      val d = new DiffList
      v.set(value)(d)
      val p = new Proposal(v, value, factors.map(_.score).sum, if (objective == null) 0.0 else objective.score(Seq(v)))
      d.undo()
      p
    })
  }
  def process(v: V): Unit = {
    val ps = proposals(v)
    proposalsHook(ps)
    val max = ps.map(_.modelScore).max
    val weights = ps.map(p => math.exp(p.modelScore - max))
    var r = random.nextDouble * weights.sum
    val chosen = ps.zip(weights).find { case (_, w) => r -= w; r <= 0 }.map(_._1).getOrElse(ps.last)
    v.set(chosen.value)(null)
  }
  def processAll(vs: Iterable[V]): Unit = vs.foreach(process)
}

/** Compares the objective's best setting with the model's best among the settings the objective ranks lower, and
 *  updates when the model does not score the former higher by at least `margin`: the gradient of each family is its
 *  statistics at the objective's best minus those at the other setting. */
trait SampleRank extends SettingsSampler {
  var margin = 1.0
  override def proposalsHook(proposals: Seq[Proposal]): Unit = {
    super.proposalsHook(proposals)
    val objectiveBest = proposals.maxBy(_.objectiveScore)
    val worse = proposals.filter(_.objectiveScore < objectiveBest.objectiveScore)
    if (worse.isEmpty) return
    val modelBest = worse.maxBy(_.modelScore)
    if (objectiveBest.modelScore < modelBest.modelScore + margin) {
      val grads = new HashMap[DotFamily, la.Vector]
      def add(p: Proposal, scale: Double) =
        for (f <- model.factors(Seq(p.variable))) {
          val s = f.statisticsWith(Map[Variable, Any](p.variable -> p.value)).vector
          grads.getOrElseUpdate(f.family, new la.SparseVector(s.length)).+=(s, scale)
        }
      add(objectiveBest, 1.0)
      add(modelBest, -1.0)
      for ((family, grad) <- grads) projectGradient(family, grad)
      updateWeights(grads)
    }
  }
  def updateWeights(gradients: scala.collection.Map[DotFamily, la.Vector]): Unit
}

/** AROW: a confidence variance per weight (starting at 1); each update moves the weights along the variance-scaled
 *  gradient x by alpha = max(0, 1 - w.x) / (x'Sx + r) and shrinks the variances, S_i -= (S_i x_i)^2 / (x'Sx + r). */
trait AROWUpdates extends SampleRank {
  var regularizer = 1.0
  private val variances = new HashMap[DotFamily, HashMap[Int, Double]]
  def updateWeights(gradients: scala.collection.Map[DotFamily, la.Vector]): Unit = {
    def sigma(f: DotFamily) = variances.getOrElseUpdate(f, new HashMap[Int, Double])
    var margin = 0.0
    var confidence = 0.0
    for ((f, x) <- gradients; (i, xi) <- x.activeElements; if xi != 0.0) {
      margin += f.weights(i) * xi
      confidence += sigma(f).getOrElse(i, 1.0) * xi * xi
    }
    val loss = 1.0 - margin
    if (loss <= 0.0 || confidence == 0.0) return
    val beta = 1.0 / (confidence + regularizer)
    val alpha = loss * beta
    for ((f, x) <- gradients; (i, xi) <- x.activeElements; if xi != 0.0) {
      val s = sigma(f).getOrElse(i, 1.0)
      val w = f.weights
      w(i) = w(i) + alpha * s * xi
      sigma(f)(i) = s - beta * s * s * xi * xi
    }
  }
}

/** Iterated conditional modes: each round sets every variable to its best-scoring setting given the others. */
class SamplingMaximizer[V <: MutableDiscreteVar](val model: TemplateModel) {
  def infer(vars: Iterable[V], rounds: Int): Unit = {
    val sampler = new VariableSettingsSampler[V](model)
    var changed = true
    var round = 0
    while (changed && round < rounds) {
      changed = false
      for (v <- vars) {
        val ps = sampler.proposals(v)
        val best = ps.maxBy(_.modelScore)
        if (best.modelScore > ps.find(_.value.intValue == v.intValue).get.modelScore) { v.set(best.value)(null); changed = true }
      }
      round += 1
    }
  }
}
object SamplingMaximizer { def apply[V <: MutableDiscreteVar](model: TemplateModel) = new SamplingMaximizer[V](model) }
