package cc.dornetix.user.sameer.util.coref

import org.junit.Test
import org.junit.Assert._

class CorefEvaluatorTest {
  val eps = 1e-9

  def clustering(clusters: Seq[String]*): GenericEntityMap[String] = {
    val map = new GenericEntityMap[String]
    // every mention starts alone, then each cluster is linked up with coreferent pairs
    for (c <- clusters; m <- c) map.addMention(m, map.numMentions)
    for (c <- clusters; m <- c.tail) map.addCoreferentPair(c.head, m)
    map
  }

  def check(m: CorefEvaluator.Metric, p: Double, r: Double) {
    assertEquals(p, m.precision, eps)
    assertEquals(r, m.recall, eps)
    assertEquals(if (p + r == 0) 0.0 else 2 * p * r / (p + r), m.f1, eps)
  }

  // truth {a,b,c} {d,e} {f} {g}; predicted {a,b} {c,d,e} {f,g}
  val truth = clustering(Seq("a", "b", "c"), Seq("d", "e"), Seq("f"), Seq("g"))
  val pred = clustering(Seq("a", "b"), Seq("c", "d", "e"), Seq("f", "g"))

  @Test def pairwise() {
    // true pairs ab ac bc de (4); predicted ab cd ce de fg (5); correct ab de (2)
    check(CorefEvaluator.Pairwise.evaluate(pred, truth), 2.0 / 5, 2.0 / 4)
  }

  @Test def bcubed() {
    // precision per mention: a 2/2, b 2/2, c 1/3, d 2/3, e 2/3, f 1/2, g 1/2 -> 14/3 over 7
    // recall per mention:    a 2/3, b 2/3, c 1/3, d 2/2, e 2/2, f 1/1, g 1/1 -> 17/3 over 7
    check(CorefEvaluator.BCubed.evaluate(pred, truth), 14.0 / 21, 17.0 / 21)
  }

  @Test def muc() {
    // recall: {a,b,c} split in 2 -> 3-2=1 of 2, {d,e} in 1 -> 1 of 1, singletons 0 of 0 -> 2/3
    // precision: {a,b} 1 of 1, {c,d,e} split in 2 -> 1 of 2, {f,g} split in 2 -> 0 of 1 -> 2/4
    check(CorefEvaluator.MUC.evaluate(pred, truth), 2.0 / 4, 2.0 / 3)
  }

  @Test def perfect() {
    for (m <- Seq(CorefEvaluator.Pairwise.evaluate(truth, truth), CorefEvaluator.BCubed.evaluate(truth, truth),
      CorefEvaluator.MUC.evaluate(truth, truth))) check(m, 1.0, 1.0)
  }

  @Test def macroVersusMicro() {
    // doc 1: pairwise 2/5 and 2/4 as above; doc 2: truth = predicted = {x,y}, 1/1 and 1/1
    val doc2 = clustering(Seq("x", "y"))
    val macroPW = new CorefEvaluator.Metric
    val microPW = new CorefEvaluator.Metric
    for (m <- Seq(CorefEvaluator.Pairwise.evaluate(pred, truth), CorefEvaluator.Pairwise.evaluate(doc2, doc2))) {
      macroPW.macroAppend(m)
      microPW.microAppend(m)
    }
    // macro: P = (0.4 + 1) / 2 = 0.7, R = (0.5 + 1) / 2 = 0.75
    check(macroPW, 0.7, 0.75)
    // micro: P = (2 + 1) / (5 + 1) = 0.5, R = (2 + 1) / (4 + 1) = 0.6
    check(microPW, 0.5, 0.6)
  }
}
