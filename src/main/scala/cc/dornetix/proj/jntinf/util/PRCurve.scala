/*
 * Collects precision, recall and F1 measured at a series of thresholds into four parallel buffers,
 * then reports them. Every += overload funnels into the four-value form, so each call appends one
 * entry to all four buffers and they stay aligned by index. threshWithMax, writeToFile and the
 * plot methods read the buffers by index after collection.
 */
package cc.dornetix.proj.jntinf.util

import collection.mutable.{ArrayBuffer, Buffer}
import cc.dornetix.user.sameer.util.coref.CorefEvaluator
import java.io.PrintWriter
import cc.factorie.LabelEvaluation
import cc.dornetix.proj.jntinf.data.Evaluator
import cc.dornetix.user.sameer.util.plotting.Plotting

class PRCurve {
  val threshold: Buffer[Double] = new ArrayBuffer[Double]
  val precision: Buffer[Double] = new ArrayBuffer[Double]
  val recall: Buffer[Double] = new ArrayBuffer[Double]
  val f1: Buffer[Double] = new ArrayBuffer[Double]

  def +=(thresh: Double, p: Double, r: Double, f1: Double) {
    threshold += thresh
    precision += p
    recall += r
    // The parameter named f1 shadows the field, so the buffer has to be reached through this.
    this.f1 += f1
  }
  def +=(thresh:Double, m:CorefEvaluator.Metric):Unit = +=(thresh,m.precision,m.recall,m.f1)
  def +=[C](thresh:Double, m:LabelEvaluation[C]):Unit = +=(thresh,m.precision,m.recall,m.f1)
  def +=[V](thresh:Double, b:Evaluator[V]):Unit = +=(thresh,b.prec,b.recall,b.f1)

  // threshold of the first entry with the highest f1, NaN if there are none
  def threshWithMax:Double = {
    var max = Double.NegativeInfinity
    var maxThreshold = Double.NaN
    for (i <- 0 until f1.length) {
      // The strict comparison keeps the first of tied maxima, and a NaN f1 never compares greater,
      // so it is skipped.
      if (f1(i) > max) {
        max = f1(i)
        maxThreshold = threshold(i)
      }
    }
    maxThreshold
  }
  def writeToFile(filename: String) {
    val writer = new PrintWriter(filename)
    writer.println("# threshold, p, r, f1")
    // The buffers are public and mutable, so appending to one directly would break the
    // index-by-index output below.
    assert(threshold.length == precision.length)
    assert(threshold.length == recall.length)
    assert(threshold.length == f1.length)
    for (i <- 0 until threshold.length) {
      writer.println("%f\t%f\t%f\t%f".format(threshold(i),precision(i), recall(i), f1(i)))
    }
    writer.flush()
    writer.close()
  }
  def plotCurveToFile(filename:String): Unit = {
    // Precision is plotted against recall, one point per threshold in insertion order.
    val xyc = Plotting.xyCollection(recall, Seq(precision))
    Plotting.writeToPDF(filename,Plotting.createChart(xyc,"Precision/Recall Curve","Recall","Precision",true),400,300)
  }
  def plotLinesToFile(filename:String): Unit = {
    // All three metrics share the threshold x axis as separate series.
    val xyc = Plotting.xyCollection(threshold, Seq(precision, recall, f1))
    Plotting.writeToPDF(filename,Plotting.createChart(xyc,"Metric versus Threshold","Threshold","Accuracy",true),400,300)
  }
}
