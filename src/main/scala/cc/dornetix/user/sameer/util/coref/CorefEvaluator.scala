package cc.dornetix.user.sameer.util.coref

/**
 * Pairwise, B-cubed and MUC scores of a predicted clustering against the true one. Both maps are
 * expected to hold the same mentions.
 */
object CorefEvaluator {

  /**
   * precision = precNumerator / precDenominator, recall = recallNumerator / recallDenominator, and
   * a ratio with a zero denominator counts as 1 (nothing to get wrong). `microAppend` pools the raw
   * counts of another metric; `macroAppend` adds its precision and recall with weight 1, so the
   * precision and recall become averages over the appended documents. f1 is the harmonic mean of
   * precision and recall (0 when both are 0).
   */
  class Metric {
    var precNumerator = 0.0
    var precDenominator = 0.0
    var recallNumerator = 0.0
    var recallDenominator = 0.0

    private def ratio(n: Double, d: Double) = if (d == 0.0) 1.0 else n / d
    def precision: Double = ratio(precNumerator, precDenominator)
    def recall: Double = ratio(recallNumerator, recallDenominator)
    def f1: Double = {
      val p = precision
      val r = recall
      if (p + r == 0.0) 0.0 else 2 * p * r / (p + r)
    }

    def microAppend(m: Metric) {
      precNumerator += m.precNumerator
      precDenominator += m.precDenominator
      recallNumerator += m.recallNumerator
      recallDenominator += m.recallDenominator
    }

    def macroAppend(m: Metric) {
      precNumerator += m.precision
      precDenominator += 1
      recallNumerator += m.recall
      recallDenominator += 1
    }

    def toString(name: String): String =
      "%-4s P %f (%.2f/%.2f)  R %f (%.2f/%.2f)  F1 %f".format(name, precision, precNumerator, precDenominator,
        recall, recallNumerator, recallDenominator, f1)

    override def toString = toString("")
  }

  private def metric(pn: Double, pd: Double, rn: Double, rd: Double) = {
    val m = new Metric
    m.precNumerator = pn
    m.precDenominator = pd
    m.recallNumerator = rn
    m.recallDenominator = rd
    m
  }

  /** Pairs of mentions placed in one entity: precision over predicted pairs, recall over true pairs. */
  object Pairwise {
    private def pairs(n: Int) = n.toDouble * (n - 1) / 2

    def evaluate[T](predicted: GenericEntityMap[T], truth: GenericEntityMap[T]): Metric = {
      var correct = 0.0
      for (e <- predicted.entities.values; (_, common) <- e.groupBy(truth.getEntity)) correct += pairs(common.size)
      metric(correct, predicted.entities.values.map(e => pairs(e.size)).sum,
        correct, truth.entities.values.map(e => pairs(e.size)).sum)
    }
  }

  /**
   * Per mention m: precision |pred(m) & true(m)| / |pred(m)| and recall |pred(m) & true(m)| / |true(m)|,
   * averaged over the mentions (numerators are the sums, denominators the mention counts).
   */
  object BCubed {
    def evaluate[T](predicted: GenericEntityMap[T], truth: GenericEntityMap[T]): Metric = {
      var pn = 0.0
      var rn = 0.0
      for (e <- predicted.entities.values; (trueId, common) <- e.groupBy(truth.getEntity)) {
        val c = common.size.toDouble
        pn += c * c / e.size
        rn += c * c / truth.getMentions(trueId).size
      }
      metric(pn, predicted.numMentions, rn, truth.numMentions)
    }
  }

  /**
   * Link-based (Vilain et al.): recall = sum over true entities K of (|K| - number of predicted
   * entities K is split into) / sum of (|K| - 1); precision is the same with the roles swapped.
   */
  object MUC {
    private def counts[T](key: GenericEntityMap[T], response: GenericEntityMap[T]): (Double, Double) = {
      var n = 0.0
      var d = 0.0
      for (k <- key.entities.values) {
        n += k.size - k.map(response.getEntity).size
        d += k.size - 1
      }
      (n, d)
    }

    def evaluate[T](predicted: GenericEntityMap[T], truth: GenericEntityMap[T]): Metric = {
      val (pn, pd) = counts(predicted, truth)
      val (rn, rd) = counts(truth, predicted)
      metric(pn, pd, rn, rd)
    }
  }
}
