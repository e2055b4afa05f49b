package cc.dornetix.proj.jntinf.coref

import cc.factorie._
import app.nlp.coref.PairwiseLabel
import collection.mutable.ListBuffer
import cc.dornetix.proj.jntinf.ner.NERVariables.{NERLabel, NERLabelDomain}
import cc.dornetix.proj.jntinf.joint.Templates.CorefNERWithFeaturesTemplate

object CorefModel {
  import CorefVariables._
  lazy val pt = new PairwiseTemplate
  lazy val tt = new TransitivityTemplate
  lazy val templates: Seq[DotFamily with Template] = Seq(nert)
  lazy val model = new TemplateModel(templates:_*)

  def copyModel: TemplateModel = {
    // Uses a new template, so its weights are separate from those of nert.
    val nert = new CorefNERWithFeaturesTemplate
    new TemplateModel(nert)
  }

  def load(modelDir: String) {
    model.load(modelDir)
  }

  class PairwiseTemplate extends TemplateWithDotStatistics2[CorefVar, PWFeatures] {
    override def statisticsDomains = Seq(BooleanDomain, PWFeaturesDomain)

    def unroll1(v: CorefVar): Iterable[Factor] = {
        singleFactorIterable(new Family2.Factor(v, v.features))
    }
    def unroll2(v: PWFeatures) = {
        singleFactorIterable(new Family2.Factor(v.cv, v))
    }
  }

  class TransitivityTemplate extends Template3[PairwiseLabel,PairwiseLabel,PairwiseLabel] with DotStatistics1[BooleanValue] {
    override def statisticsDomains = Seq(BooleanDomain)
    def unroll1(ab: PairwiseLabel) = {
        val factors = new ListBuffer[Factor]
        val a = ab.m1
        val b = ab.m2
        for (ac <- a.edges.filter(_ != ab)) {
          val c = if (ac.m1 == a) ac.m2 else ac.m1
          // Keeps only the edges joining b and c, closing the triangle a-b-c.
          for (bc <- b.edges.filter(e => e.m1 == c || e.m2 == c)) {
            assert(a != b)
            assert(b != c)
            assert(c != a)
            factors += new Factor(ab, bc, ac) // ordering of ac, bc here may be important
          }
        }
        factors
    }
    /**
     * Unrolling from any edge as ab still finds every triangle that contains it, so the other
     * positions return nothing.
     */
    def unroll2(v:PairwiseLabel) = Nil
    def unroll3(v:PairwiseLabel) = Nil
    val maxWeight = 100.0
    // A factor subtracts maxWeight from the score exactly when its triangle has two of its three
    // edges set.
    this.setWeight(BooleanDomain.trueValue, -maxWeight)
    // true when exactly two of the three edges are set, i.e. transitivity is violated
    def statistics(values: Values) = {
      val ab = values._1.asInstanceOf[BooleanValue].booleanValue
      val bc = values._2.asInstanceOf[BooleanValue].booleanValue
      val ca = values._3.asInstanceOf[BooleanValue].booleanValue
      new Stat(BooleanDomain.getValue((ab && bc && !ca) || (ab && !bc && ca) || (!ab && bc && ca )))
    }
  }

  lazy val nert = new CorefNERWithFeaturesTemplate

  /**
   * Sets the weight of the default feature to mag for the true default value and to -mag for the false one,
   * for every pair of NER labels.
   */
  def setDefValueWeights(mag: Double = 0.001) {
    for (defVal <- Seq(true, false)) {
      // Null mentions are enough here; this variable only carries the default feature into the
      // factor.
      val cv = new CorefVar(null, null, defVal)
      cv.features += defFeature(defVal)
      for (ner1 <- NERLabelDomain.values) {
        val nv1 = new NERLabel(null, ner1.category)
        for (ner2 <- NERLabelDomain.values) {
          val nv2 = new NERLabel(null, ner2.category)
          val fact = new nert.Factor(nv1, nv2, cv, cv.features)
          val vect = fact.statistics(fact.values).vector
          // The weight index is taken from the single active statistic, so each label combination
          // must map to exactly one weight.
          assert(vect.activeDomainSize == 1) // if this breaks we are messed up
          // With the four NER labels registered in main, the 2 × 4 × 4 = 32 settings fall on 14 weights,
          // since the statistic keeps the lower label of the pair and whether the two match.
          nert.weights(vect.activeDomain.head) = if (defVal) mag else -mag
        }
      }
    }
  }

  def enforceTransitivity(labels: Seq[PairwiseLabel])(implicit diff: DiffList) {
    // finds unset edges which would complete a triangle and sets them to true
    for (ab <- labels; if ab.booleanValue) {
      val a = ab.m1
      val b = ab.m2
      for (ac <- a.edges.filter(_ != ab); if ac.booleanValue) {
        val c = if (ac.m1 == a) ac.m2 else ac.m1
        for (bc <- b.edges.filter(e => e.m1 == c || e.m2 == c); if !bc.booleanValue) {
          assert(a != b)
          assert(b != c)
          assert(c != a)
          // Recorded in diff, so the change can be undone.
          bc.setCategory(true)(diff)
        }
      }
    }
  }

  def main(args: Array[String]) {
    NERLabelDomain += "PER"
    NERLabelDomain += "ORG"
    NERLabelDomain += "MISC"
    NERLabelDomain += "NONE"
    // Registered before setDefValueWeights, whose factors look up these features.
    PWFeaturesDomain.dimensionDomain += defFeature(true)
    PWFeaturesDomain.dimensionDomain += defFeature(false)
    PWFeaturesDomain.dimensionDomain += "BIAS"
    println(nert.weights.activeElements.mkString(", "))
    setDefValueWeights()
    println(nert.weights.activeElements.mkString(", "))
  }
}
