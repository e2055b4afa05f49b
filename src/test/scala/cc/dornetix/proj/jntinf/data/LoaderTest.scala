/*
 * Loads the nw01 sample story through ACELoader from APF XML and through ReACELoader from a ttt
 * file, and checks both against the same expected tokens, sentences, mentions, entity types,
 * coreference and relations. check takes accessor functions, so one set of assertions serves both
 * formats' attribute classes; namOnly rewrites PRO to NOM in the expectations. datasets checks the
 * set folder listing, the document limit, and that both formats give the same counts per story.
 */
package cc.dornetix.proj.jntinf.data

import java.io.File
import org.junit.Test
import org.junit.Assert._
import cc.factorie.app.nlp.Document
import cc.factorie.app.nlp.coref.PairwiseMention

/** Loads sample document nw01 in both formats and checks what its files hold. */
class LoaderTest {
  /**
   * Resolves a classpath resource to a file path; it throws if the resource is missing.
   */
  def resource(p: String) = new File(getClass.getResource(p).toURI).getPath

  // id, first and last token, head token, mention type
  val mentions = Seq("nw01-E1-1 0 1 1 NAM", "nw01-E1-2 3 8 5 NOM", "nw01-E2-1 7 8 8 NAM", "nw01-E3-1 12 12 12 NAM", "nw01-E1-3 16 16 16 PRO",
    "nw01-E2-2 18 19 19 NOM", "nw01-E5-1 26 27 27 NAM", "nw01-E4-1 31 32 32 NOM", "nw01-E1-4 31 31 31 PRO", "nw01-E4-2 34 35 35 NAM",
    "nw01-E2-3 40 40 40 NAM", "nw01-E3-2 42 43 43 NOM", "nw01-E6-1 45 48 45 NOM", "nw01-E7-1 47 48 48 NAM")
  /**
   * Keyed by the entity part of a mention id, e.g. "nw01-E4-2".split("-")(1) is "E4", giving "PER
   * Individual".
   */
  val types = Map("E1" -> "PER Individual", "E2" -> "ORG Commercial", "E3" -> "GPE Population-Center", "E4" -> "PER Individual",
    "E5" -> "LOC Region-General", "E6" -> "PER Group", "E7" -> "GPE Population-Center")
  /**
   * Expected in the order the document holds them: first argument id, second argument id, type,
   * subtype.
   */
  val relations = Seq("nw01-E1-2 nw01-E2-1 EMP-ORG Employ-Exec", "nw01-E4-1 nw01-E1-4 PER-SOC Family",
    "nw01-E4-2 nw01-E2-3 EMP-ORG Employ-Staff", "nw01-E6-1 nw01-E7-1 PHYS Located")

  // ReACE keeps only NAM or not: its PRO mentions read as NOM
  def check(doc: Document, id: PairwiseMention => String, ldc: PairwiseMention => String, eType: PairwiseMention => String, namOnly: Boolean) {
    // 53 is the sum of the sentence lengths 16 + 15 + 14 + 8.
    assertEquals(53, doc.tokens.size)
    assertEquals(Seq(16, 15, 14, 8), doc.sentences.map(_.length))
    assertEquals("Maria Alvarez , the chief executive of Norvale Foods , arrived in Chicago on Monday .", doc.sentences(0).map(_.string).mkString(" "))
    assertEquals("Analysts in New York welcomed the news .", doc.sentences(3).map(_.string).mkString(" "))
    val ms = doc.spansOfClass[PairwiseMention]
    // Mentions may nest: E2-1 (tokens 7 to 8) lies inside E1-2 (3 to 8), and E1-4 (token 31)
    // inside E4-1 (31 to 32).
    assertEquals(mentions.map(s => if (namOnly) s.replace("PRO", "NOM") else s), ms.map(m => Seq(id(m), m.start, m.end, m.headToken.position, ldc(m)).mkString(" ")))
    assertEquals("the chief executive of Norvale Foods", ms(1).map(_.string).mkString(" "))
    assertEquals("executive", ms(1).headToken.string)
    for (m <- ms) assertEquals(types(id(m).split("-")(1)), eType(m))
    // coreference: the mentions of one entity share it, across sentences
    for (m1 <- ms; m2 <- ms) assertEquals(id(m1).split("-")(1) == id(m2).split("-")(1), m1.parentEntity eq m2.parentEntity)
    // E1 has four mentions, E1-1 to E1-4.
    assertEquals(4, ms(0).parentEntity.mentions.size)
    assertEquals(relations, doc.attr[GoldRelations].map(r => Seq(id(r.arg1), id(r.arg2), r.rType, r.rSubtype).mkString(" ")))
  }

  @Test def ace() {
    val path = resource("/ace/set1/nw01.apf.xml")
    val doc = ACELoader.fromApf(path)
    // The file identifier keeps the exact path that was passed in.
    assertEquals(path, doc.attr[ACEFileIdentifier].fileId)
    check(doc, _.attr[ACEMentionIdentifiers].mId, _.attr[ACEMentionIdentifiers].ldcType,
      m => m.parentEntity.attr[ACEEntityIdentifiers].eType + " " + m.parentEntity.attr[ACEEntityIdentifiers].eSubtype, false)
    assertEquals("nw01-E1", doc.spansOfClass[PairwiseMention].head.parentEntity.attr[ACEEntityIdentifiers].eId)
    assertEquals("nw01-R1-1", doc.attr[GoldRelations].head.relationId)
  }

  @Test def reace() {
    val path = resource("/reace/set1/nw01.ttt")
    val doc = ReACELoader.fromTtt(path)
    assertEquals(path, doc.attr[ACEFileIdentifier].fileId)
    def ids(m: PairwiseMention) = m.attr[ReACEMentionIdentifiers]
    // ReACE mention ids are Options, and its nam flag is mapped to NAM or NOM for comparison.
    check(doc, ids(_).mId.get, m => if (ids(m).nam) "NAM" else "NOM", m => ids(m).mType + " " + ids(m).mSubType, true)
    for (m <- doc.spansOfClass[PairwiseMention]) {
      // headEnd must equal the head token's position, and eId the first two fields of the mention
      // id, e.g. "nw01-E1-3" gives "nw01-E1".
      assertEquals(Some(m.headToken.position), ids(m).headEnd)
      assertEquals(Some(ids(m).mId.get.split("-").take(2).mkString("-")), ids(m).eId)
    }
    assertEquals("nw01-R1", doc.attr[GoldRelations].head.relationId)
  }

  @Test def datasets() {
    // Both set folders, in this order.
    assertEquals(Seq("set1", "set2"), ACELoader.datasetDirs(resource("/ace"), ".apf.xml").map(new File(_).getName))
    // A limit of -1 loads all three set2 documents; a limit of 2 loads two.
    assertEquals(Seq(3, 2), Seq(-1, 2).map(ReACELoader.fromDirectory(resource("/reace/set2"), _).size))
    // both formats hold the same six stories
    def counts(docs: Seq[Document]) = docs.map(d => (d.name, d.tokens.size, d.sentences.size, d.spansOfClass[PairwiseMention].size, d.attr[GoldRelations].size))
    for (set <- Seq("set1", "set2"))
      // Each set is compared as a whole sequence, so the two loaders must also agree on document
      // order.
      assertEquals(counts(ACELoader.fromDirectory(resource("/ace/" + set))), counts(ReACELoader.fromDirectory(resource("/reace/" + set))))
  }
}
