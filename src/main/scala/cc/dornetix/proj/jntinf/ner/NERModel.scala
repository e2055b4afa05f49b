/*
 * Builds a lazily created factor model whose one template scores each NER label against its
 * token's features, and `load` fills that model's weights from a saved directory.
 */
package cc.dornetix.proj.jntinf.ner

import cc.factorie._

object NERModel {
  class LocalTemplate extends TemplateWithDotStatistics2[NERVariables.NERLabel, NERVariables.Features] {
    def statisticsDomains: Seq[CategoricalDomain[String]] = Seq(NERVariables.NERLabelDomain, NERVariables.NERFeaturesDomain)

    def unroll1(v: NERVariables.NERLabel): Iterable[Factor] = Factor(v, v.features)

    /**
     * Features are treated as fixed, so a change reaching this template throws instead of
     * producing factors.
     */
    def unroll2(f: NERVariables.Features) = throw new Error("NER features should not change")
  }

  lazy val lt = new LocalTemplate
  lazy val templates = Seq(lt)

  lazy val model = new TemplateModel(templates: _*)
  
  def load(modelDir:String): Unit = {
    model.load(modelDir)
  }
}
