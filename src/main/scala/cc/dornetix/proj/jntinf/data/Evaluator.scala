/*
 * Interface for evaluators that record predicted/correct pairs and report metrics; toString prints
 * all four metrics to four decimals.
 */
package cc.dornetix.proj.jntinf.data

trait Evaluator[Value] {
  def clear
  def addDecision(pred:Value,corr:Value)
  def prec:Double
  def recall:Double
  def f1:Double
  def acc:Double
  override def toString = "P: %1.4f, R: %1.4f, F1: %1.4f, acc: %1.4f".format(prec, recall, f1, acc)
}
