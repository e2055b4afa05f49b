package cc.dornetix.proj.jntinf.data

import cc.factorie.app.nlp.coref.PairwiseMention

/** One annotated relation mention: the ordered pair (Arg-1, Arg-2) and its label. */
case class GoldRelation(relationId: String, arg1: PairwiseMention, arg2: PairwiseMention, rType: String, rSubtype: String)

/** A document's gold relation mentions, kept as doc.attr[GoldRelations] by the loaders. */
class GoldRelations extends scala.collection.mutable.ArrayBuffer[GoldRelation]
