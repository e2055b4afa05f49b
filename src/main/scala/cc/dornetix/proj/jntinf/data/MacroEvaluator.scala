/*
 * Macro-averaged evaluation: it keeps one BooleanEvaluator per label in relevantDomain, scores
 * each decision one-vs-rest for every label, and averages each metric unweighted across labels.
 */
package cc.dornetix.proj.jntinf.data

import collection.mutable.HashMap

class MacroEvaluator[Value](val relevantDomain:Seq[Value]) extends Evaluator[Value] {

  val evaluators = new HashMap[Value,BooleanEvaluator]
  for (d <- relevantDomain){
    evaluators(d) = new BooleanEvaluator
  }

  def acc = evaluators.values.map(_.acc).sum / evaluators.size
  def f1 = evaluators.values.map(_.f1).sum / evaluators.size
  def recall = evaluators.values.map(_.recall).sum / evaluators.size
  def prec = evaluators.values.map(_.prec).sum / evaluators.size

  /**
   * Labels outside relevantDomain get no tallies. For example, with domain A,B,C, pred A and corr
   * B, A gets fp, B gets fn and C gets tn.
   */
  def addDecision(pred:Value, corr:Value) = {
    for (value <- relevantDomain){
      val eval = evaluators(value)
      if (value != pred && value != corr)
        eval.tn += 1
      else if (value == pred && value == corr)
        eval.tp += 1
      else if (value == pred)
        eval.fp += 1
      else eval.fn += 1
    }
  }

  def clear = evaluators.values.foreach(_.clear)

  override def toString = relevantDomain.map(d => "\n%s -> %s".format(d, evaluators(d))).mkString
}
