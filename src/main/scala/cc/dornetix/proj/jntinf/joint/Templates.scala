/*
 * Defines factor templates that tie the named-entity labels of mentions to coreference decisions
 * and to relation labels, for joint inference in a factor graph. Each template unrolls factors
 * from whichever variable changed. An NER label reaches its pairs through its mention's
 * coreference edges or relation mentions, and a coreference or relation label reaches the two
 * mentions it links. The coref and relation templates with features scale their scores through
 * ScaleScore, which reads the shared mutable corefScale or reScale at every call. Changes to their
 * feature variables raise an error, since features are fixed.
 */
package cc.dornetix.proj.jntinf.joint

import cc.factorie._
import cc.factorie.la.SparseBinaryVector
import app.nlp.coref.PairwiseLabel
import cc.dornetix.proj.jntinf.ner.NERVariables.NERLabel
import cc.dornetix.proj.jntinf.ner.NERVariables.NERLabelDomain
import cc.dornetix.proj.jntinf.coref.CorefVariables
import cc.dornetix.proj.jntinf.data.ACEMentionIdentifiers
import cc.dornetix.proj.jntinf.re.REVariables
import cc.dornetix.proj.jntinf.coref.CorefVariables.CorefVar
import cc.dornetix.proj.jntinf.coref.CorefVariables.PWFeatures
import cc.dornetix.proj.jntinf.coref.CorefVariables.PWFeaturesDomain

object Templates {
  /**
   * Weight applied by ScaleScore to the featured coref template; it is read on every score, so
   * changing it rescales all later scores without rebuilding the template.
   */
  var corefScale = 1.0
  /**
   * Weight for the featured relation template, read the same way at each score.
   */
  var reScale = 1.0

  // Multiplies the dot-product score by a per-template scale factor
  trait ScaleScore extends DotFamily {
    def scale: Double
    /**
     * Gives the usual dot product of weights and statistics times scale, so a raw score of 2.0
     * with scale 0.5 becomes 1.0.
     */
    override def score(stat: StatisticsType) = {
      super.score(stat) * scale
    }
  }

  // This models:
  // -- conditional distribution between NER on Mtns that corefer and their
  //    features
  // -- correlations in labels of mentions and parallel structure
  class CorefNERWithFeaturesTemplate extends Template4[NERLabel,NERLabel,
    CorefVar,PWFeatures] with DotStatistics4[CategoricalValue[String],BooleanValue,
    BooleanValue,SparseBinaryVector with CategoricalVectorValue[String]] with ScaleScore {
    override def statisticsDomains = Seq(NERLabelDomain, BooleanDomain, BooleanDomain, PWFeaturesDomain)
    /**
     * Unrolls only when this mention's id is below the other's, so each coreferent pair yields one
     * factor with the lower-id label first; unroll2 covers the same pair when the higher-id label
     * changes. The edge is cast to CorefVar to reach its fixed pairwise features.
     */
    def unroll1(n1:NERLabel) = for (c1 <- n1.mention.edges; m2 <- c1.other(n1.mention);
                                    if (CorefVariables.getMentionId(n1.mention) < CorefVariables.getMentionId(m2)); cv <- Some(c1.asInstanceOf[CorefVar]); f <- Some(cv.features)) yield Factor(n1, m2.attr[NERLabel], cv, f)
    def unroll2(n2:NERLabel) = for (c2 <- n2.mention.edges; m1 <- c2.other(n2.mention);
                                    if (CorefVariables.getMentionId(m1) < CorefVariables.getMentionId(n2.mention)); cv <- Some(c2.asInstanceOf[CorefVar]); f <- Some(cv.features)) yield Factor(m1.attr[NERLabel], n2, cv, f)
    /**
     * Argument order comes from the coref variable's own m1 and m2, not from mention ids.
     */
    def unroll3(c:CorefVar) = Factor(c.m1.attr[NERLabel], c.m2.attr[NERLabel], c, c.features)
    /**
     * Features are observed and fixed, so a change to them is treated as an error.
     */
    def unroll4(f:PWFeatures) = throw new Error("features don't change")
    def statistics(values:Values) = {
      val (nl1, nl2) = (values._1, values._2)
      val (cv, cvf) = (values._3, values._4)
      // Keeping the label with the lower index makes the statistic symmetric: labels with indices
      // 3 and 1 give label 1 with a false match flag, the same as 1 and 3.
      val nl = if (nl1.intValue < nl2.intValue) nl1 else nl2
      Stat(nl, BooleanDomain.getValue(nl1.intValue == nl2.intValue), cv, cvf)
    }
    def scale = Templates.corefScale
  }
  object CorefNERFeaturesTemplate extends CorefNERWithFeaturesTemplate

  // Another version of the families that model correlations between entity
  // types of coreferent mentions and does not include features.
  class CorefNERMatchesTemplate extends Template3[NERLabel,NERLabel,PairwiseLabel]
  with DotStatistics2[BooleanValue,BooleanValue] {
    override def statisticsDomains = Seq(BooleanDomain, BooleanDomain)
    /**
     * Orders pairs by ACE mention id, emitting each coreferent pair once with the lower-id label
     * first.
     */
    def unroll1(n1:NERLabel) = for (c <- n1.mention.edges; m2 <- c.other(n1.mention);
                                    if (n1.mention.attr[ACEMentionIdentifiers].mId < m2.attr[ACEMentionIdentifiers].mId)) yield Factor(n1, m2.attr[NERLabel], c)
    /**
     * Counterpart of unroll1 for the higher-id label; the edge is cast to CorefVar.
     */
    def unroll2(n2:NERLabel) = for (c <- n2.mention.edges; m1 <- c.other(n2.mention);
                                    if (CorefVariables.getMentionId(m1) < CorefVariables.getMentionId(n2.mention)); cv <- Some(c.asInstanceOf[CorefVar])) yield Factor(m1.attr[NERLabel], n2, cv)
    def unroll3(c:PairwiseLabel) = Factor(c.m1.attr[NERLabel], c.m2.attr[NERLabel], c)
    def statistics(values:Values) = {
      // Only whether the two entity types agree is kept, paired with the coreference value; the
      // types themselves are dropped.
      Stat(BooleanDomain.getValue(values._1.intValue == values._2.intValue), values._3)
    }
  }


  class CorefNERTemplate extends TemplateWithDotStatistics3[NERLabel,NERLabel,PairwiseLabel] {
    override def statisticsDomains = Seq(NERLabelDomain, NERLabelDomain, BooleanDomain)
    /**
     * Emits a factor for every coreference edge of the mention, in the edge's own order and
     * whichever end this label is on, which is why unroll2 returns nothing.
     */
    def unroll1(n1:NERLabel) = for (c <- n1.mention.edges) yield Factor(c.m1.attr[NERLabel], c.m2.attr[NERLabel], c)
    def unroll2(n2:NERLabel) = Nil
    def unroll3(c:PairwiseLabel) = Factor(c.m1.attr[NERLabel], c.m2.attr[NERLabel], c)
  }

   class RelationNERTemplate extends TemplateWithDotStatistics3[NERLabel,NERLabel,REVariables.RelationLabel] {
    override def statisticsDomains = Seq(NERLabelDomain, NERLabelDomain, REVariables.RelationLabelDomain)
    /**
     * Builds factors from relations where this mention is the first argument, and unroll2 from
     * those where it is the second, so a relation is reached from either of its argument labels.
     */
    def unroll1(n1:NERLabel) = for (rm <- n1.mention.attr[REVariables.RelationMentions]; if rm.arg1 == n1.mention) yield Factor(n1, rm.arg2.attr[NERLabel], rm.label)
    def unroll2(n2:NERLabel) = for (rm <- n2.mention.attr[REVariables.RelationMentions]; if rm.arg2 == n2.mention) yield Factor(rm.arg1.attr[NERLabel], n2, rm.label)
    def unroll3(r:REVariables.RelationLabel) = Factor(r.mention.arg1.attr[NERLabel], r.mention.arg2.attr[NERLabel], r)
  }

  /**
   * Same unrolling as RelationNERTemplate plus the relation mention's fixed features, with sparse
   * weights and scores scaled by reScale.
   */
  class RelationNERWithFeaturesTemplate extends TemplateWithDotStatistics4[NERLabel,NERLabel,REVariables.RelationLabel,REVariables.Features] with ScaleScore with SparseWeights {
    def scale = Templates.reScale
    override def statisticsDomains = Seq(NERLabelDomain, NERLabelDomain, REVariables.RelationLabelDomain, REVariables.RelationFeaturesDomain)
    def unroll1(n1:NERLabel) = for (rm <- n1.mention.attr[REVariables.RelationMentions]; if rm.arg1 == n1.mention) yield Factor(n1, rm.arg2.attr[NERLabel], rm.label, rm.features)
    def unroll2(n2:NERLabel) = for (rm <- n2.mention.attr[REVariables.RelationMentions]; if rm.arg2 == n2.mention) yield Factor(rm.arg1.attr[NERLabel], n2, rm.label, rm.features)
    def unroll3(r:REVariables.RelationLabel) = Factor(r.mention.arg1.attr[NERLabel], r.mention.arg2.attr[NERLabel], r, r.mention.features)
    def unroll4(f:REVariables.Features) = throw new Error("features don't change")
  }
}
