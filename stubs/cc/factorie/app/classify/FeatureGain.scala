// Stand-in written from this project's callers: labels with their binary features, and feature rankings over them.
package cc.factorie.app.classify

import scala.collection.mutable.{ArrayBuffer, HashMap}
import cc.factorie._

/** Labels and the function to each label's feature vector variable. */
class LabelList[L <: LabelVariable[_], F <: BinaryFeatureVectorVariable[_]](val labelToFeatures: L => F) extends ArrayBuffer[L]

/** Counts over the labels' target values and their binary features. */
abstract class FeatureRanking(labels: LabelList[_ <: LabelVariable[_], _ <: BinaryFeatureVectorVariable[_]]) {
  private val list = labels.asInstanceOf[LabelList[LabelVariable[_], BinaryFeatureVectorVariable[_]]]
  val numLabels = if (list.isEmpty) 0 else list.head.domain.size
  val total = list.size.toDouble
  val labelCounts = new Array[Double](numLabels)
  /** feature index -> count per label of the labels having it */
  val featureCounts = new HashMap[Int, Array[Double]]
  for (l <- list) {
    labelCounts(l.target.intValue) += 1
    for (i <- list.labelToFeatures(l).activeDomain) featureCounts.getOrElseUpdate(i, new Array[Double](numLabels))(l.target.intValue) += 1
  }
  private val featureDomain = if (list.isEmpty) null else list.labelToFeatures(list.head).domain.dimensionDomain
  def featureName(i: Int): String = String.valueOf(featureDomain.getCategory(i))
  protected def entropy(counts: Seq[Double]): Double = { val n = counts.sum; if (n == 0) 0.0 else counts.filter(_ > 0).map(c => -(c / n) * math.log(c / n)).sum }
  /** Information gain of a binary split of the labels whose counts per class are `withF` (having the feature) and `all`. */
  protected def gain(withF: Seq[Double], all: Seq[Double]): Double = {
    val without = all.zip(withF).map(p => p._1 - p._2)
    entropy(all) - (withF.sum / total) * entropy(withF) - (without.sum / total) * entropy(without)
  }
  protected def top(scores: Iterable[(Int, Double)], n: Int): Seq[(String, Double)] =
    scores.toList.sortBy(-_._2).take(n).map(p => (featureName(p._1), p._2))
}

/** Information gain of each feature about the label. */
class InfoGain(labels: LabelList[_ <: LabelVariable[_], _ <: BinaryFeatureVectorVariable[_]]) extends FeatureRanking(labels) {
  val scores = featureCounts.map(p => (p._1, gain(p._2, labelCounts)))
  def top(n: Int): Seq[(String, Double)] = top(scores, n)
}

/** Information gain of each feature about whether the label is one value or not. */
class PerLabelInfoGain(labels: LabelList[_ <: LabelVariable[_], _ <: BinaryFeatureVectorVariable[_]]) extends FeatureRanking(labels) {
  def scores(label: DiscreteValue): Iterable[(Int, Double)] = {
    val y = label.intValue
    val all = Seq(labelCounts(y), total - labelCounts(y))
    featureCounts.map(p => (p._1, gain(Seq(p._2(y), p._2.sum - p._2(y)), all)))
  }
  def top(label: DiscreteValue, n: Int): Seq[(String, Double)] = top(scores(label), n)
}

/** The log odds ratio of each feature being present in labels of one value against the others (counts smoothed by 0.5). */
class PerLabelLogOdds(labels: LabelList[_ <: LabelVariable[_], _ <: BinaryFeatureVectorVariable[_]]) extends FeatureRanking(labels) {
  def scores(label: DiscreteValue): Iterable[(Int, Double)] = {
    val y = label.intValue
    featureCounts.map(p => {
      val a = p._2(y); val c = p._2.sum - a
      val b = labelCounts(y) - a; val d = total - labelCounts(y) - c
      (p._1, math.log((a + 0.5) * (d + 0.5) / ((b + 0.5) * (c + 0.5))))
    })
  }
  def top(label: DiscreteValue, n: Int): Seq[(String, Double)] = top(scores(label), n)
}
