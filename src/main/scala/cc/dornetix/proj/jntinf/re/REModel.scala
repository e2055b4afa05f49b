/*
 * Scores relation labels with two templates: a local one pairing each label with its mention's
 * fixed feature vector, and a joint relation-NER one, both held in one TemplateModel whose weights
 * load from a directory.
 */
package cc.dornetix.proj.jntinf.re

import cc.factorie._
import cc.dornetix.proj.jntinf.joint.Templates

object REModel {
  class LocalTemplate extends TemplateWithDotStatistics2[REVariables.RelationLabel, REVariables.Features] {
    override def statisticsDomains = Seq(REVariables.RelationLabelDomain, REVariables.RelationFeaturesDomain)

    def unroll1(v: REVariables.RelationLabel): Iterable[Factor] = Factor(v, v.mention.features)

    /**
     * Any change to a Features variable makes this throw rather than yield factors, so features
     * must stay as computed.
     */
    def unroll2(f: REVariables.Features) = throw new Error("RE features should not change")
  }

  lazy val lt = new LocalTemplate
  lazy val nert = new Templates.RelationNERWithFeaturesTemplate
  lazy val templates: Seq[DotFamily with Template] = Seq(lt, nert)

  lazy val model = new TemplateModel(templates: _*)

  def load(modelDir: String): Unit = {
    model.load(modelDir)
  }
}
