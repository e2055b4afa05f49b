package cc.dornetix.proj.jntinf.coref

import cc.factorie.DiffList
import cc.factorie.app.nlp.{Document, segment}
import cc.factorie.app.nlp.coref.{PairwiseLabel, PairwiseMention}
import cc.dornetix.proj.jntinf.coref.CorefVariables._
import cc.dornetix.proj.jntinf.data.{ACEMentionIdentifiers, PreProcess}
import org.junit.Assert._
import org.junit.Test

object CorefRulesTest {
  def load(f: String) = {
    PreProcess.shouldPOS = true; PreProcess.shouldParse = true; PreProcess.shouldChunk = true; PreProcess.shouldPredHead = true
    loadFromAPF("src/test/resources/ace/" + f + ".apf.xml", false, false)
  }
  lazy val bn01 = load("set2/bn01")
  lazy val nw02 = load("set1/nw02")
  // sentences 0..5; mentions (start, length, head) get properties as PreProcess gives them
  lazy val text = {
    bn01 // loads the mention resources
    val d = loadFromString("Acme of Ohio praised the European Union. The EU agreed. It rained. It snowed. Birds sang. Acme said he left the union.")
    Seq((0, 3, 0), (5, 2, 6), (9, 1, 9), (12, 2, 12), (21, 1, 21), (23, 1, 23), (25, 2, 26)).map { case (s, l, h) =>
      val m = new PairwiseMention(d, s, l); m._head = d(h)
      m.attr += new ACEMentionIdentifiers("m" + s, "NAM")
      m.attr += new MentionProperties(m, d.sentences.indexOf(m(0).sentence), s); m }
  }
  def pair(a: Int, b: Int) = { val cv = new CorefVar(text(a), text(b), false); cv.features.compute; cv }

  def mention(d: Document, s: String) = d.spansOfClass[PairwiseMention].find(_.phrase == s).get
  def props(d: Document, s: String) = mention(d, s).attr[MentionProperties]
  def samplePair(s1: String, s2: String) =
    getVars(bn01).find(v => Set(v.m1.phrase, v.m2.phrase) == Set(s1, s2)).get
  def feats(cv: CorefVar) = cv.features.activeCategories.toSet
}

class CorefRulesTest {
  import CorefRulesTest._

  @Test def defValueOnSamplePairs() {
    // both pronouns; an earlier pronoun before a non-pronoun: always false, and only that feature
    for ((a, b) <- Seq(("He", "His"), ("He", "Mehta"))) {
      assertEquals(Some(false), samplePair(a, b).defValue)
      assertEquals(Set("DEF_VALUE_false"), feats(samplePair(a, b)))
    }
    // a non-pronoun before a pronoun, in either id order, up to 3 sentences apart: real features
    for ((a, b) <- Seq(("He", "Prime Minister Rahul Mehta"), ("He", "President Anna Kovacs"), ("His", "Prime Minister Rahul Mehta"))) {
      assertEquals(None, samplePair(a, b).defValue)
      assertTrue(feats(samplePair(a, b)).contains("BIAS"))
    }
  }

  @Test def defValueFarApartOrHeadPronouns() {
    assertEquals(None, pair(0, 4).defValue) // two non-pronouns, 5 sentences apart
    assertEquals(Some(false), pair(0, 5).defValue) // a pronoun 5 sentences after a non-pronoun
    assertEquals(Some(false), pair(3, 5).defValue) // "It rained" has a pronoun head
    assertEquals(Set("DEF_VALUE_false"), feats(pair(0, 5)))
  }

  @Test def exactAndRelaxedStringMatch() {
    assertTrue(feats(samplePair("India", "India"))("EXACT_STRING_MATCH"))
    assertTrue(feats(samplePair("India", "India"))("RELAXED_STRING_MATCH"))
    // "Acme of Ohio" ~ "Acme": right dependents are ignored by the relaxed match only
    val f = feats(pair(0, 4))
    assertTrue(f("RELAXED_STRING_MATCH") && !f("EXACT_STRING_MATCH"))
    assertTrue(f("SENT_DISTANCE_3"))
  }

  @Test def headAndHeadStemMatch() {
    val mehta = feats(samplePair("Mehta", "Priya Mehta"))
    assertTrue(mehta("HEAD_MATCH") && mehta("HEAD_STEM_MATCH") && !mehta("EXACT_STRING_MATCH"))
    val hungary = feats(samplePair("Hungary", "Hungarian"))
    assertTrue(hungary("HEAD_STEM_MATCH") && !hungary("HEAD_MATCH"))
    assertTrue(feats(pair(1, 6))("HEAD_MATCH")) // "Union" ~ "union"
    assertFalse(feats(samplePair("India", "Hungary"))("HEAD_STEM_MATCH"))
  }

  @Test def acronym() {
    assertTrue(feats(pair(1, 2))("ACRONYM")) // "European Union" ~ "EU"
    assertTrue(feats(pair(2, 1))("ALIAS"))
    assertFalse(feats(pair(2, 6))("ACRONYM"))
  }

  @Test def bin() {
    val f = pair(0, 4).features
    assertEquals(Seq(0, 1, 2, 2, 3, 4, -2), Seq(0, 2, 3, 4, 5, 12, -4).map(f.bin(_, Seq(0, 3, 5, 10))))
  }

  @Test def pronounGenderAndNumber() {
    for ((d, s, g, n) <- Seq((nw02, "He", "MASCULINE", "SINGULAR"), (nw02, "him", "MASCULINE", "SINGULAR"),
      (bn01, "His", "MASCULINE", "SINGULAR"))) {
      val p = props(d, s)
      assertEquals(s, (g, n), (p.gender, p.number))
      assertTrue(p.pronoun && p.headPronoun)
    }
    val it = text(3).attr[MentionProperties] // "It rained": a pronoun head, but two tokens
    assertTrue(it.headPronoun && !it.pronoun)
    assertEquals(("NEUTER", "SINGULAR"), (it.gender, it.number))
  }

  @Test def nounNumberAndBergsmaGender() {
    assertEquals("PLURAL", props(nw02, "The university trustees").number) // NNS
    assertTrue(props(nw02, "The university trustees").definite && !props(nw02, "university").definite)
    val u = props(nw02, "university") // NN, found in the gender data
    assertEquals(("NEUTER", "SINGULAR"), (u.gender, u.number))
    assertEquals("PLURAL", u.bergsmaNumber)
    assertEquals(("UNKNOWN", "SINGULAR"), (props(nw02, "who").gender, props(nw02, "who").number)) // WP, not in the data
  }

  @Test def bergsmaLastAndFirstTokenKeys() {
    // no entry for the phrase: "! mehta" (last token), then "david !" (first token)
    for ((d, s, c) <- Seq((bn01, "Priya Mehta", (70, 31, 2, 1)), (nw02, "David Okafor", (420, 3, 2, 1)))) {
      val p = props(d, s)
      assertEquals(s, c, (p.bergsmaMasculine, p.bergsmaFeminine, p.bergsmaNeuter, p.bergsmaPlural))
      assertEquals(s, "MASCULINE", p.gender)
    }
  }

  @Test def predictedHeadInALaterSentence() {
    bn01 // loads the models
    val d = loadFromString("It rained. Yesterday, the university trustees met.")
    // "trustees" hangs on "met", sentence position 5, inside the mention's document positions 5..7
    assertEquals("trustees", PreProcess.outgoingEdgeHeadMatching(new PairwiseMention(d, 5, 3)).string)
  }

  @Test def enforceTransitivity() {
    val d = segment.Tokenizer.process(new Document("t", "a b c d"))
    val Seq(a, b, c, x) = (0 to 3).map(new PairwiseMention(d, _, 1))
    def label(m1: PairwiseMention, m2: PairwiseMention, v: Boolean) = {
      val l = new PairwiseLabel(m1, m2, v); m1.edges += l; m2.edges += l; l }
    val (ab, ac, bc) = (label(a, b, true), label(a, c, true), label(b, c, false))
    val others = Seq(label(a, x, false), label(b, x, false), label(c, x, false))
    implicit val diff = new DiffList
    CorefModel.enforceTransitivity(Seq(bc, ab, ac) ++ others)
    assertTrue(bc.booleanValue && ab.booleanValue && ac.booleanValue)
    assertTrue(others.forall(!_.booleanValue))
    assertEquals(1, diff.size)
    diff.undo()
    assertFalse(bc.booleanValue)
  }
}
