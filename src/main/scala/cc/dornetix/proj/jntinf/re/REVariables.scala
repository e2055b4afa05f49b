package cc.dornetix.proj.jntinf.re

import java.io.{PrintStream, PrintWriter}

import cc.factorie._
import cc.factorie.app.nlp.coref.PairwiseMention
import cc.factorie.app.nlp.{Document, Token}
import cc.factorie.app.strings
import cc.factorie.bp.Marginal
import cc.factorie.la.{SparseVector, Vector}
import cc.dornetix.proj.jntinf.data.{Evaluator, GoldRelations, MacroEvaluator, MicroEvaluator, PreProcess}
import cc.dornetix.proj.jntinf.ner.NERVariables
import cc.dornetix.proj.jntinf.persist.Serialization
import cc.dornetix.proj.jntinf.pos.PosTag
import cc.dornetix.proj.jntinf.util.PRCurve

import scala.collection.mutable.ArrayBuffer
import scala.math._

object REVariables {

  var coarseLabels = false

  val NoneLabel = "NONE"

  object RelationLabelDomain extends CategoricalDomain[String]

  // NONE is always part of the domain, as the default value of thresholded predictions
  RelationLabelDomain += NoneLabel

  class RelationLabel(val mention: RelationMention, labelStr: String) extends LabelVariable(labelStr) with Marginal {
    def domain = RelationLabelDomain
  }

  object RelationFeaturesDomain extends CategoricalVectorDomain[String]

  class Features(val mention: RelationMention) extends BinaryFeatureVectorVariable[String] {
    def domain = RelationFeaturesDomain

    /**
     * Reads only the text, the POS tags, the parse and the mention types: neither gold NER labels
     * nor gold relations (nor gold coreference) reach the features.
     */
    def compute: Unit = {
      val m1 = mention.arg1
      val m2 = mention.arg2
      val doc = m1.document
      val sentence = m1.sentence
      val t1 = PreProcess.getMentionType(m1)
      val t2 = PreProcess.getMentionType(m2)
      this += "BIAS"
      this += "MTYPE1-" + t1
      this += "MTYPE2-" + t2
      this += "MTYPES-" + t1 + "-" + t2

      // head words
      val h1 = word(m1.headToken)
      val h2 = word(m2.headToken)
      this += "HEAD1-" + h1
      this += "HEAD2-" + h2
      this += "HEADS-" + h1 + "-" + h2
      this += "HEAD-POS-" + m1.headToken.attr[PosTag].value + "-" + m2.headToken.attr[PosTag].value

      // order and nesting of the arguments
      if (m1.start <= m2.start && m1.end >= m2.end) this += "ARG1-CONTAINS-ARG2"
      else if (m2.start <= m1.start && m2.end >= m1.end) this += "ARG2-CONTAINS-ARG1"
      else this += (if (m1.start < m2.start) "ARG1-FIRST" else "ARG2-FIRST")

      // words between the arguments (none when they overlap), and around them
      val (first, second) = if (m1.start <= m2.start) (m1, m2) else (m2, m1)
      val between = (first.end + 1 until second.start).map(doc(_))
      this += "NUM-BETWEEN-" + bin(between.size, Seq(0, 1, 2, 3, 4, 6, 10, 15, 20))
      if (between.isEmpty) this += "NO-WORDS-BETWEEN"
      else {
        this ++= between.map(t => "BETWEEN-" + word(t))
        this += "BETWEEN-FIRST-" + word(between.head)
        this += "BETWEEN-LAST-" + word(between.last)
      }
      val numMentionsBetween = doc.spansOfClass[PairwiseMention].count(m => m.start > first.end && m.end < second.start)
      this += "MENTIONS-BETWEEN-" + bin(numMentionsBetween, Seq(0, 1, 2, 3, 5))
      if (first.start > sentence.start) this += "BEFORE-" + word(doc(first.start - 1))
      if (second.end < sentence.end) this += "AFTER-" + word(doc(second.end + 1))

      // dependency path between the heads: labels up from arg1's head ("<"), then down to arg2's (">")
      try {
        pathParts(m1.headToken, m2.headToken) match {
          case Some((up, top, down)) =>
            val labels = up.map(_.parseLabel.categoryValue).mkString("<") + "^" + down.map(_.parseLabel.categoryValue).mkString(">")
            this += "DEP-PATH-" + labels
            this += "DEP-PATH-TYPES-" + t1 + "-" + labels + "-" + t2
            this += "DEP-PATH-LEN-" + bin(up.size + down.size, Seq(0, 1, 2, 3, 4, 6, 10))
            if (top != m1.headToken && top != m2.headToken) this += "DEP-TOP-" + word(top)
            this ++= (up.drop(1) ++ down.dropRight(1)).map(t => "DEP-WORD-" + word(t))
          case None => this += "DEP-NO-PATH"
        }
      } catch {
        // A missing parse drops the path features of this pair but keeps the rest.
        case _: Throwable => println("!!!!!!! skipping parse features for RE")
      }
    }
  }

  def word(t: Token): String = t.string.replaceAll("\\s+", " ")

  /**
   * One candidate relation: an ordered pair of distinct mentions of one sentence, with its gold
   * label as the label's target.
   */
  class RelationMention(val arg1: PairwiseMention, val arg2: PairwiseMention) {
    val label = new RelationLabel(this, getRelationLabel(arg1, arg2, coarseLabels))
    // replaced by normalizeFeatures
    var features = new Features(this)

    // the arguments' NER labels, read when used, since they are added after the relation variables
    def ner1 = arg1.attr[NERVariables.NERLabel]
    def ner2 = arg2.attr[NERVariables.NERLabel]
  }

  /**
   * The relation mentions of a document (on the document), or those a mention takes part in (on
   * each mention), in the order they were built.
   */
  class RelationMentions extends ArrayBuffer[RelationMention] {
    def value: Set[RelationMention] = toSet
  }

  /**
   * TYPE-SUBTYPE of the first gold relation from arg1 to arg2 (TYPE when coarse), NONE without one.
   */
  def getRelationLabel(arg1: PairwiseMention, arg2: PairwiseMention, coarseLabels: Boolean = false): String =
    arg1.document.attr[GoldRelations].find(r => (r.arg1 eq arg1) && (r.arg2 eq arg2)) match {
      case Some(r) => if (coarseLabels) r.rType else "%s-%s".format(r.rType, r.rSubtype)
      case None => NoneLabel
    }

  /**
   * Sign-preserving bucket index, as in CorefVariables: the position of the first boundary
   * strictly above |value|, with Int.MaxValue as a top bucket.
   */
  def bin(value: Int, bins: Seq[Int]): Int = {
    signum(value) * (bins :+ Int.MaxValue).indexWhere(_ > abs(value))
  }

  /**
   * The tokens from t1 up to (not including) their lowest common ancestor in the dependency
   * tree, that ancestor, and the tokens from below it down to t2. None when no ancestor is shared.
   */
  private def pathParts(t1: Token, t2: Token): Option[(Seq[Token], Token, Seq[Token])] = {
    def toRoot(t: Token): List[Token] = if (t == null) Nil else t :: toRoot(t.parseParent)
    val up = toRoot(t1)
    val down = toRoot(t2)
    up.find(down.contains).map(top => (up.takeWhile(_ != top), top, down.takeWhile(_ != top).reverse))
  }

  /**
   * The tokens on the dependency path from t1 to t2, both included; empty when there is none.
   */
  def shortestPath(t1: Token, t2: Token): Seq[Token] =
    pathParts(t1, t2).map(p => p._1 ++ (p._2 +: p._3)).getOrElse(Seq.empty)

  def getVars(doc: Document): Seq[RelationLabel] = doc.attr[RelationMentions].map(_.label)

  /**
   * Builds one RelationMention per ordered pair of distinct mentions in one sentence, computes
   * its features, and adds the RelationMentions to the document and to every mention.
   */
  def addAllVariables(doc: Document): Unit = {
    val rms = new RelationMentions
    val mentions = doc.spansOfClass[PairwiseMention]
    mentions.foreach(m => m.attr += new RelationMentions)
    for (m1 <- mentions; m2 <- mentions; if (m1 ne m2) && m1.sentence != null && m1.sentence == m2.sentence) {
      val rm = new RelationMention(m1, m2)
      rm.features.compute
      rms += rm
      m1.attr[RelationMentions] += rm
      m2.attr[RelationMentions] += rm
    }
    doc.attr += rms
  }

  /**
   * Replaces each relation mention's features by their normalized forms (lower case, digits
   * simplified), so that lexical features of different spellings are shared.
   */
  def normalizeFeatures(doc: Document): Unit = {
    for (rm <- doc.attr[RelationMentions]) {
      val f = new Features(rm)
      f ++= rm.features.activeCategories.map(c => strings.simplifyDigits(c.toLowerCase))
      rm.features = f
    }
  }

  /**
   * Sums the statistics of the given template's factors of each relation label, with the label
   * and both NER labels at their targets. The DiffList undo restores all three afterwards.
   */
  private def countFeatures(docs: Seq[Document], template: DotFamily with Template): Vector = {
    val counts = new SparseVector(template.statisticsVectorLength)
    for (doc <- docs; rm <- doc.attr[RelationMentions]) {
      val d = new DiffList
      rm.ner1.setToTarget(d)
      rm.ner2.setToTarget(d)
      rm.label.setToTarget(d)
      template.factors(rm.label).foreach(f => counts += f.statistics(f.values).vector)
      d.undo()
    }
    counts
  }

  def countJointFeatures(docs: Seq[Document]): Vector = countFeatures(docs, REModel.nert)

  def countLocalFeatures(docs: Seq[Document]): Vector = countFeatures(docs, REModel.lt)

  /**
   * Sets every relation label to its prediction: the MAP value of its marginal when thresh < 0
   * (a random value for a uniform marginal, as NERVariables.evaluate does), else the most likely
   * non-NONE value when its probability reaches thresh, NONE otherwise. Scores the predictions
   * against the targets, micro-averaged and macro-averaged over the non-NONE labels.
   */
  def evaluateWithThreshold(docs: Seq[Document], writer: PrintWriter, thresh: Double, microCurve: PRCurve, macroCurve: PRCurve,
                            print: Boolean = false): Unit = {
    val labels = RelationLabelDomain.categoryValues
    val micro = new MicroEvaluator[String](labels, NoneLabel)
    val macroEval = new MacroEvaluator[String](labels.filter(_ != NoneLabel))
    val eval = new LabelEvaluation(RelationLabelDomain)
    for (doc <- docs; rl <- getVars(doc)) {
      if (thresh >= 0) rl.set(rl.marginal.mapWithThreshold(thresh, RelationLabelDomain.getValue(NoneLabel)))(null)
      else if (rl.marginal.isUniform) rl.setRandomly()
      else rl.set(rl.marginal.map, null)
      micro.addDecision(rl.categoryValue, rl.target.categoryValue)
      macroEval.addDecision(rl.categoryValue, rl.target.categoryValue)
      eval += rl
    }
    if (microCurve != null) microCurve += (thresh, micro)
    if (macroCurve != null) macroCurve += (thresh, macroEval)

    def scores(e: Evaluator[String]) = "P: %1.4f, R: %1.4f, F1: %1.4f, acc: %1.4f".format(e.prec, e.recall, e.f1, e.acc)
    val lines = Seq("THRESHOLD\t\t\t" + thresh, "MICRO " + scores(micro), "MACRO " + scores(macroEval))
    lines.foreach(writer.println)
    if (print) {
      println(eval.toString)
      lines.foreach(println)
    }
  }

  def evaluate(docs: Seq[Document], writer: PrintWriter, prefixFilename: String): Unit = {
    println("MAP")
    writer.println("MAP")
    evaluateWithThreshold(docs, writer, -1.0, null, null, true)

    val microCurve = new PRCurve()
    val macroCurve = new PRCurve()
    // 101 thresholds, 0.0 to 1.0 in steps of 0.01. Each run overwrites the labels' values.
    for (thresh <- 0.0 to (1.0, 0.01)) {
      evaluateWithThreshold(docs, writer, thresh, microCurve, macroCurve)
    }
    microCurve.writeToFile(prefixFilename + ".plot.re.micro.data")
    microCurve.plotCurveToFile(prefixFilename + ".plot.re.micro.curve.pdf")
    microCurve.plotLinesToFile(prefixFilename + ".plot.re.micro.lines.pdf")
    macroCurve.writeToFile(prefixFilename + ".plot.re.macro.data")
    macroCurve.plotCurveToFile(prefixFilename + ".plot.re.macro.curve.pdf")
    macroCurve.plotLinesToFile(prefixFilename + ".plot.re.macro.lines.pdf")

    val bestThresh = microCurve.threshWithMax
    writer.println("BEST MICRO THRESHOLD\t\t\t" + bestThresh)
    println("BEST MICRO THRESHOLD\t\t\t" + bestThresh)
    // Leaves every label at its prediction at the best threshold, which the guess file shows.
    evaluateWithThreshold(docs, writer, bestThresh, null, null, true)

    val wwGuessOut = new PrintStream(prefixFilename + ".re.guess.ww")
    val wwGoldOut = new PrintStream(prefixFilename + ".re.gold.ww")
    docs.foreach(d => {
      Serialization.printToWW(d, wwGuessOut, false, Some(REModel.nert))
      Serialization.printToWW(d, wwGoldOut, true, Some(REModel.nert))
    })
    wwGuessOut.close(); wwGoldOut.close()
  }
}
