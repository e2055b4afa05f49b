package cc.dornetix.proj.jntinf.data

import cc.dornetix.proj.jntinf.util.PRCurve
import org.junit.Assert._
import org.junit.Test

class EvaluatorTest {
  def check[V](e: Evaluator[V], p: Double, r: Double, f1: Double, acc: Double) =
    assertArrayEquals(Array(p, r, f1, acc), Array(e.prec, e.recall, e.f1, e.acc), 1e-9)

  @Test def booleanEvaluator() {
    val e = new BooleanEvaluator
    assertEquals((1.0, 1.0), (e.prec, e.recall)) // nothing predicted or expected yet
    // tp 1, fp 2, fn 1, tn 1
    for ((p, c) <- Seq((true, true), (true, false), (true, false), (false, true), (false, false))) e.addDecision(p, c)
    check(e, 1.0 / 3, 0.5, 0.4, 0.4)
    assertEquals("P: 0.3333, R: 0.5000, F1: 0.4000, acc: 0.4000", e.toString)
    e.clear
    e.addDecision(false, true)
    check(e, 1.0, 0.0, 0.0, 0.0)
    e.addDecision(true, false)
    check(e, 0.0, 0.0, 0.0, 0.0) // no true positive: F1 0, not NaN
  }

  @Test def microEvaluatorCountsAgainstTheBackground() {
    val e = new MicroEvaluator(Seq("A", "B", "O"), "O")
    // tp (A,A); fp (A,B) and (B,O); fn (O,A); tn (O,O)
    for ((p, c) <- Seq(("A", "A"), ("A", "B"), ("B", "O"), ("O", "A"), ("O", "O"))) e.addDecision(p, c)
    check(e, 1.0 / 3, 0.5, 0.4, 0.4)
  }

  @Test def macroEvaluatorAveragesOneVsRest() {
    val e = new MacroEvaluator(Seq("A", "B", "C"))
    for ((p, c) <- Seq(("A", "A"), ("A", "B"), ("B", "B"), ("C", "C"), ("C", "A"), ("B", "A"))) e.addDecision(p, c)
    // A: tp 1, fp 1, fn 2, tn 2 = P 1/2, R 1/3, F1 .4, acc 1/2; B: tp 1, fp 1, fn 1, tn 3 = 1/2, 1/2, 1/2, 2/3;
    // C: tp 1, fp 1, tn 4 = 1/2, 1, 2/3, 5/6
    check(e, 0.5, 11.0 / 18, (0.4 + 0.5 + 2.0 / 3) / 3, 2.0 / 3)
  }

  @Test def prCurveThreshWithMax() {
    val c = new PRCurve
    assertTrue(c.threshWithMax.isNaN)
    c += (0.1, 0, 0, Double.NaN)
    assertTrue(c.threshWithMax.isNaN)
    for ((t, f) <- Seq((0.2, 0.5), (0.3, 0.8), (0.4, Double.NaN), (0.5, 0.8), (0.6, 0.2))) c += (t, 0, 0, f)
    assertEquals(0.3, c.threshWithMax, 0.0)
    val e = new BooleanEvaluator
    e.addDecision(true, true)
    c += (0.7, e) // f1 1.0
    assertEquals(0.7, c.threshWithMax, 0.0)
  }
}
