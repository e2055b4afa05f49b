// Stand-in written from this project's callers: a model is a list of template families whose weights it saves and loads.
package cc.factorie

import java.io.{File, PrintWriter}
import scala.collection.mutable.ArrayBuffer
import scala.reflect.ClassTag

class TemplateModel(ts: Template*) {
  val families = new ArrayBuffer[Template] ++= ts
  def ++=(fs: Iterable[Template]): Unit = families ++= fs
  def factors(vs: Iterable[Variable]): Seq[Factor] = families.flatMap(_.factors(vs)).distinct
  def score(vs: Iterable[Variable]): Double = factors(vs).map(_.score).sum
  def familiesOfClass[T](implicit m: ClassTag[T]): Seq[T] = families.filter(f => m.runtimeClass.isInstance(f)).map(_.asInstanceOf[T])

  private def fileOf(dir: String, i: Int, f: Template) = new File(dir, "%d-%s".format(i, f.getClass.getName))
  private def esc(s: String) = s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n")
  private def unesc(s: String) = "\\\\(.)".r.replaceAllIn(s, m => m.group(1) match { case "t" => "\t"; case "n" => "\n"; case c => java.util.regex.Matcher.quoteReplacement(c) })

  /** One file per family, in model order; one line per non-zero weight: the category of each statistics
   *  domain (tab-separated) and the weight. Written by category, so a load maps them onto the domains of that run. */
  def save(dir: String) {
    new File(dir).mkdirs()
    for ((f, i) <- families.zipWithIndex) {
      val out = new PrintWriter(fileOf(dir, i, f), "UTF-8")
      val domains = f.statisticsDomains.map(_.dimensionDomain)
      val dims = domains.map(_.size)
      for ((index, w) <- f.weights.activeElements; if w != 0.0) {
        var rest = index
        val is = dims.reverse.map(d => { val j = rest % d; rest /= d; j }).reverse
        val cats = is.zip(domains).map { case (j, d: CategoricalDomain[_]) => esc(String.valueOf(d.getCategory(j))); case (j, _) => j.toString }
        out.println((cats :+ w.toString).mkString("\t"))
      }
      out.close()
    }
  }

  /** Reads what `save` wrote; categories the domains do not know yet are added. */
  def load(dir: String) {
    for ((f, i) <- families.zipWithIndex) {
      val file = fileOf(dir, i, f)
      if (!file.exists) throw new Error("no weights for family " + i + " (" + f.getClass.getName + ") in " + dir)
      val domains = f.statisticsDomains.map(_.dimensionDomain)
      val entries = scala.io.Source.fromFile(file, "UTF-8").getLines().filter(_.nonEmpty).map(line => {
        val fields = line.split("\t", -1)
        val is = fields.init.zip(domains).map {
          case (c, d: CategoricalDomain[_]) => indexOf(d, unesc(c))
          case (c, _) => c.toInt
        }
        (is.toSeq, fields.last.toDouble)
      }).toList
      val w = f.weights
      w.activeDomain.toList.foreach(j => w(j) = 0.0)
      for ((is, x) <- entries) f.weights(f.weightIndex(is)) = x
    }
  }
  private def indexOf[T](d: CategoricalDomain[T], c: String): Int =
    d.categoryValues.indexWhere(x => String.valueOf(x) == c) match { case -1 => d.index(c.asInstanceOf[T]); case j => j }
}
