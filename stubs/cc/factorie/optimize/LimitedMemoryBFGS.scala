// Stand-in written from this project's callers: L-BFGS maximization of an optimizable value.
package cc.factorie.optimize

import scala.collection.mutable.ArrayBuffer

/** A value and its gradient at the current parameters. The number of parameters may grow (new ones start at zero). */
trait Optimizable {
  def numParameters: Int
  def getParameters: Array[Double]
  def setParameters(a: Array[Double]): Unit
  def value: Double
  def gradient: Array[Double]
}

object LimitedMemoryBFGS {
  case class StepTooSmallException(msg: String) extends Exception(msg)
}

/** Maximizes `optimizable` with limited-memory BFGS (two-loop recursion, backtracking line search). */
class LimitedMemoryBFGS(val optimizable: Optimizable) {
  import LimitedMemoryBFGS._
  val memory = 5
  val tolerance = 1e-5
  val gradientTolerance = 1e-6
  private val history = new ArrayBuffer[(Array[Double], Array[Double], Double)]   // (s, y, 1 / y.s), y = g_old - g_new
  var isConverged = false

  private def pad(a: Array[Double], n: Int) = if (a.length >= n) a else java.util.Arrays.copyOf(a, n)
  private def dot(a: Array[Double], b: Array[Double]) = { var s = 0.0; var i = 0; val n = math.min(a.length, b.length); while (i < n) { s += a(i) * b(i); i += 1 }; s }
  /** a += c * b (a at least as long as b). */
  private def axpy(a: Array[Double], c: Double, b: Array[Double]) = { var i = 0; while (i < b.length) { a(i) += c * b(i); i += 1 } }

  def postIteration(iter: Int): Unit = {}

  /** Runs up to n iterations; true when converged. */
  def optimize(n: Int): Boolean = {
    var f = optimizable.value
    var g = optimizable.gradient.clone
    var x = pad(optimizable.getParameters, g.length)
    println("L-BFGS initial value: " + f)
    for (iter <- 0 until n) {
      if (math.sqrt(dot(g, g)) <= gradientTolerance * math.max(1.0, math.sqrt(dot(x, x)))) { isConverged = true; return true }
      var fNew = 0.0
      var xNew: Array[Double] = null
      var accepted = false
      while (!accepted) {
        // direction: the approximate inverse (negative) Hessian times the gradient
        var d = g.clone
        val alphas = new Array[Double](history.size)
        for (k <- history.indices.reverse) { val (s, y, rho) = history(k); alphas(k) = rho * dot(s, d); axpy(d, -alphas(k), y) }
        if (history.nonEmpty) { val (s, y, _) = history.last; val gamma = dot(s, y) / dot(y, y); for (i <- d.indices) d(i) *= gamma }
        for (k <- history.indices) { val (s, y, rho) = history(k); val beta = rho * dot(y, d); axpy(d, alphas(k) - beta, s) }
        var slope = dot(g, d)
        if (slope <= 0.0) { history.clear(); d = g.clone; slope = dot(g, d) }
        // backtracking line search (Armijo)
        var step = if (history.isEmpty) math.min(1.0, 1.0 / math.sqrt(dot(d, d))) else 1.0
        var tries = 0
        while (!accepted && tries <= 10) {
          xNew = x.clone
          axpy(xNew, step, d)
          optimizable.setParameters(xNew)
          fNew = optimizable.value
          if (!fNew.isNaN && fNew >= f + 1e-4 * step * slope) accepted = true
          else { tries += 1; step *= 0.5 }
        }
        if (!accepted) {
          optimizable.setParameters(x)
          // retry once along the gradient itself before giving up
          if (history.nonEmpty) history.clear()
          else { println("L-BFGS: no improvement on value " + f + " along the gradient; stopping"); return false }
        }
      }
      val gNew = optimizable.gradient.clone
      val n2 = gNew.length
      xNew = pad(xNew, n2)
      val s = new Array[Double](n2); axpy(s, 1.0, xNew); axpy(s, -1.0, x)
      val y = pad(g, n2).clone; axpy(y, -1.0, gNew)
      val sy = dot(s, y)
      if (sy > 0) { history += ((s, y, 1.0 / sy)); if (history.size > memory) history.remove(0) }
      for (k <- history.indices) { val (hs, hy, r) = history(k); history(k) = (pad(hs, n2), pad(hy, n2), r) }
      val fOld = f
      x = xNew; g = gNew; f = fNew
      println("L-BFGS iteration " + iter + ": value " + f)
      postIteration(iter)
      if (2.0 * math.abs(f - fOld) <= tolerance * (math.abs(f) + math.abs(fOld) + 1e-10)) { isConverged = true; return true }
    }
    false
  }
}
