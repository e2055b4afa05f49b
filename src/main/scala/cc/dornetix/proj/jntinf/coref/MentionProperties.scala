/*
 * Computes coreference features for one mention: head word and tag, gender and number, locality,
 * pronoun and name cues, parse role and depth, WordNet senses and nearby speech words. The class
 * evaluates every property once, in its constructor, mostly through helpers in the companion
 * object. Those helpers read shared mutable tables (Bergsma counts, demonyms, WordNet dictionary)
 * that initResources fills. It must run before any instance is built. Without it the table lookups
 * simply miss, and getSynset fails its assertion for noun, adjective, verb or adverb heads.
 */
package cc.dornetix.proj.jntinf.coref

import java.io.FileInputStream

import scala.io.Source
import cc.factorie.app.nlp.Token
import cc.factorie.app.nlp.coref.PairwiseMention
import cc.dornetix.proj.jntinf.pos.PosTag
import net.sf.extjwnl.data.{POS, Synset}
import net.sf.extjwnl.dictionary.Dictionary
import cc.factorie.app.nlp.parse.ParseTree
import collection.JavaConverters._
import collection.mutable

class MentionProperties(val m: PairwiseMention,
                        val sentID: Int,
                        val tokID: Int){

  // **** Head properties
  val headString = m.headToken.string.trim
  val headPos = m.headToken.attr[PosTag].value
  val nnjjNmods : Set[String] = MentionProperties.getnnjjNmods(m)
  val demonym: String = MentionProperties.getDemonym(m)
  val synset : List[Synset] = MentionProperties.getSynset(m)
  /**
   * Counts arrive as masculine, feminine, neuter, plural. A lookup miss gives -1 for all four,
   * which makes bergsmaNumber SINGULAR and bergsmaGender UNKNOWN.
   */
  val (bergsmaMasculine, bergsmaFeminine, bergsmaNeuter, bergsmaPlural) = MentionProperties.getBergsmaCounts(m)
  val pathToRoot = MentionProperties.getPathToRoot(m)

  // **** Bergsma Properties
  val bergsmaNumber  = if (bergsmaPlural > 0) "PLURAL" else "SINGULAR"
  /**
   * A gender wins only with a strict maximum over the other two, so a tie such as (5,5,0) falls to
   * UNKNOWN.
   */
  val bergsmaGender =
    if(bergsmaMasculine > bergsmaFeminine && bergsmaMasculine > bergsmaNeuter)
      "MASCULINE"
    else if (bergsmaFeminine > bergsmaMasculine && bergsmaFeminine > bergsmaNeuter)
      "FEMININE"
    else if (bergsmaNeuter > bergsmaMasculine && bergsmaNeuter > bergsmaFeminine)
      "NEUTER"
    else
      "UNKNOWN"

  // **** Gazz list properties
  val locality: Boolean =
    // The state check uses the whole mention text rather than the head, just as the demonym lookup
    // does.
    demonym != "" || CorefGazetteers.usStates.contains(m.string.trim.toLowerCase)

  // **** Pronoun properties
  val gender: String = {
    val masPron = List("he", "him", "his", "himself")
    val femPron = List("she", "her", "hers", "herself")
    val neutPron = List("it", "they", "them", "their", "theirs", "themselves")
    // Only pronoun heads use the word lists; every other head takes the Bergsma gender.
    if (headPos.startsWith("PRP")){
      if (masPron.exists(_.equalsIgnoreCase(headString)))
        "MASCULINE"
      else if (femPron.exists(_.equalsIgnoreCase(headString)))
        "FEMININE"
      else if (neutPron.exists(_.equalsIgnoreCase(headString)))
        "NEUTER"
      else
        "UNKNOWN"
    }
    else
      bergsmaGender
  }

  val number : String = {
    val singPron = List("i", "he", "she", "it", "him", "his", "himself", "her", "hers", "herself", "it", "its", "itself")
    val pluPron  = List("we", "they", "us", "them", "our", "their", "ours", "theirs", "ourselves", "themselves")
    // A pronoun in neither list, such as "you", yields UNKNOWN_PRON rather than falling back to
    // Bergsma.
    if (headPos.startsWith("PRP")){
      if (singPron.exists(_.equalsIgnoreCase(headString)))
        "SINGULAR"
      else if(pluPron.exists(_.equalsIgnoreCase(headString)))
        "PLURAL"
      else
        "UNKNOWN_PRON"
    }
    else if(headPos.startsWith("NN")){
      // NNS and NNPS end in S and count as plural; NN and NNP count as singular.
      if(headPos.endsWith("S"))
        "PLURAL"
      else
        "SINGULAR"
    }
    else
      bergsmaNumber
  }

  /**
   * pronoun also requires a one-token mention, while headPronoun looks only at the head tag.
   */
  val pronoun: Boolean = m.length == 1 && headPos.startsWith("PRP")
  val headPronoun: Boolean = headPos.startsWith("PRP")

  // **** String Properties
  val definite = m(0).string.trim.equalsIgnoreCase("the")
  val demonstrative = Set("this","that","these","those").contains(headString.toLowerCase)
  val capitalized = m.size > 1 && m.forall(_.string.trim.head.isUpper)

  // **** Parse properties
  val subject = m.headToken.parseLabel.categoryValue == "SBJ"
  val obj = m.headToken.parseLabel.categoryValue == "OBJ"

  val probName = {
    // Titles and suffixes are matched as raw text at the phrase edges, not as whole tokens.
    if(Set("Mr","Mrs","Ms","Miss").exists(m.phrase.startsWith(_)))
      true
    else if(Set("Jr","Sr","I","II","III","IV","V","VI").exists(m.phrase.endsWith(_)))
      true
    else if(m.forall(s => s.string.charAt(0).isUpper) && m.length <= 4)
      true
    else
      false
  }

  val lastName = {
    val suffixes = Set("Jr","Sr","I","II","III","IV","V","VI")
    // When a suffix ends the phrase, the token before the last is used, so "John Smith Jr" gives
    // "Smith". A one-token mention gives "".
    if(suffixes.exists(m.phrase.endsWith(_)))
      if(m.init.nonEmpty) m.init.last.string else ""
    else
      m.last.string
  }

  /**
   * The path includes the head itself, so a head attached directly to the root has depth 0.
   */
  val treeDepth = pathToRoot.size - 1

  // Whether a speech word is among the two tokens before the mention (or after it, if nothing precedes it)
  val hasSpeakWord = MentionProperties.hasSpeakWord(m)
}

object MentionProperties {
  /**
   * Keys are lowercased phrases, or the "! word" and "word !" patterns that getBergsmaCounts uses
   * as last-word and first-word fallbacks.
   */
  val bergsma = mutable.Map[String, Array[Int]]()

  def loadBergsma(bergsmaDir: String){
    // Each split file holds lines of phrase, tab, then space-separated integers. A repeated phrase
    // keeps its last counts.
    for(l <- List("aa", "ab", "ac", "ad", "ae", "af")){
      val file = Source.fromFile(bergsmaDir + "/gender." + l)
      for( line <- file.getLines()){
        val l = line.split("\t")
        val l2 = l(1).split(" ").map(_.toInt)
        bergsma += l(0) -> l2
      }
      file.close()
    }
  }

  val demonyms = mutable.Map[String,String]()
  def loadDemonyms(demonym: String){
    val file = Source.fromFile(demonym)
    for(l <- file.getLines()){
      // Lines starting with # are skipped. The first two tab fields become the lowercased key and
      // value.
      if(!l.startsWith("#")){
        val p = l.split("\t")
        demonyms += p(0).toLowerCase -> p(1).toLowerCase
      }
    }
    file.close()
  }

  var wndict: Dictionary = null
  def loadWordNet(extjwnl: String){
    val fi = new FileInputStream(extjwnl)
    wndict = Dictionary.getInstance(fi)
    fi.close()
    assert(wndict != null)
  }

  def initResources(bergsmaDir: String, demonym: String, extjwnl: String){
    loadBergsma(bergsmaDir)
    loadDemonyms(demonym)
    loadWordNet(extjwnl)
  }

  def getnnjjNmods(mention: PairwiseMention): Set[String] ={
    // Keeps non-determiner NMOD or NAME children, plus children tagged exactly JJ or NN.
    val mods = mention.headToken.parseChildren.filter(s => {
      (Set("NMOD","NAME").contains(s.parseLabel.categoryValue) && !s.attr[PosTag].value.equals("DT")) ||
        Set("JJ","NN").contains(s.attr[PosTag].value)
    })
    // Recurses through NAME-labelled children so that nested name chains contribute all their
    // words.
    def nameMods(t: Token): Set[String] = {
      val nameChildren = t.parseChildren.filter(_.parseLabel.categoryValue == "NAME")
      nameChildren.map(_.string.toLowerCase).toSet ++ nameChildren.flatMap(nameMods).toSet
    }
    mods.map(_.string.toLowerCase).toSet ++ mods.flatMap(nameMods)
  }

  def getSynset(mention: PairwiseMention): List[Synset] = {
    // Penn tags are mapped by prefix; any other tag gives null, which makes getSynset return Nil.
    def ptbPOS2wnPOS(ptbPOS: String): POS = ptbPOS match {
      case s: String if s startsWith "NN" => POS.NOUN
      case s: String if s startsWith "JJ" => POS.ADJECTIVE
      case s: String if s startsWith "VB" => POS.VERB
      case s: String if s startsWith "RB" => POS.ADVERB
      case _ => null
    }

    val head = mention.headToken
    val pos = ptbPOS2wnPOS(head.attr[PosTag].value)
    if(pos != null){
      assert(wndict != null)
      // The lookup uses the head's surface string; a null result yields Nil.
      val iw = wndict.lookupIndexWord(pos, head.string)
      if(iw != null){
        iw.getSenses.asScala.toList
      }
      else{
        Nil
      }
    }
    else{
      Nil
    }
  }

  def getDemonym(mention: PairwiseMention): String ={
    if(demonyms.contains(mention.phrase.toLowerCase))
      demonyms(mention.phrase.toLowerCase)
    else
      ""
  }

  def getBergsmaCounts(mention: PairwiseMention): (Int, Int, Int, Int) = {
    // Tries the full phrase first, then the last word as "! word", then the first word as "word
    // !".
    val text = mention.phrase.toLowerCase
    if(bergsma.contains(text)){
      val c = bergsma(text)
      (c(0), c(1), c(2), c(3))
    }
    else if (bergsma.contains("! " + mention.last.string.toLowerCase)){
      val c = bergsma("! " + mention.last.string.toLowerCase)
      (c(0), c(1), c(2), c(3))
    }
    else if (bergsma.contains(mention(0).string.toLowerCase + " !")){
      val c = bergsma(mention(0).string.toLowerCase + " !")
      (c(0), c(1), c(2), c(3))
    }
    else{
      (-1,-1,-1,-1)
    }
  }

  def getPathToRoot(mention: PairwiseMention): Seq[Token] = {
    var tok = mention.headToken
    // Parents are prepended while climbing, then reversed. For a head whose parent P attaches to
    // the root, the list becomes [P, head] and is returned as [head, P].
    val p = scala.collection.mutable.MutableList(tok)
    val tree = mention.headToken.sentence.attr[ParseTree]
    var par = tree.parentIndex(tok.sentencePosition)
    while(par != ParseTree.rootIndex){
      p.+=:(tree.parent(tok))
      par = tree.parentIndex(par)
      tok = tree.parent(tok)
    }
    p.reverse
  }

  def hasSpeakWord(mention: PairwiseMention): Boolean = {
    // m.head is the mention's first token, not its syntactic head. Up to two preceding tokens are
    // checked; when none precedes it, up to two tokens after the last token are checked instead.
    var win : Token = mention.head.sentence.prev(mention.head)
    if(win == null){
      win = mention.last.sentence.next(mention.last)
      if(win != null){
        if(CorefGazetteers.sayWords.contains(win.string.trim.toLowerCase))
          return true
        win = win.sentence.next(win)
        if(win != null && CorefGazetteers.sayWords.contains(win.string.trim.toLowerCase))
          return true
      }
    }
    else{
      if(CorefGazetteers.sayWords.contains(win.string.trim.toLowerCase))
        return true
      win = win.sentence.prev(win)
      if(win != null && CorefGazetteers.sayWords.contains(win.string.trim.toLowerCase))
        return true
    }
    false
  }
}
