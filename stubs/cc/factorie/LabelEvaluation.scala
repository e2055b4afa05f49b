// Stand-in written from this project's callers: accuracy and per-label precision, recall and F1 of label variables.
package cc.factorie

import scala.collection.mutable.HashMap

class LabelEvaluation[C](val domain: CategoricalDomain[C]) {
  private val tp, fp, fn = new HashMap[C, Int] { override def default(k: C) = 0 }
  private var correct, total = 0
  def +=(label: LabelVariable[C]): this.type = {
    val (guess, gold) = (label.categoryValue, label.target.categoryValue)
    total += 1
    if (guess == gold) { correct += 1; tp(gold) += 1 } else { fp(guess) += 1; fn(gold) += 1 }
    this
  }
  def accuracy: Double = correct.toDouble / total
  private def ratio(a: Int, b: Int) = if (b == 0) 0.0 else a.toDouble / b
  private def f(p: Double, r: Double) = if (p + r == 0) 0.0 else 2 * p * r / (p + r)
  /** Pooled over all labels. */
  def precision: Double = ratio(tp.values.sum, tp.values.sum + fp.values.sum)
  def recall: Double = ratio(tp.values.sum, tp.values.sum + fn.values.sum)
  def f1: Double = f(precision, recall)
  def precision(c: C): Double = ratio(tp(c), tp(c) + fp(c))
  def recall(c: C): Double = ratio(tp(c), tp(c) + fn(c))
  def f1(c: C): Double = f(precision(c), recall(c))
  override def toString = {
    val rows = for (c <- domain.categoryValues) yield
      "%-20s %8.4f %8.4f %8.4f %6d %6d %6d".format(c, precision(c), recall(c), f1(c), tp(c), fp(c), fn(c))
    ("%-20s %8s %8s %8s %6s %6s %6s".format("label", "prec", "recall", "f1", "tp", "fp", "fn") +: rows :+
      "%-20s %8.4f %8.4f %8.4f (accuracy %.4f, %d of %d)".format("OVERALL", precision, recall, f1, accuracy, correct, total)).mkString("\n")
  }
}
