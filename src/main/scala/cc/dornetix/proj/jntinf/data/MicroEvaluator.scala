/*
 * Micro-averaged evaluation that pools all labels into one BooleanEvaluator, with bg treated as
 * the negative label.
 */
package cc.dornetix.proj.jntinf.data

class MicroEvaluator[Value](val domain:Seq[Value], val bg:Value) extends Evaluator[Value] {
  val eval = new BooleanEvaluator
  def acc = eval.acc
  def f1 = eval.f1
  def recall = eval.recall
  def prec = eval.prec

  /**
   * Exactly one tally rises per call. A wrong non-bg prediction, such as pred A with corr B,
   * counts only as fp and not also as fn.
   */
  def addDecision(pred:Value,corr:Value) = {
    if (pred == bg && corr == bg)
      eval.tn += 1
    if (pred != bg && pred == corr)
      eval.tp += 1
    if (pred == bg && corr != bg)
      eval.fn += 1
    if (pred != bg && pred != corr)
      eval.fp += 1
  }
  def clear = eval.clear
}
