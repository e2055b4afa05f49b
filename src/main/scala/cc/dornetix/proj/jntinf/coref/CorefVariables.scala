/*
 * Builds the pairwise coreference layer on top of preprocessed documents: every ordered-by-ID pair
 * of mentions gets a CorefVar whose PWFeatures holds binary string features, computed from parse,
 * gender, number, WordNet and string evidence or read back from a per-document feature cache.
 * Pairs that the defValue rules decide outright carry only a single default feature instead of
 * real features. The loader methods set the PreProcess flags, run preprocessing and then
 * addPairwiseVariables, which stores the variables in the document's CorefVars attribute.
 * Evaluation, ARFF/libSVM export and joint-feature counting all read that attribute, and the cache
 * writer and cache test objects rely on the same "## id1 id2" plus pipe-joined feature line
 * format.
 */
package cc.dornetix.proj.jntinf.coref

import java.io.{PrintWriter, PrintStream, File}
import java.util.ArrayList

import cc.factorie.{BinaryFeatureVectorVariable, CategoricalVectorDomain, BooleanDomain}
import cc.factorie.app.nlp.coref.{PairwiseLabel, PairwiseMention}
import cc.factorie.app.nlp.parse.ParseTree
import cc.factorie.app.nlp.{Document, Token}
import cc.factorie.bp.Marginal
import cc.factorie.la.{SparseVector, Vector}
import cc.dornetix.proj.jntinf.data.{PreProcess, _}
import cc.dornetix.proj.jntinf.ner.NERVariables
import cc.dornetix.proj.jntinf.parse.TigerParser
import cc.dornetix.proj.jntinf.persist.Serialization
import cc.dornetix.proj.jntinf.pos.{POS, PosTag}
import cc.dornetix.proj.jntinf.util.{PRCurve, WordNetTools}
import cc.dornetix.user.sameer.util.coref.{CorefEvaluator, GenericEntityMap}
import weka.core.{Attribute, BinarySparseInstance, Instances}

import scala.collection.mutable.{ArrayBuffer, Map}
import scala.math._

/**
 * Holds the pair variable, its feature vector, the shared feature domain and the load, export and
 * evaluation entry points; the two domain insertions below run once, when this object is first
 * used.
 */
object CorefVariables {

  /**
   * Boolean coreference label for one mention pair that also carries a marginal for inference;
   * isCoref is the gold value taken from getCorefLabel.
   */
  class CorefVar(m1: PairwiseMention, m2: PairwiseMention, isCoref: Boolean)
    extends PairwiseLabel(m1, m2, isCoref) with Marginal {
    /**
     * Created empty; it is filled either by compute or from cached feature strings in
     * addPairwiseVariables.
     */
    val features = new PWFeatures(this)

    /**
     * Lazy so the NER label attribute is read only when joint counting touches it.
     */
    lazy val ner1 = m1.attr[NERVariables.NERLabel]
    lazy val ner2 = m2.attr[NERVariables.NERLabel]

    /**
     * Does nothing when defValue is None; otherwise forces the label to the rule-decided value
     * without recording a diff.
     */
    def setToDefault {defValue.foreach(v => setCategory(v)(null))}
    def defValue : Option[Boolean] = features.defValue

    /**
     * Uses <=, so two mentions sharing a head position count as m1 first; every later/earlier
     * choice below depends on this flag.
     */
    lazy val m1Beforem2 = m1.headToken.position <= m2.headToken.position
  }

  /**
   * One shared string-to-index domain for every pair feature, so the indices are comparable across
   * documents and exports.
   */
  object PWFeaturesDomain extends CategoricalVectorDomain[String]

  // The default-value features are always part of the domain
  PWFeaturesDomain.dimensionDomain += defFeature(true)
  // Inserting both default features at object initialisation gives them fixed low indices even if
  // no pair ever uses one.
  PWFeaturesDomain.dimensionDomain += defFeature(false)

  /**
   * Feature vector of one pair; p1 and p2 are precomputed mention properties, and most members are
   * lazy booleans that compute turns into named features.
   */
  class PWFeatures(val cv: CorefVar) extends BinaryFeatureVectorVariable[String] {
    def domain = PWFeaturesDomain

    /**
     * Read lazily, so a pair whose features come from the cache never touches MentionProperties.
     */
    lazy val p1 = cv.m1.attr[MentionProperties]
    lazy val p2 = cv.m2.attr[MentionProperties]

    /**
     * Returns the token and all its dependency descendants ordered by character offset, which
     * reconstructs the subtree's surface order.
     */
    def recursiveChildren(token: Token): List[Token] =
      (token :: token.parseChildren.flatMap(recursiveChildren).toList).sortWith(_.stringStart <= _.stringStart)

    /**
     * Whole phrases, trimmed and compared case-insensitively.
     */
    lazy val exactStringMatch = cv.m1.phrase.trim.equalsIgnoreCase(cv.m2.phrase.trim)

    /**
     * Compares each head plus its left-side dependents only, so right modifiers such as relative
     * clauses are ignored: "the big dog" and "The big dog that barked" match.
     */
    lazy val relaxedStringMatch = {
      assert(cv.m1.headToken != null)
      assert(cv.m2.headToken != null)
      // Left children's full subtrees are taken, then the whole list is re-sorted by offset so the
      // head lands in its textual place.
      def relaxedString(token: Token): String = {
        (token :: token.parseLeftChildren.flatMap(recursiveChildren).toList).sortWith((token1, token2)
        => token1.stringStart <= token2.stringStart).map(t => t.string).mkString(" ")
      }
      relaxedString(cv.m1.headToken).equalsIgnoreCase(relaxedString(cv.m2.headToken))
    }

    /**
     * True when one head is labelled APPO and attached directly to the other head.
     */
    lazy val appositive = {
      (cv.m1.headToken.parseLabel.categoryValue.equals("APPO") && cv.m1.headToken.parseParent == cv.m2.headToken) ||
        (cv.m2.headToken.parseLabel.categoryValue.equals("APPO") && cv.m2.headToken.parseParent == cv.m1.headToken)
    }

    /**
     * One head labelled PRD with the other labelled SBJ, and the subject side's head tag starting
     * with NN.
     */
    lazy val predicateNominative =
      (cv.m1.headToken.parseLabel.categoryValue.equals("PRD") && cv.m2.headToken.parseLabel.categoryValue.equals("SBJ") &&
        p2.headPos.startsWith("NN")) ||
      (cv.m2.headToken.parseLabel.categoryValue.equals("PRD") && cv.m1.headToken.parseLabel.categoryValue.equals("SBJ") &&
        p1.headPos.startsWith("NN"))

    /**
     * Requires at least one multi-token mention; then one phrase must equal the other's uppercase
     * letters joined, for example a three-word name whose capitals spell the other phrase exactly.
     */
    lazy val acronym: Boolean =
      (cv.m1.length > 1 || cv.m2.length > 1) &&
        (cv.m1.phrase.equals(cv.m2.phrase.toList.filter(_.isUpper).mkString) ||
          cv.m2.phrase.equals(cv.m1.phrase.toList.filter(_.isUpper).mkString))

    /**
     * Compares each mention's demonym with the other's lowercased phrase in both directions.
     */
    lazy val demonymMatch = p1.demonym.equals(cv.m2.phrase.toLowerCase) || p2.demonym.equals(cv.m1.phrase.toLowerCase)

    /**
     * Both modifier sets must be non-empty and one must contain the other, so {red} and {big, red}
     * are compatible but two empty sets are not.
     */
    lazy val compatibleModifier: Boolean = {
      val mods1 = p1.nnjjNmods
      val mods2 = p2.nnjjNmods
      mods1.nonEmpty && mods2.nonEmpty && (mods1.subsetOf(mods2) || mods2.subsetOf(mods1))
    }

    /**
     * True only when neither head lies in the other's dependency subtree.
     */
    lazy val notIWithinI: Boolean =
      !recursiveChildren(cv.m1.headToken).contains(cv.m2.headToken) &&
      !recursiveChildren(cv.m2.headToken).contains(cv.m1.headToken)

    /**
     * Any gender value other than UNKNOWN can match, including values outside the three checked by
     * genderMisMatch.
     */
    lazy val genderMatch: Boolean = {
      val g1 = p1.gender
      val g2 = p2.gender
      !g1.equals("UNKNOWN") && !g2.equals("UNKNOWN") && p1.gender.equals(p2.gender)
    }
    /**
     * Fires only when both genders are among MASCULINE, FEMININE or NEUTER and differ; any other
     * value on either side gives false.
     */
    lazy val genderMisMatch: Boolean = {
      if ((p1.gender.equals("MASCULINE") || p1.gender.equals("FEMININE") || p1.gender.equals("NEUTER")) &&
          (p2.gender.equals("MASCULINE") || p2.gender.equals("FEMININE") || p2.gender.equals("NEUTER"))) {
        p1.gender != p2.gender
      }
      else
        false
    }

    /**
     * Plain equality, so two unknown numbers also match.
     */
    lazy val numberMatch: Boolean = {
      p1.number.equals(p2.number)
    }
    lazy val bothGenderNumberMatch  = genderMatch && numberMatch

    lazy val headMatch              = p1.headString.equalsIgnoreCase(p2.headString)
    lazy val sameHead = cv.m1.headToken == cv.m2.headToken
    /**
     * Compares the first five characters only: "company" and "companies" both give "compa" and
     * match.
     */
    lazy val headStemMatch          = p1.headString.take(5).equalsIgnoreCase(p2.headString.take(5))

    /**
     * Builds each mention's left-dependent subtree text without DT-tagged tokens; it matches when
     * both such strings are non-empty and equal, or when either one equals the other mention's
     * head word.
     */
    lazy val modifiersMatch: Boolean = {
      val m1Mod = cv.m1.headToken.parseLeftChildren.flatMap(recursiveChildren).toList.filterNot(
        t => t.attr[PosTag].value.equals("DT")).sortWith((token1, token2)
      => token1.stringStart <= token2.stringStart).map(t => t.string).mkString(" ")
      val m2Mod = cv.m2.headToken.parseLeftChildren.flatMap(recursiveChildren).toList.filterNot(
        t => t.attr[PosTag].value.equals("DT")).sortWith((token1, token2)
      => token1.stringStart <= token2.stringStart).map(t => t.string).mkString(" ")
      val m1Head = p1.headString
      val m2Head = p2.headString
      (!m1Mod.equals("") && !m2Mod.equals("") && m1Mod.equalsIgnoreCase(m2Mod)) || m1Mod.equalsIgnoreCase(m2Head) ||
      m2Mod.equalsIgnoreCase(m1Head)
    }

    /**
     * The later mention must have a PRP-prefixed head tag and lie at most three sentences after
     * the earlier one.
     */
    lazy val localPron =
    if (cv.m1Beforem2) p2.headPos.startsWith("PRP") && ((p2.sentID - p1.sentID) <= 3)
    else p1.headPos.startsWith("PRP") && ((p1.sentID - p2.sentID) <= 3)

    /**
     * Drops articles and demonstratives token-wise, then compares token lists in order: "the
     * company" and "this company" both reduce to [company].
     */
    lazy val soonStringMatch = {
      val soonStopWords = Set("a", "an", "the", "this", "that", "these", "those")
      val m1Tokens = cv.m1.map(t => t.string.trim.toLowerCase).filterNot(soonStopWords.contains).toList
      val m2Tokens = cv.m2.map(t => t.string.trim.toLowerCase).filterNot(soonStopWords.contains).toList
      m1Tokens == m2Tokens
    }

    /**
     * A head that is itself a stop word becomes the empty string, so two stop-word heads such as
     * "that" and "this" compare equal.
     */
    lazy val soonStringHeadMatch = {
      val soonStopWords = Set("a", "an", "the", "this", "that", "these", "those")
      var m1Head = cv.m1.headToken.string.toLowerCase.trim
      var m2Head = cv.m2.headToken.string.toLowerCase.trim
      if(soonStopWords.contains(m1Head)) m1Head = ""
      if(soonStopWords.contains(m2Head)) m2Head = ""
      m1Head.equals(m2Head)
    }

    /**
     * Containment tests on lowercased heads; the left and right variants below restrict it to
     * prefix or suffix position.
     */
    lazy val substringHead = {
      val m1Head = cv.m1.headToken.string.trim.toLowerCase
      val m2Head = cv.m2.headToken.string.trim.toLowerCase
      m1Head.contains(m2Head) || m2Head.contains(m1Head)
    }

    lazy val leftSubStringHead = {
      val m1Head = cv.m1.headToken.string.trim.toLowerCase
      val m2Head = cv.m2.headToken.string.trim.toLowerCase
      m1Head.startsWith(m2Head) || m2Head.startsWith(m1Head)
    }

    lazy val rightSubStringHead = {
      val m1Head = cv.m1.headToken.string.trim.toLowerCase
      val m2Head = cv.m2.headToken.string.trim.toLowerCase
      m1Head.endsWith(m2Head) || m2Head.endsWith(m1Head)
    }

    lazy val bothPronoun = p1.pronoun && p2.pronoun

    lazy val bothHeadPronoun = p1.headPronoun && p2.headPronoun

    lazy val nonPronSoonStrMatch = !p1.pronoun && !p2.pronoun && soonStringMatch

    lazy val bothDefinite = p1.definite && p2.definite

    lazy val nominativeExactMatch = !p1.pronoun && !p2.pronoun && exactStringMatch

    /**
     * Needs both mentions judged probable names before comparing last names case-insensitively.
     */
    lazy val lastNameMatch = p1.probName && p2.probName && p1.lastName.equalsIgnoreCase(p2.lastName)

    /**
     * Lowercased whole-phrase prefix test in either direction, so "bank" and "bank of america"
     * match.
     */
    lazy val prefixMatch = {
      val m1Str = cv.m1.phrase.toLowerCase
      val m2Str = cv.m2.phrase.toLowerCase
      m1Str.startsWith(m2Str) || m2Str.startsWith(m1Str)
    }

    lazy val suffixMatch = {
      val m1Str = cv.m1.phrase.toLowerCase
      val m2Str = cv.m2.phrase.toLowerCase
      m1Str.endsWith(m2Str) || m2Str.endsWith(m1Str)
    }

    /**
     * Strips a trailing "'s" or "s'" from m1 if present, otherwise from m2 only, then requires the
     * phrases not to be an exact match already: "john's" versus "john" gives true.
     */
    lazy val possessiveMatch = {
      var m1Str = cv.m1.phrase.toLowerCase
      var m2Str = cv.m2.phrase.toLowerCase
      // Only one side is ever stripped, because the second test sits in the else branch.
      if(m1Str.endsWith("'s") || m1Str.endsWith("s'")) m1Str = m1Str.substring(0, m1Str.length - 2)
      else if(m2Str.endsWith("'s") || m2Str.endsWith("s'")) m2Str = m2Str.substring(0, m2Str.length - 2)
      !exactStringMatch && m1Str.equals(m2Str)
    }

    /**
     * Strict containment by character offsets on both ends; mentions sharing a start or an end
     * offset are not nested.
     */
    lazy val nestedMentions = {
      val m1h = cv.m1.apply(0).stringStart
      val m1t = cv.m1.last.stringEnd
      val m2h = cv.m2.apply(0).stringStart
      val m2t = cv.m2.last.stringEnd
      (m1h < m2h && m1t > m2t) || (m2h < m1h && m2t > m1t)
    }

    /**
     * Absolute differences, so the bins in compute only ever see non-negative values.
     */
    lazy val sentDistance = (p2.sentID - p1.sentID).abs

    lazy val tokDistance = (p2.tokID - p1.tokID).abs

    /**
     * Depth of the later mention's head, chosen through m1Beforem2.
     */
    lazy val upLevel = if(cv.m1Beforem2) p2.treeDepth else p1.treeDepth
    /** Number of levels m2 is below m1, assuming m1, m2 in same sentence */
    lazy val downLevel = if(cv.m1Beforem2) p1.treeDepth else p2.treeDepth

    /**
     * Each WordNet test first requires both synsets to be non-empty, so mentions without synsets
     * never fire these features.
     */
    lazy val areSynonyms = p1.synset.nonEmpty && p2.synset.nonEmpty && WordNetTools.areSynonyms(p1.synset, p2.synset)

    lazy val areAntonyms = p1.synset.nonEmpty && p2.synset.nonEmpty && WordNetTools.areAntonyms(p1.synset, p2.synset)

    /**
     * Suppressed whenever the pair already counts as synonyms, so the two features are exclusive.
     */
    lazy val areHypernyms = !areSynonyms && p1.synset.nonEmpty && p2.synset.nonEmpty && WordNetTools.areHypernyms(p1.synset, p2.synset)

    lazy val headsShareHypernyms = p1.synset.nonEmpty && p2.synset.nonEmpty && WordNetTools.shareHypernyms(p1.synset, p2.synset)

    /**
     * Over every synset pair, keeps the smallest shallowest and the smallest deepest
     * hypernym-relationship depth; a side with no relationship found stays at MAX_VALUE and is
     * mapped to -1.
     */
    def wnHypernymDepth : (Int, Int) = {
      var sdepth = Integer.MAX_VALUE
      var ddepth = Integer.MAX_VALUE
      if(p1.synset.nonEmpty && p2.synset.nonEmpty) {
        val s1 = p1.synset
        val s2 = p2.synset
        for(a <- s1; b <- s2){
          val l = net.sf.extjwnl.data.relationship.RelationshipFinder.findRelationships(a, b, net.sf.extjwnl.data.PointerType.HYPERNYM)
          if (l.size > 0) {
            val shallow = l.getShallowest.getDepth
            val deep = l.getDeepest.getDepth
            if (shallow < sdepth)
              sdepth = shallow
            if (deep < ddepth)
              ddepth = deep
          }
        }
      }
      // -1 is the no-relationship marker that compute turns into a _NONE feature.
      if(sdepth >= Integer.MAX_VALUE) sdepth = -1
      if(ddepth >= Integer.MAX_VALUE) ddepth = -1
      (sdepth, ddepth)
    }

    /**
     * @return The path in dependency tree as
     *         list of tokens m1 -> parent ... -> root -> ... parent -> m2
     */
    def path: (Seq[Token], Option[Token], Seq[Token]) = {
      // Within one sentence both paths are trimmed to their lowest shared node; across sentences
      // no shared node exists and the whole paths are returned with None in the middle.
      if(cv.m1.sentence == cv.m2.sentence){
        var path1: Seq[Token] = p1.pathToRoot
        var path2: Seq[Token] = p2.pathToRoot
        // Drops trailing elements while the last two agree on both sides: [a, c, r] and [b, c, r]
        // become [a, c] and [b, c], then stop because a differs from b, leaving c as the shared
        // last element.
        while(path1.size >= 2 && path2.size >= 2 && path1.last == path2.last &&
          path1(path1.size - 2) == path2(path2.size - 2)) {
          path1 = path1.init
          path2 = path2.init
        }
        // With m1 first, that example yields ([b], Some(c), [a]): the later mention's side goes up
        // to the shared node, the earlier one's comes down in reversed order.
        if(cv.m1Beforem2) (path2.init, Some(path2.last), path1.init.reverse)
        else (path1.init, Some(path1.last), path2.init.reverse)
      }
      else {
        // Here the middle is None, which compute renders as TOP in the path features.
        if(cv.m1Beforem2) (p2.pathToRoot, None, p1.pathToRoot.reverse)
        else (p1.pathToRoot, None, p2.pathToRoot.reverse)
      }
    }

    /**
     * Detects a relative-clause link: one mention is a relativizer whose verb modifies the other
     * mention, as in "the man who left", where "who" attaches to "left" (VB*, NMOD) and "left"
     * attaches to "man".
     */
    def relative: Boolean = {
      assert(cv.m1 != null)
      // Parent of the verb, skipping over a coordination
      def parentIgnoreCC(verb: Token): Token = {
        // A token with no parse parent yields null, which never equals the other head.
        val possiblePar = verb.parseParent
        if (possiblePar == null) null
        else {
          assert(verb.sentence == possiblePar.sentence)
          val tree = verb.sentence.attr[ParseTree]
          // If the parent is a CONJ below a COORD and is not the root, the coordinator's own
          // parent is returned, so "who came and left" still reaches the noun.
          if (tree.parentIndex(possiblePar.sentencePosition) != ParseTree.rootIndex &&
            possiblePar.parseLabel.categoryValue.equals("CONJ") &&
            possiblePar.parseParent.parseLabel.categoryValue.equals("COORD")) possiblePar.parseParent.parseParent
          else possiblePar
        }
      }
      // Only same-sentence pairs can be relative; all other pairs fall through to false.
      if(cv.m1.sentence == cv.m2.sentence){
        val relativizers1 = Set("that", "which", "who", "where")
        val relativizers2 = Set("whose")
        // Orders the pair by text so that mym1 is the earlier mention; the branches then try the
        // earlier phrase before the later one.
        val mym1 = if (cv.m1Beforem2) cv.m1 else cv.m2
        val mym2  = if (cv.m1Beforem2) cv.m2 else cv.m1
        // The else-if chain means only the first relativizer found is tested; whole-phrase
        // lowercase equality is required.
        if (relativizers1.contains(mym1.phrase.toLowerCase)) {
          val me = mym1.headToken
          val verb = me.parseParent
          val other = mym2.headToken
          if (verb != null && verb.attr[PosTag].value.startsWith("VB")
            && parentIgnoreCC(verb) == other &&
            (verb.parseLabel.categoryValue.equals("NMOD") ||
              verb.parseLabel.categoryValue.startsWith("LOC")) &&
            other.stringStart < me.stringStart
            && me.stringStart < verb.stringStart) return true
        }
        else if (relativizers1.contains(mym2.phrase.toLowerCase)) {
          val me = mym2.headToken
          val verb = me.parseParent
          val other = mym1.headToken
          if (verb != null && verb.attr[PosTag].value.startsWith("VB") &&
            parentIgnoreCC(verb) == other &&
            (verb.parseLabel.categoryValue.equals("NMOD") ||
              verb.parseLabel.categoryValue.startsWith("LOC")) &&
            other.stringStart < me.stringStart
            && me.stringStart < verb.stringStart) return true
        }
        else if (relativizers2.contains(mym1.phrase.toLowerCase)) {
          // For "whose" the verb is the head's grandparent, as in "the man whose car broke", and
          // only NMOD attachment is accepted.
          val me = mym1.headToken
          // This dereference assumes the relativizer head has a parse parent.
          val verb = me.parseParent.parseParent
          val other = mym2.headToken
          if (verb != null && verb.attr[PosTag].value.startsWith("VB") &&
            parentIgnoreCC(verb) == other &&
            verb.parseLabel.categoryValue.equals("NMOD") &&
            other.stringStart < me.stringStart
            && me.stringStart < verb.stringStart) return true
        }
        else if (relativizers2.contains(mym2.phrase.toLowerCase)) {
          val me = mym2.headToken
          val verb = me.parseParent.parseParent
          val other = mym1.headToken
          if (verb != null && verb.attr[PosTag].value.startsWith("VB") &&
            parentIgnoreCC(verb) == other &&
            verb.parseLabel.categoryValue.equals("NMOD") &&
            other.stringStart < me.stringStart
            && me.stringStart < verb.stringStart) return true
        }
      }
      false
    }

    /**
     * bothSameCap below additionally requires the exact phrase match.
     */
    lazy val bothCapitalized = p1.capitalized && p2.capitalized

    lazy val bothSameCap = bothCapitalized && exactStringMatch

    lazy val bothSubject  = p1.subject && p2.subject

    /**
     * Returns the index of the first bin boundary above |value|, signed by value; with bins
     * 0,3,5,10 a distance 4 gives 2, a distance 12 gives 4 from the appended MaxValue, and 0 gives
     * 0 through signum.
     */
    def bin(value: Int, bins: Seq[Int]): Int = {
      // (bins :+ Int.MaxValue) is needed to give a "top" bin when value>bins.max
      signum(value) * (bins :+ Int.MaxValue).indexWhere(_ > abs(value))
    }

    /**
     * Emits each mention's type and an order-independent pair feature, by sorting the tuple so (B,
     * A) and (A, B) print the same.
     */
    lazy val mtypes : Seq[String] = {
      val s = new ArrayBuffer[String]
      val t1 = PreProcess.getMentionType(cv.m1)
      val t2 = PreProcess.getMentionType(cv.m2)
      s += "MTYPE-" + t1
      s += "MTYPE-" + t2
      s += "MTYPEs-%s".format(if (t1 < t2) (t1, t2) else (t2, t1))
      // Only m1 is checked for ACE identifiers before m2's are read as well.
      if(cv.m1.attr.contains[ACEMentionIdentifiers]){
        val t1 = cv.m1.attr[ACEMentionIdentifiers].ldcType
        val t2 = cv.m2.attr[ACEMentionIdentifiers].ldcType
        s += "LDCTYPE-" + t1
        s += "LDCTYPE-" + t2
        s += "LDCTYPEs-%s".format(if (t1 < t2) (t1, t2) else (t2, t1))
      }
      s
    }

    /**
     * Some(false) marks a pair as decided without a classifier, and such pairs get only a
     * DEF_VALUE feature; None lets compute add the real features.
     */
    lazy val defValue : Option[Boolean] = {
      val (before, after) =
        if (cv.m1Beforem2) (Pair(cv.m1, p1), Pair(cv.m2, p2))
        else (Pair(cv.m2, p2), Pair(cv.m1, p1))
      // Example: earlier "John", later "he" two sentences away gives None; the same pair five
      // sentences apart reaches the last branch and gives Some(false), and so does an earlier
      // pronoun followed by a non-pronoun.
      if (bothPronoun) Some(false)
      else if (bothHeadPronoun) Some(false)
      else if (before._2.pronoun && !after._2.pronoun) Some(false)
      else if ((!p1.pronoun && !p2.pronoun) || abs(sentDistance) <= 3) None
      else Some(false)
    }

    /**
     * Adds features to this vector and so grows the shared domain; calling it twice adds the same
     * strings again.
     */
    def compute {
      // Add the default feature or the real features
      if(defValue.isDefined) this += defFeature(defValue.get)
      else {
        // BIAS is always present, so the conjunction block below also pairs it with every other
        // basic feature.
        this += "BIAS"
        this ++= mtypes
        if(exactStringMatch) this += "EXACT_STRING_MATCH"
        if(relaxedStringMatch) this += "RELAXED_STRING_MATCH"
        if(appositive) this += "APPOSITIVE"
        if(relative) this += "RELATIVE"
        if(predicateNominative) this += "PREDICATE_NOMINATIVE"
        if(acronym) this += "ACRONYM"
        if(p1.locality || p2.locality) {
          if(p1.locality && p2.locality) this += "BOTH_LOCALITY" else this += "LOCALITY1"
        }
        if(demonymMatch) this += "DEMONYM_MATCH"
        if(compatibleModifier) this += "COMPATIBLE_MODIFIER"
        if(notIWithinI) this += "NOT_I_WITHIN_I"
        if(genderMatch) this += "GENDER_MATCH"
        if(genderMisMatch) this += "GENDER_MIS_MATCH"
        if(numberMatch) this += "NUMBER_MATCH"
        if(bothGenderNumberMatch) this += "GENDER_NUMBER_MATCH"
        if(cv.m1.sentence == cv.m2.sentence) this += "SAME_SENTENCE"
        if(headMatch) this += "HEAD_MATCH"
        if(sameHead) this += "SAME_HEAD"
        if(headStemMatch) this += "HEAD_STEM_MATCH"
        if(modifiersMatch) this += "MODIFIERS_MATCH"
        if(localPron) this += "LOCAL_PRONOUN"
        if(soonStringMatch) this += "SOON_STRING_MATCH"
        if(soonStringHeadMatch) this += "SOON_STRING_HEAD_MATCH"
        if(substringHead) this += "SUBSTRING_HEAD"
        if(leftSubStringHead) this += "LEFT_SUBSTRING_HEAD"
        if(rightSubStringHead) this += "RIGHT_SUBSTRING_HEAD"
        if(acronym || lastNameMatch) this += "ALIAS"
        if(p1.pronoun || p2.pronoun){
          if(bothPronoun) this += "BOTH_PRONOUN" else this += "PRONOUN1"
        }
        if(p1.headPronoun || p2.headPronoun){
          if(bothHeadPronoun) this += "BOTH_HEAD_PRONOUN" else this += "HEAD_PRONOUN1"
        }
        if(nonPronSoonStrMatch) this += "NONPRONOMINAL_SOON_STRING_MATCH"
        if(p1.definite || p2.definite){
          if(bothDefinite) this += "BOTH_DEFINITE" else this += "DEFINITE1"
        }
        if(p1.demonstrative || p2.demonstrative){
          if(p1.demonstrative && p2.demonstrative) this += "BOTH_DEMONSTRATIVE" else this += "DEMONSTRATIVE1"
        }
        if(nominativeExactMatch) this += "NOMINATIVE_EXACT_MATCH"
        if(lastNameMatch) this += "LAST_NAME_MATCH"

        if(prefixMatch) this += "PREFIX_MATCH"
        if(suffixMatch) this += "SUFFIX_MATCH"
        if(possessiveMatch) this += "POSSESSIVE_MATCH"
        if(nestedMentions) this += "NESTED_MENTIONS"

        if(p1.subject || p2.subject){
          if(bothSubject) this += "BOTH_SUBJECT" else this += "SUBJECT1"
        }
        if(p1.obj || p2.obj) {
          if(p1.obj && p2.obj) this += "BOTH_OBJECT" else this += "OBJECT1"
        }
        // WordNet related
        if(areSynonyms) this += "SYNONYMS"
        if(areAntonyms) this += "ANTONYMS"
        if(areHypernyms) this += "HYPERHYMS"
        if(headsShareHypernyms) this += "HEADS_SHARE_HYPERNYMS"
        if(p1.hasSpeakWord && p2.hasSpeakWord) this += "BOTH_SPEAK"
        if(p1.capitalized || p2.capitalized){
          if(bothCapitalized) this += "BOTH_CAPITALIZED" else this += "CAPITALIZED1"
        }
        if(bothSameCap) this += "BOTH_SAME_CAPITALIZED"
        // Distance bins read as, for example, SENT_DISTANCE_2 for a four-sentence gap.
        this += "SENT_DISTANCE_" + bin(sentDistance, bins = Seq(0, 3, 5, 10))
        this += "TOK_DISTANCE_" + bin(tokDistance, bins = Seq(1, 2, 3, 5, 10, 20, 50, 100, 200))
        // Gender and number pairs are emitted in sorted order so the feature does not depend on
        // mention order.
        this += (if(p1.gender < p2.gender) "GENDER1_" + p1.gender + "_GENDER2_" + p2.gender
                  else "GENDER1_" + p2.gender + "_GENDER2_" + p1.gender)
        this += (if(p1.number < p2.number) "NUMBER1_" + p1.number + "_NUMBER2_" + p2.number
        else "NUMBER1_" + p2.number + "_NUMBER2_" + p1.number)
        this += "UPLEVEL_" + bin(upLevel, bins = Seq(0, 1, 2, 3, 4, 5, 6, 7))
        this += "DOWNLEVEL_" + bin(downLevel, bins = Seq(0, 1, 2, 3, 4, 5, 6, 7))

        // Pair features
        val basicFeats = this.activeCategories.sortWith(_ < _)
        // Adds a conjunction for every pair of the basic features added so far, sorted first so
        // names are order-stable; k basic features yield k(k-1)/2 conjunctions, and features added
        // later are not conjoined.
        var a = 0
        while(a < basicFeats.length - 1){
          var b = a + 1
          while (b < basicFeats.length){
            this += (basicFeats(a) + "_&&_" + basicFeats(b)) // Yes, this is right, no "if" condition
            b += 1
          }
          a += 1
        }
        // Computed after the conjunctions, so hypernym depths, head POS and path features stay
        // unconjoined.
        val wnDepths = wnHypernymDepth
        if(wnDepths._1 > -1)
          this += "HYPERNYM_SDEPTH_" + bin(wnDepths._1, bins = Seq(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10))
        else
          this += "HYPERNYM_SDEPTH_NONE"
        if(wnDepths._2 > -1)
          this += "HYPERNYM_DDEPTH_" + bin(wnDepths._2, bins = Seq(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10))
        else
          this += "HYPERNYM_DDEPTH_NONE"
        val pos1 = p1.headPos
        val pos2 = p2.headPos
        if(pos1.equalsIgnoreCase(pos2)) this += "HEAD_POS_MATCH"
        this += (if(pos1 < pos2) "HEAD_POS_" + pos1 + "_X_" + pos2 else "HEAD_POS_" + pos2 + "_X_" + pos1)
        // The path is taken after the conjunction step as well, so its n-grams are never paired.
        val thePath = path
        val n = 3
        assert(thePath != null)
        assert(thePath._1 != null)
        assert(thePath._2 != null)
        assert(thePath._3 != null)
        // Every window of three dependency labels along each half of the path, joined with "<"
        // going up and ">" going down; halves shorter than three tokens yield one shorter window.
        thePath._1.sliding(n).map(seq => seq.map(token => token.parseLabel.categoryValue).mkString("<")).foreach(this += _)
        thePath._3.sliding(n).map(seq => seq.map(token => token.parseLabel.categoryValue).mkString(">")).foreach(this += _)
        // For i from 0 to 2, joins the last 2-i labels going up, the shared node's label (or TOP)
        // and the first i labels going down: i=0 gives "x<y<TOP" when no node is shared.
        for(i <- 0 until n){
          val up = thePath._1.takeRight(n - i - 1).map(token => token.parseLabel.categoryValue).mkString("<")
          val down = thePath._3.take(i).map(token => token.parseLabel.categoryValue).mkString(">")
          // Empty sides are omitted so no dangling separator appears next to the top label.
          this += (
            (if(up.equals("")) "" else up + "<")
              + thePath._2.map(token => token.parseLabel.categoryValue).getOrElse("TOP")
              + (if(down.equals("")) "" else ">" + down)
            )
        }
      }
    }
  }

  /**
   * The only strings allowed in a default-valued pair's vector, and kept in the domain from
   * initialisation.
   */
  def defFeature(bool: Boolean) = "DEF_VALUE_" + bool

  /**
   * Identifier source depends on the global useReAce flag, so it must be set before variables are
   * built or looked up.
   */
  def getMentionId(m: PairwiseMention): String =
    if(PreProcess.useReAce) m.attr[ReACEMentionIdentifiers].mId.get
    else m.attr[ACEMentionIdentifiers].mId

  /**
   * In ReACE mode gold coreference compares entity IDs; otherwise it compares parent entities.
   */
  def getCorefLabel(m1: PairwiseMention, m2: PairwiseMention): Boolean =
    if(PreProcess.useReAce)
      m1.attr[ReACEMentionIdentifiers].eId.get == m2.attr[ReACEMentionIdentifiers].eId.get
    else m1.parentEntity == m2.parentEntity

  /**
   * Reads the cache written by CacheCorefFeatures.saveFeatures: a "## id1 id2" header followed by
   * one pipe-joined feature line; keys are stored with the smaller ID first.
   */
  def loadPrecomputedFeatures(doc: Document): Map[(String,String), String] = {
    val featureCache: Map[(String, String), String] = Map()
    val fName = doc.attr[ACEFileIdentifier].fileId.split("/").last
    // Files are looked up by the last path segment of the document's ACE file ID; a missing file
    // returns an empty map.
    val featureFile = new File("/iesl/canvas/jdoe/jntinf/resources/corefFeatureCache/" + fName)
    if(featureFile.isFile){
      var id1: String = ""
      var id2: String = ""
      val source = scala.io.Source.fromFile(featureFile)
      source.getLines().foreach(l => {
        // The header fixes which pair the following line belongs to; a feature line before any
        // header fails the assertion.
        if(l.startsWith("## ")){
          val s = l.split(" ")
          id1 = s(1); id2 = s(2)
        }
        else {
          assert(!id1.equals("") && !id2.equals(""))
          // Ordering the key makes lookup independent of the order in which the pair was written.
          val key = if(id1 < id2) (id1, id2) else (id2, id1)
          featureCache.update(key, l)
        }
      })
      source.close()
    }
    featureCache
  }

  /**
   * Creates one variable per unordered mention pair, using IDs strictly increasing so self-pairs
   * are skipped; n mentions with distinct IDs give n(n-1)/2 variables.
   */
  def addPairwiseVariables(doc: Document, useCache: Boolean = true){
    val featureCache = if(useCache) loadPrecomputedFeatures(doc) else null
    doc.attr += new CorefVars
    val mentions = doc.spansOfClass[PairwiseMention]
    // Because m1's ID is always the smaller here, the direct (m1, m2) lookup matches the ordered
    // cache key.
    for(m1 <- mentions; m2 <- mentions; if getMentionId(m1) < getMentionId(m2)) {
      val isCoref = getCorefLabel(m1, m2)
      val corefVar = new CorefVar(m1, m2, isCoref)
      // Registering the variable on both mentions' edges lets each mention reach all its pair
      // labels.
      m1.edges += corefVar
      m2.edges += corefVar
      if(useCache){
        // Cached strings are added as-is, which also inserts any unseen names into the shared
        // domain; pairs missing from the cache fall back to compute.
        if(featureCache.contains((getMentionId(m1), getMentionId(m2)))){
          featureCache((getMentionId(m1), getMentionId(m2))).split("\\|").foreach(f => corefVar.features += f)
        }
        else corefVar.features.compute
      }
      else corefVar.features.compute

      // Variables are appended in mention-iteration order, which the exports and evaluation then
      // follow.
      doc.attr[CorefVars] += corefVar
    }
  }

  /**
   * Writes one Weka binary attribute per domain category, in index order so attribute positions
   * equal feature indices, plus a final class attribute.
   */
  def printARFF(docs: Seq[Document], out: PrintStream){
    val feats = new ArrayList[Attribute]
    val featVals = new ArrayList[String]
    featVals.add("0")
    featVals.add("1")
    // Uses the domain as it stands at call time, so all variables must be built before export.
    for(v <- PWFeaturesDomain.dimensionDomain.categoryValues) feats.add(new Attribute(v, featVals))
    feats.add(new Attribute("coref", featVals))

    // The capacity hint is the total variable count over all documents.
    val dataset = new Instances("Coref", feats, docs.map(d => d.attr[CorefVars].size).sum)
    val classIdx = dataset.numAttributes() - 1
    dataset.setClassIndex(classIdx)

    for(doc <- docs){
      val vars = doc.attr[CorefVars]
      for(cv <- vars){
        val label = cv.booleanValue
        // A true label is encoded by adding the class attribute's index to the sparse active set.
        val features = if(label) cv.features.activeDomain.toSeq :+ classIdx else cv.features.activeDomain.toSeq
        val inst = new BinarySparseInstance(1.0, features.toArray, features.size)
        dataset.add(inst)
      }
    }

    out.println(dataset)
    out.flush()
    out.close()
  }

  /**
   * One line per pair: label 0 or 1 followed by active indices shifted by one, each with value 1.
   */
  def printLibSVM(docs: Seq[Document], out: PrintStream) {
    def formatLibSVM(cv: CorefVar): String =
      (if (cv.booleanValue) "1" else "0") + " " +
        // NOTE: In libsvm, feature indices starting from 1.
        (cv.features.activeDomain.map(f => (f+1).toString + ":1").mkString(" "))

    for (doc <- docs) {
      val vars = doc.attr[CorefVars]
      for(cv <- vars){
        out.println(formatLibSVM(cv))
      }
    }
    out.flush()
    out.close()
  }

  /**
   * Sums sufficient statistics of the joint model's factors with gold NER labels and both
   * coreference values, giving counts for the true and the false setting of each pair.
   */
  def countJointFeatures(docs: Seq[Document]): Vector = {
    val counts = new SparseVector(CorefModel.nert.statisticsVectorLength)
    for(doc <- docs){
      val labels = doc.attr[CorefVars]
      for(cv <- labels){
        // Every change goes into this diff list so undo at the end restores NER labels and the
        // coreference value.
        val d = new cc.factorie.DiffList
        cv.ner1.setToTarget(d)
        cv.ner2.setToTarget(d)
        cv.setCategory(true)(d)
        CorefModel.nert.factors(cv).foreach(f => counts += f.statistics(f.values).vector)
        // Second pass with the opposite label; both passes add to the same counts.
        cv.setCategory(false)(d)
        CorefModel.nert.factors(cv).foreach(f => counts += f.statistics(f.values).vector)
        // Without the undo the variables would keep gold NER values and a false coreference label.
        d.undo()
      }
    }
    counts
  }

  /**
   * Sets every pair label from its marginal and the threshold, then scores pairwise decisions and
   * the B3, MUC and pairwise entity metrics; a negative threshold means taking the MAP value.
   */
  def evaluateWithThreshold(docs: Seq[Document], writer: PrintWriter, thresh: Double, macroB3Curve: PRCurve, macroMUCCurve: PRCurve, macroPWCurve: PRCurve, 
                            pwCurve: PRCurve, print: Boolean = false) {
    val macroB3 = new CorefEvaluator.Metric
    val macroMUC = new CorefEvaluator.Metric
    val macroPW = new CorefEvaluator.Metric
    val pairwise = new BooleanEvaluator()
    val filterEvaluator = new BooleanEvaluator()
    val microPW = new CorefEvaluator.Metric
    val microB3 = new CorefEvaluator.Metric
    val microMUC = new CorefEvaluator.Metric

    for(doc <- docs) {
      // Variables are overwritten in place, so the last call decides the assignment later
      // serialized by evaluate.
      val labels = doc.attr[CorefVars].toSeq

      // Set the variables to the predicted values
      for (ab <- labels) {
        (ab.defValue, thresh >= 0) match {
          // A non-negative threshold picks the value from the marginal against that threshold,
          // with false as the fallback value.
          case (None, true) =>
            ab.set(ab.marginal.mapWithThreshold(thresh, BooleanDomain.falseValue))(null)
          case (None, false) =>
            ab.set(ab.marginal.map)(null)
          // Rule-decided pairs keep their default value regardless of threshold and are also
          // counted separately as filter decisions.
          case (Some(b), _) =>
            ab.setToDefault
            filterEvaluator.addDecision(ab.booleanValue, ab.targetValue.booleanValue)
        }
      }

      // Pairwise evaluation
      val trueMap = new GenericEntityMap[PairwiseMention]
      // Each mention is first added under a fresh running number, after which predicted and gold
      // coreferent pairs are recorded.
      val predMap = new GenericEntityMap[PairwiseMention]

      // Each mention is registered in both maps so that singletons appear in the metrics too.
      for (mention <- doc.spansOfClass[PairwiseMention]) {
        predMap.addMention(mention, predMap.numMentions)
        trueMap.addMention(mention, trueMap.numMentions)
      }
      // The BOOL line scores every pair, including rule-decided ones.
      for(ab <- labels){
        if (ab.booleanValue) predMap.addCoreferentPair(ab.m1,ab.m2)
        if (ab.target.categoryValue) trueMap.addCoreferentPair(ab.m1,ab.m2)
        pairwise.addDecision(ab.booleanValue, ab.targetValue.booleanValue)
      }
      // Per-document scores feed the macro metrics used for the curves and printouts.
      val pw = CorefEvaluator.Pairwise.evaluate(predMap, trueMap)
      val b3 = CorefEvaluator.BCubed.evaluate(predMap, trueMap)
      val muc = CorefEvaluator.MUC.evaluate(predMap, trueMap)
      macroB3.macroAppend(b3)
      macroMUC.macroAppend(muc)
      macroPW.macroAppend(pw)
      microB3.microAppend(b3)
      microMUC.microAppend(muc)
      microPW.microAppend(pw)
    }
    // Curves are only extended when supplied, so the MAP and best-threshold runs pass null.
    if(pwCurve != null) pwCurve += (thresh, pairwise)
    if(macroB3Curve != null) macroB3Curve += (thresh, macroB3)
    if(macroMUCCurve != null) macroMUCCurve += (thresh, macroMUC)
    if(macroPWCurve != null) macroPWCurve += (thresh, macroPW)

    // Only the pairwise, filter and macro metrics are written out.
    writer.println("THRESHOLD\t\t\t" + thresh)
    writer.println("BOOL %f %f %f (tp=%f tn=%f fp=%f fn=%f)".format(pairwise.prec, pairwise.recall, pairwise.f1, pairwise.tp, pairwise.tn, pairwise.fp, pairwise.fn))
    writer.println("FILTER tp=%f tn=%f fp=%f fn=%f".format(filterEvaluator.tp, filterEvaluator.tn, filterEvaluator.fp, filterEvaluator.fn))
    writer.println("--- MACRO --")
    writer.println(macroPW.toString("PW"))
    writer.println(macroB3.toString("B3"))
    writer.println(macroMUC.toString("MUC"))

    if(print){
      println("THRESHOLD\t\t\t" + thresh)
      println("BOOL %f %f %f (tp=%f tn=%f fp=%f fn=%f)".format(pairwise.prec, pairwise.recall, pairwise.f1, pairwise.tp, pairwise.tn, pairwise.fp, pairwise.fn))
      println("FILTER tp=%f tn=%f fp=%f fn=%f".format(filterEvaluator.tp, filterEvaluator.tn, filterEvaluator.fp, filterEvaluator.fn))
      println("--- MACRO --")
      println(macroPW.toString("PW"))
      println(macroB3.toString("B3"))
      println(macroMUC.toString("MUC"))
    }
  }

  /**
   * Runs MAP evaluation, then sweeps thresholds, writes curves and plots under prefixFilename, and
   * finally re-runs at the best macro B3 threshold before serializing.
   */
  def evaluate(docs: Seq[Document], writer: PrintWriter, prefixFilename: String) {
    println("MAP")
    writer.println("MAP")
    // Threshold -1.0 selects the MAP branch of evaluateWithThreshold.
    evaluateWithThreshold(docs, writer, -1.0, null, null, null, null, true)

    val macroB3Curve = new PRCurve()
    val macroMUCCurve = new PRCurve()
    val macroPWCurve = new PRCurve()
    val pwCurve = new PRCurve()
    // Inclusive range with step 0.01, so 101 thresholds are tested.
    for(thresh <- 0.0 to (1.0, 0.01)){
      evaluateWithThreshold(docs, writer, thresh, macroB3Curve, macroMUCCurve, macroPWCurve, pwCurve)
    }
    pwCurve.writeToFile(prefixFilename + ".plot.boolpw.data")
    pwCurve.plotCurveToFile(prefixFilename + ".plot.boolpw.curve.pdf")
    pwCurve.plotLinesToFile(prefixFilename + ".plot.boolpw.lines.pdf")
    macroPWCurve.writeToFile(prefixFilename + ".plot.pw.data")
    macroPWCurve.plotCurveToFile(prefixFilename + ".plot.pw.curve.pdf")
    macroPWCurve.plotLinesToFile(prefixFilename + ".plot.pw.lines.pdf")
    macroB3Curve.writeToFile(prefixFilename + ".plot.b3.data")
    macroB3Curve.plotCurveToFile(prefixFilename + ".plot.b3.curve.pdf")
    macroB3Curve.plotLinesToFile(prefixFilename + ".plot.b3.lines.pdf")
    macroMUCCurve.writeToFile(prefixFilename + ".plot.muc.data")
    macroMUCCurve.plotCurveToFile(prefixFilename + ".plot.muc.curve.pdf")
    macroMUCCurve.plotLinesToFile(prefixFilename + ".plot.muc.lines.pdf")

    val wwGuessOut = new PrintStream(prefixFilename + ".guess.ww")
    val wwGoldOut = new PrintStream(prefixFilename + ".gold.ww")
    val wwCorefGuessOut = new PrintStream(prefixFilename + ".guess.coref.ww")
    val wwCorefGoldOut = new PrintStream(prefixFilename + ".gold.coref.ww")
    val dcgOutDir = new java.io.File(prefixFilename + ".guess.coref.dcg")
    dcgOutDir.mkdirs()

    // Picks the threshold whose recorded macro B3 value is highest.
    val bestB3Thresh = macroB3Curve.threshWithMax
    writer.println("BEST B3 THRESHOLD\t\t\t" + bestB3Thresh)
    println("BEST B3 THRESHOLD\t\t\t" + bestB3Thresh)
    // This run must come last, since it leaves the variables at the best-threshold assignment that
    // the guess output below writes.
    evaluateWithThreshold(docs, writer, bestB3Thresh, null, null, null, null, true)

    // Each document is written twice: once with guessed and once with gold coreference.
    docs.foreach(d => {
      Serialization.printCorefWW(Seq(d), wwCorefGuessOut, false)
      Serialization.printCorefWW(Seq(d), wwCorefGoldOut, true)
    })
    Serialization.printPairwiseScores(docs, dcgOutDir, CorefModel.nert)
    Serialization.printMentionFeatures(docs, dcgOutDir, CorefModel.nert)
    wwGoldOut.close(); wwGuessOut.close()
    wwCorefGoldOut.close(); wwCorefGuessOut.close()
  }

  /**
   * Loads preprocessed train and test sets from the ACE cache with ReACE mode off, POS tagging and
   * parsing off, and mention properties on, then builds pair variables using the feature cache.
   */
  def loadFromAceCache = {
    // All flags are assigned before init and loading so preprocessing sees the intended
    // configuration.
    PreProcess.useReAce = false
    PreProcess.shouldPOS = false
    PreProcess.shouldParse = false
    PreProcess.shouldMentionProps = true
    PreProcess.init(
      "/iesl/canvas/jdoe/jntinf/models/parse/ParserModel",
      "/iesl/canvas/jdoe/jntinf/models/pos/en-pos-maxent.bin",
      "/iesl/canvas/jdoe/jntinf/resources/bergsma",
      "/iesl/canvas/jdoe/jntinf/resources/demonyms.txt",
      "/iesl/canvas/jdoe/jntinf/resources/extjwnl_properties.xml"
    )
    // Returns the pair (train, test) after variables are added to every document.
    val train = PreProcess.loadAceFromCache("/iesl/canvas/jdoe/jntinf/cache/train/")
    val test = PreProcess.loadAceFromCache("/iesl/canvas/jdoe/jntinf/cache/test/")
    // Add variables for coreference
    train.foreach(d => addPairwiseVariables(d))
    // Uses the default useCache, so cached features are preferred when a document's cache file
    // exists.
    test.foreach(d => addPairwiseVariables(d))
    (train, test)
  }

  /**
   * Loads one ACE APF file, initialises preprocessing with or without mention-property resources,
   * processes it and adds pair variables with the chosen cache setting.
   */
  def loadFromAPF(f: String, parseOnly: Boolean = true, useCache: Boolean = true): Document = {
    PreProcess.useReAce = false
    val doc = ACELoader.fromApf(f)
    // parseOnly initialises only the parser and POS models and turns mention properties off.
    if(parseOnly) {
      PreProcess.shouldMentionProps = false
      PreProcess.init(
        "models/parse/ParserModel",
        "models/pos/en-pos-maxent.bin"
      )
    }
    else {
      PreProcess.shouldMentionProps = true
      PreProcess.init(
        "models/parse/ParserModel",
        "models/pos/en-pos-maxent.bin",
        "resources/bergsma",
        "resources/demonyms.txt",
        "resources/extjwnl_properties.xml"
      )
    }
    // Processing must happen before addPairwiseVariables, since features and mention IDs read
    // attributes set here.
    PreProcess.process(doc)
    addPairwiseVariables(doc, useCache = useCache)
    doc
  }

  /**
   * ReACE variant of loadFromAPF: mention IDs and gold labels come from ReACE identifiers, and
   * predicted heads and POS tagging are switched off.
   */
  def loadFromTtt(f: String, parseOnly: Boolean = true) = {
    PreProcess.useReAce = true
    val doc = ReACELoader.fromTtt(f)
    // Flags are set after loading but before init and process, which is where they are read.
    PreProcess.shouldPredHead = false
    PreProcess.shouldPOS = false
    if(parseOnly) {
      PreProcess.shouldMentionProps = false
      PreProcess.init(
        "models/parse/ParserModel",
        "models/pos/en-pos-maxent.bin"
      )
    }
    else {
      PreProcess.shouldMentionProps = true
      PreProcess.init(
        "models/parse/ParserModel",
        "models/pos/en-pos-maxent.bin",
        "resources/bergsma",
        "resources/demonyms.txt",
        "resources/extjwnl_properties.xml"
      )
    }
    PreProcess.process(doc)
    addPairwiseVariables(doc)
    doc
  }

  /**
   * Same configuration as loadFromTtt, applied to every document in a directory and processed as
   * one batch.
   */
  def loadReAceFolder(d: String, parseOnly: Boolean = true) = {
    PreProcess.useReAce = true
    val docs = ReACELoader.fromDirectory(d)
    PreProcess.shouldPredHead = false
    PreProcess.shouldPOS = false
    if(parseOnly) {
      PreProcess.shouldMentionProps = false
      PreProcess.init(
        "models/parse/ParserModel",
        "models/pos/en-pos-maxent.bin"
      )
    }
    else {
      PreProcess.shouldMentionProps = true
      PreProcess.init(
        "models/parse/ParserModel",
        "models/pos/en-pos-maxent.bin",
        "resources/bergsma",
        "resources/demonyms.txt",
        "resources/extjwnl_properties.xml"
      )
    }
    PreProcess.process(docs)
    docs.foreach(d => addPairwiseVariables(d))
    docs
  }

  /**
   * Tokenizes, segments, POS-tags and parses raw text without creating mentions or pair variables.
   */
  def loadFromString(text: String) = {
    PreProcess.useReAce = false
    val doc = new Document("text", text)
    cc.factorie.app.nlp.segment.Tokenizer.process(doc)
    cc.factorie.app.nlp.segment.SentenceSegmenter.process(doc)
    // Relies on segmentation producing at least one sentence.
    val end = doc.sentences.last.end
    // If the last sentence stops early, the leftover tokens form one more sentence: with 10 tokens
    // and a last sentence ending at 7, a sentence of 2 tokens starting at 8 is added.
    if (end != doc.size - 1) new cc.factorie.app.nlp.Sentence(doc, end + 1, doc.size - 1 - end)
    TigerParser.parserModel = "models/parse/ParserModel"
    POS.process(doc)
    TigerParser.process(doc)
    doc
  }

  /**
   * Returns the document's pair variables as a Seq.
   */
  def getVars(doc: Document): Seq[CorefVar] = doc.attr[CorefVars]

  /**
   * Named subclass so the buffer can be stored and fetched as a typed document attribute.
   */
  class CorefVars extends ArrayBuffer[CorefVar]

  /**
   * Collects all .apf.xml files in four ACE training subdirectories and loads each with mention
   * properties and the feature cache.
   */
  def main(args: Array[String]) {
    val files = Array("arabic_treebank", "bnews", "chinese_treebank", "nwire")
      .map("/iesl/canvas/jdoe/jntinf/data/ACE2004-train/data/English/" + _)
      .flatMap(s => new File(s).listFiles.filter(_.getName.endsWith(".apf.xml")).map(_.getAbsolutePath()))
    // The loaded documents are not used further here.
    val docs = files.map(f => loadFromAPF(f, false, true))
  }

}

/**
 * Prints, for one ACE document, every mention's span, head, sentence parse tree and leaf children
 * of each mention position.
 */
object TestHeadMatching {

  /**
   * POS models are loaded before processing because the document arrives untagged.
   */
  def main(argv: Array[String]) {

    val doc = ACELoader.fromApf(
      "/Users/asmith/Work/data/LDC2005T09/" +
      "data/English/nwire/NYT20001230.1309.0093.apf.xml")
    POS.load()
    PreProcess.process(doc)

    for(mention <- doc.spansOfClass[PairwiseMention])  {
      println("NerSpan(%d, %d): string: %s head: %s".format(mention.start, mention.length, mention.phrase, mention.headToken.string))
      println(mention.head.sentence.attr[ParseTree])
      // Positions are made sentence-relative, since the parse tree indexes tokens within its
      // sentence.
      val mentionIdxs = ((mention.start - mention.sentence.start) to (mention.end - mention.sentence.start)).toSeq
      println((mentionIdxs).map(i => (i, PreProcess.leafChildren(i, mention.sentence.attr[ParseTree]))))
      println("-------------------------------")
    }
  }
}

/**
 * Writes the per-document feature cache that loadPrecomputedFeatures reads back.
 */
object CacheCorefFeatures {
  import CorefVariables._

  /**
   * One file per document, named by the last segment of its ACE file ID, written into outDir.
   */
  def saveFeatures(docs: Seq[Document], outDir: String){
    for(d <- docs){
      val fName = d.attr[ACEFileIdentifier].fileId.split("/").last
      println("saving for " + fName)
      val bw = new java.io.BufferedWriter(new java.io.FileWriter(outDir + "/" + fName))
      d.attr[CorefVars].foreach(cv => {
        val m1Id = getMentionId(cv.m1)
        val m2Id = getMentionId(cv.m2)
        // Header with the two mention IDs, in the order stored on the variable; the reader sorts
        // them.
        bw.write("## " + m1Id + " " + m2Id + "\n")

        val feats = cv.features.activeCategories.mkString("|")
        // Each pair's features must fit on a single line, since the reader treats every non-header
        // line as one pair.
        assert(!feats.contains("\n"))
        bw.write(feats)
        bw.write("\n")
      })
      bw.flush()
      bw.close()
      println("saved " + fName)
    }
  }

  /**
   * Features are computed fresh (useCache false) so the cache reflects the current compute;
   * argv(0) is the output directory.
   */
  def main(argv: Array[String]) {
    val files = Array("arabic_treebank", "bnews", "chinese_treebank", "nwire")
      .map("/iesl/canvas/jdoe/jntinf/data/ACE2004-train/data/English/" + _)
      .flatMap(s => new File(s).listFiles.filter(_.getName.endsWith(".apf.xml")).map(_.getAbsolutePath()))

    // Mention properties are enabled because compute needs them.
    val docs = files.map(f => loadFromAPF(f, false, false))
    saveFeatures(docs, argv(0))
  }
}

/**
 * Checks that cached features reproduce freshly computed ones, per document.
 */
object TestCachedCorefFeatures {
  import CorefVariables._

  /**
   * Loads the document twice, uncached and cached, sorts both variable lists by the ordered "id1
   * id2" key and compares them pair by pair; it returns false at the first difference.
   */
  def testOneDoc(doc: String): Boolean = {
    // Sorting by the ordered key makes both lists align regardless of creation order.
    val fNonCached = loadFromAPF(doc, false, false).attr[CorefVars]
      .sortWith((s, t) => {
      val sid1 = CorefVariables.getMentionId(s.m1)
      val sid2 = CorefVariables.getMentionId(s.m2)
      val tid1 = CorefVariables.getMentionId(t.m1)
      val tid2 = CorefVariables.getMentionId(t.m2)
      val key1 = if(sid1 < sid2) sid1 + " " + sid2 else sid2 + " " + sid1
      val key2 = if(tid1 < tid2) tid1 + " " + tid2 else tid2 + " " + tid1
      key1 < key2
    })

    val fCached = loadFromAPF(doc, false, true).attr[CorefVars]
      .sortWith((s, t) => {
      val sid1 = CorefVariables.getMentionId(s.m1)
      val sid2 = CorefVariables.getMentionId(s.m2)
      val tid1 = CorefVariables.getMentionId(t.m1)
      val tid2 = CorefVariables.getMentionId(t.m2)
      val key1 = if(sid1 < sid2) sid1 + " " + sid2 else sid2 + " " + sid1
      val key2 = if(tid1 < tid2) tid1 + " " + tid2 else tid2 + " " + tid1
      key1 < key2
    })

    // A differing pair count ends the comparison at once.
    if(fNonCached.size != fCached.size) {
      println("Number of CVs different: cached = " + fCached.size +
        ", computed = " + fNonCached.size)
      return false
    }

    // Assumes both sorted lists pair up by index; the assertion below checks that the keys agree.
    for(i <- 0 until fNonCached.size){
      val cvNonCached = fNonCached(i)
      val cvCached = fCached(i)
      // verify the mentions are same
      val sid1 = CorefVariables.getMentionId(cvNonCached.m1)
      val sid2 = CorefVariables.getMentionId(cvNonCached.m2)
      val tid1 = CorefVariables.getMentionId(cvCached.m1)
      val tid2 = CorefVariables.getMentionId(cvCached.m2)
      val key1 = if(sid1 < sid2) sid1 + " " + sid2 else sid2 + " " + sid1
      val key2 = if(tid1 < tid2) tid1 + " " + tid2 else tid2 + " " + tid1
      assert(key1 == key2)
      // verify the features are same
      val a = cvNonCached.features.activeCategories.sorted
      val b = cvCached.features.activeCategories.sorted
      if(a.size != b.size) {
        println("a.size != b.size")
        println("a.size = " + a.size)
        println("b.size = " + b.size)
        return false
      }
      if(a != b) {
        println("a != b")
        return false
      }
    }
    return true
  }

  /**
   * With no argument tests every training file and lists failures; with one argument tests that
   * file.
   */
  def main(argv: Array[String]) {
    // Any other argument count only prints the usage line.
    if(argv.size == 0){
      val docs = Array("arabic_treebank", "bnews", "chinese_treebank", "nwire")
        .map("/iesl/canvas/jdoe/jntinf/data/ACE2004-train/data/English/" + _)
        .flatMap(s => new File(s).listFiles.filter(_.getName.endsWith(".apf.xml")).map(_.getAbsolutePath()))

      val nonMatched = new ArrayBuffer[String]
      for(d <- docs){
        if(!testOneDoc(d))
          nonMatched += d
      }
      println("Nonmatched documents: ")
      nonMatched.foreach(println)
    }
    else if(argv.size == 1){
      if(testOneDoc(argv(0)))
        println("matched")
      else
        println("not matched")
    }
    else {
      println("Give one file name to test, or none to test all")
    }
  }
}
