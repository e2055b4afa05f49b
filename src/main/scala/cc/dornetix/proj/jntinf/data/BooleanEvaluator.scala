/*
 * Tallies binary decisions as true/false positives and negatives. The metric methods recompute
 * precision, recall, F1 and accuracy from those tallies on each call.
 */
package cc.dornetix.proj.jntinf.data

class BooleanEvaluator extends Evaluator[Boolean]{
  var tp = 0.0
  var tn = 0.0
  var fp = 0.0
  var fn = 0.0

  /**
   * Precision defaults to 1.0 when nothing was predicted positive, and recall does the same when
   * no positives exist.
   */
  def prec = if (tp + fp == 0.0) 1.0 else tp / (tp + fp)
  def recall = if (tp + fn == 0.0) 1.0 else tp / (tp + fn)

  def f1 = {
    val r = recall
    val p = prec
    // Example: p = 0.5, r = 1.0 gives 2 * 0.5 / 1.5 = 0.667; p = r = 0 gives 0.
    if (p + r == 0.0) 0.0 else 2 * p * r / (p + r)
  }

  /**
   * With no decisions recorded this is 0/0, which gives NaN.
   */
  def acc = (tp + tn) / (tp + tn + fn + fp)

  def addDecision(pred:Boolean,corr:Boolean) = {
    if (corr) {
      if (pred) tp += 1
      else fn += 1
    } else {
      if (pred) fp += 1
      else tn += 1
    }
  }

  def clear = {tp = 0.0; tn = 0.0; fp = 0.0; fn = 0.0}
}
