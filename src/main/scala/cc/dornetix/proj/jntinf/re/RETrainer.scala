/*
 * Trains the relation-extraction templates of REModel from preprocessed documents, then scores the
 * train, dev and test splits. main turns command-line options into global label settings before
 * any variables are built, loads and splits the data, and can limit learning to features that
 * appear often enough in training. It then builds one small factor graph (a piece) per training
 * relation mention and fits the weights with L-BFGS over all pieces. Finally it saves the model
 * and calls inferAndEvaluate, which runs tree-shaped belief propagation, stores marginals on the
 * labels and hands them to an evaluator.
 */
package cc.dornetix.proj.jntinf.re

import java.io.PrintWriter

import cc.factorie._
import cc.factorie.app.nlp.Document
import cc.factorie.app.nlp.coref.PairwiseMention
import cc.factorie.bp.{InferencerBPWorker, L2Regularizer, LatticeBP, ModelPiece, ParallelTrainer, Piece, SumProductLattice}
import cc.factorie.la.Vector
import cc.factorie.optimize.LimitedMemoryBFGS
import cc.factorie.util.DefaultCmdOptions
import cc.dornetix.proj.jntinf.data.{Lexicons, PreProcess}
import cc.dornetix.proj.jntinf.joint.Templates
import cc.dornetix.proj.jntinf.ner.{NERModel, NERVariables}
import cc.dornetix.proj.jntinf.re.REVariables._
import cc.dornetix.user.sameer.util.TimeUtil

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

object RETrainer {

  /**
   * With opposite, all NER labels of a document are inferred together under reTemplate's factors
   * and scored by NERVariables.evaluate. Otherwise each relation label is inferred alone from
   * model's factors and scored by REVariables.evaluate, which also receives prefixFilename.
   */
  def inferAndEvaluate(model: TemplateModel, docs: Seq[Document], writer: PrintWriter, prefixFilename: String,
                       jointTraining: Boolean, opposite: Boolean, reTemplate: Templates.RelationNERWithFeaturesTemplate = REModel.nert): Unit = {
    docs.foreach(doc => {
      if (opposite) {
        val vars = NERVariables.getVars(doc)
        // The graph holds only the factors of reTemplate that touch the document's NER labels.
        val fg = new LatticeBP(vars.toSet) with SumProductLattice
        fg.createFactors(reTemplate.factors(vars).toSeq)
        new InferencerBPWorker(fg).inferTreewise()
        // Each label keeps its marginal so the evaluator can read it after the graph is discarded.
        vars.foreach(nl => nl.setMarginal(fg.node(nl).marginal))
      }
      else {
        // One graph per relation mention, with only its relation label as a variable, so mentions
        // are inferred independently.
        doc.attr[RelationMentions].foreach(rm => {
          val rl = rm.label
          val vars = Seq(rl)
          val fg = new LatticeBP(vars.toSet) with SumProductLattice
          fg.createFactors(model.factors(Seq(rl)))
          new InferencerBPWorker(fg).inferTreewise()
          rl.setMarginal(fg.node(rl).marginal)
        })
      }
    })
    if (opposite)
      NERVariables.evaluate(docs, writer)
    else
      REVariables.evaluate(docs, writer, prefixFilename)
  }

  def main(args: Array[String]): Unit = {
    object opts extends cc.factorie.util.CmdOptions with DefaultCmdOptions {
      val dataDir = new CmdOption("dataDir", "/Users/jdoe/data/ace/ACE2004-train/data/English/", "re.train.dataDir", "Directory containing ACE files")
      val modelDir = new CmdOption("modelDir", "/Users/jdoe/tmp/jntinf/models/re/", "re.train.modelDir", "Directory containing the resulting model")
      val iterations = new CmdOption("iterations", 15, "re.train.iterations", "Number of iterations of training.")
      val takeOnly = new CmdOption("takeOnly", -1, "re.train.takeOnly", "Number of docs to read. (<0 for all)")
      val seed = new CmdOption("seed", 0, "re.train.seed", "Seed for the random number generator.")
      val outputFile = new CmdOption("outputFile", "/Users/jdoe/tmp/re-train.out", "re.train.outputFile", "File to output the results")
      val parseModel = new CmdOption("parseModel", "resources/ParseModel", "data.preprocess.parseModel", "Model for Parsing")
      val posModel = new CmdOption("posModel", "pos-model", "data.preprocess.posModel", "Model for POS labeling")
      val regularizer = new CmdOption("regularizer", 1.0, "re.train.regularizer", "SigmaSq for L2-regularization (lower value for higher impact).")
      val preProcessCacheDir = new CmdOption("preProcessCacheDir", "null", "re.train.preprocessCacheDir", "")
      val normalizeFeats = new CmdOption("normalizeFeats", false, "re.train.normalizeFeats", "")
      val nerModelDir = new CmdOption("nerModelDir", "null", "re.train.nerModelDir", "Directory containing the NER model (null means use truth)")
      val lexiconDir = new CmdOption("lexiconDir", "models/lexicons", "ner.train.lexicon", "Lexicons for NER features")
      val trainSplit = new CmdOption("trainSplit", 0.6, "ner.train.split", "Ratio of the documents to take as training")
      val useReACE = new CmdOption("reACE", false, "data.useReACE", "Whether the input data is ReACE or not (its ACE)")
      val coarseRE = new CmdOption("coarseRE", false, "data.coarse", "Whether to use coarse labels or fine labels")
      val coarseNER = new CmdOption("coarseNER", false, "data.coarseNER", "Whether to use coarse labels or fine labels for NER")
      val jointTraining = new CmdOption("joint", false, "re.jointTraining", "Whether to train the template in a piecewise manner for joint inference")
      val predNER = new CmdOption("predNER", false, "re.training.predNER", "Whether to use predicted NER as input factors")
      val supportedFeatures = new CmdOption("supFeats", false, "re.supFeats", "Whether to use features that appear only in the training data")
      val supportedFeaturesThreshold = new CmdOption("supFeatsCounts", 0, "re.supFeatsThreshold", "Pick features that appear more than this any times in training data")
      val opposite = new CmdOption("opposite", false, "re.trainer.opposite", "Train the factor to try and predict NER")
    }
    // Options must be parsed before any value is read. The global coarse-label flags are set here,
    // before addAllVariables creates variables.
    opts.parse(args)
    cc.factorie.randomSeed = opts.seed.value
    PreProcess.useReAce = opts.useReACE.value
    coarseLabels = opts.coarseRE.value
    NERVariables.coarseLabels = opts.coarseNER.value

    TimeUtil.init()
    // Each inner sequence is a group of documents, and every group is split into train, test and
    // dev on its own.
    val datasets: Seq[Seq[Document]] = PreProcess.loadAndPreProcess(opts.dataDir.value, opts.preProcessCacheDir.value, opts.posModel.value, opts.parseModel.value)
    Lexicons.load(opts.lexiconDir.value)
    // Variables are added for every document in every group before the domain size is logged, so
    // the domain covers labels from all splits.
    datasets.foreach(_.foreach(REVariables.addAllVariables))
    TimeUtil.snapshot("RE Domain : " + REVariables.RelationLabelDomain.size)
    if (opts.normalizeFeats.value) {
      datasets.foreach(_.foreach(REVariables.normalizeFeatures))
    }
    datasets.foreach(_.foreach(NERVariables.addAllVariables))
    // The string "null" means no NER model is loaded, so the NER labels stay as loaded.
    if (opts.nerModelDir.hasValue && !opts.nerModelDir.value.equalsIgnoreCase("null")) {
      NERModel.model.load(opts.nerModelDir.value)
      // replace the NER labels by the predictions of the loaded NER model
      if (!opts.jointTraining.value)
        // Skipped under joint training. Otherwise each mention's NER label is inferred alone with
        // one loopy BP pass, set to its max-marginal value, and given the marginal.
        datasets.flatten.foreach(nerDoc => {
          nerDoc.spansOfClass[PairwiseMention].foreach(m => {
            val nl = m.attr[NERVariables.NERLabel]
            val fg = new LatticeBP(NERModel.model, Set(nl)) with SumProductLattice
            new InferencerBPWorker(fg).inferLoopyBP(1)
            fg.setToMaxMarginal(Seq(nl))
            nl.setMarginal(fg.node(nl).marginal)
          })
        })
    }
    TimeUtil.snapshot("NER Domain : " + NERVariables.NERLabelDomain.size)

    // Per group, with trainSplit 0.6: 100 docs give train 60, test 100*0.4/2=20 and dev
    // 100-60-20=20. 101 docs give train 60 (60.6 truncated), test 20 (20.2 truncated) and dev 21,
    // so truncation leftovers land in dev.
    val numsTrain: Seq[Int] = datasets.map(d => (d.length * opts.trainSplit.value).toInt)
    val numsTest: Seq[Int] = datasets.map(d => (d.length * (1.0 - opts.trainSplit.value) / 2.0).toInt)
    val numsDev = (0 until datasets.length).map(i => datasets(i).length - numsTrain(i) - numsTest(i))
    // takeOnly caps training docs per group, not in total. Test and dev still start after
    // numsTrain(i), so training docs dropped by the cap are used nowhere.
    val trainDocs: Seq[Document] = (0 until datasets.length).foldLeft(Seq.empty[Document])((acc, i) => acc ++ datasets(i).take(if (opts.takeOnly.value < 0) numsTrain(i) else math.min(opts.takeOnly.value, numsTrain(i))))
    val testDocs: Seq[Document] = (0 until datasets.length).foldLeft(Seq.empty[Document])((acc, i) => acc ++ datasets(i).drop(numsTrain(i)).take(numsTest(i)))
    val devDocs: Seq[Document] = (0 until datasets.length).foldLeft(Seq.empty[Document])((acc, i) => acc ++ datasets(i).drop(numsTrain(i) + numsTest(i)))
    TimeUtil.snapshot("num train : " + trainDocs.size + ", " + numsTrain)
    TimeUtil.snapshot("num test  : " + testDocs.size + ", " + numsTest)
    TimeUtil.snapshot("num dev   : " + devDocs.size + ", " + numsDev)

    // Feature indices whose training count is above supportedFeaturesThreshold. If these stay
    // empty, gradients are not projected.
    val supJointFeats = new mutable.HashSet[Int]
    val supLocalFeats = new mutable.HashSet[Int]
    if (opts.supportedFeatures.value) {
      val jointCounts = countJointFeatures(trainDocs)
      TimeUtil.snapshot("joint counts: %d (%d)".format(jointCounts.activeDomainSize, jointCounts.size))
      jointCounts.activeElements.foreach(p => if (p._2 > opts.supportedFeaturesThreshold.value) supJointFeats += p._1)
      TimeUtil.snapshot("num supported joint features: " + supJointFeats.size)
      // Supported joint weights start at small random values in [-5e-5, 5e-5).
      supJointFeats.foreach(i => REModel.nert.weights(i) = (cc.factorie.random.nextDouble() - 0.5) * 1e-4)
      if (!opts.opposite.value) {
        val localCounts = countLocalFeatures(trainDocs)
        TimeUtil.snapshot("local counts: %d (%d)".format(localCounts.activeDomainSize, localCounts.size))
        localCounts.activeElements.foreach(p => if (p._2 > opts.supportedFeaturesThreshold.value) supLocalFeats += p._1)
        TimeUtil.snapshot("num supported local features: " + supLocalFeats.size)
        supLocalFeats.foreach(i => REModel.lt.weights(i) = (cc.factorie.random.nextDouble() - 0.5) * 1e-4)
      }
    }
    (REModel.model.familiesOfClass[DotFamily] map (_.weights)).foreach(w => {
      // Every index in the active domain of each DotFamily weight vector then gets a fresh random
      // value in the same range.
      w.activeDomain.foreach(i => w(i) = (cc.factorie.random.nextDouble() - 0.5) * 1e-4)
    })
    // Prints each template's weight L1 norm, tab-separated, as a check on the initialisation.
    println((REModel.templates.map(_.weights.oneNorm)).mkString("\t"))

    val pieces = new ArrayBuffer[Piece]
    // Piece variables: joint with opposite uses ner1 and ner2; joint alone uses the label, ner1
    // and ner2; otherwise only the label. Factors come from the relation label, using only nert
    // under opposite and all model factors otherwise.
    trainDocs.foreach(doc => {
      doc.attr[RelationMentions].foreach(rm => {
        val vars =
          if (opts.jointTraining.value) {
            if (opts.opposite.value) Seq(rm.ner1, rm.ner2) else Seq(rm.label, rm.ner1, rm.ner2)
          }
          else Seq(rm.label)
        val fg = new LatticeBP(vars.toSet) with SumProductLattice
        if (opts.opposite.value)
          fg.createFactors(REModel.nert.factors(Seq(rm.label)).toSeq)
        else
          fg.createFactors(REModel.model.factors(Seq(rm.label)))
        if (opts.jointTraining.value && opts.predNER.value)
          // With joint training and predNER, NER model factors over both mention labels are added
          // to the same graph.
          fg.createFactors(NERModel.model.factors(Seq(rm.ner1, rm.ner2)))
        val families = if (opts.opposite.value) Seq(REModel.nert) else REModel.templates
        // The families listed here are the weights this piece's gradient is taken for, and its
        // inference is treewise BP.
        val piece = new ModelPiece(vars, families, (lattice: LatticeBP) => new InferencerBPWorker(lattice).inferTreewise(), fg)
        pieces += piece
      })
    })

    TimeUtil.snapshot("Starting training")
    // Runs twice (it = 0 and 1). Each pass builds a new L-BFGS optimizer that starts from the
    // current weights.
    for (it <- 0 to 1) {
      val families = if (opts.opposite.value) Seq(REModel.nert) else REModel.templates
      val optimizer = new LimitedMemoryBFGS(new ParallelTrainer(pieces, families) with L2Regularizer {
        override def sigmaSq = opts.regularizer.value

        // keep only the gradients of the features supported by the training data
        override def projectGradient(df: DotFamily, grad: Vector): Unit = {
          // Projection applies only when supJointFeats is non-empty. In that case nert gradients
          // outside supJointFeats and lt gradients outside supLocalFeats are zeroed, so
          // unsupported weights keep their initial values.
          if (supJointFeats.size > 0) {
            df match {
              case REModel.nert => {
                // The indices are collected into a Seq first, so entries are zeroed after the
                // active domain has been read, not while it is being traversed.
                val keys = grad.activeDomain.filterNot(i => supJointFeats.contains(i)).toSeq
                keys.foreach(i => grad(i) = 0.0)
              }
              case REModel.lt => {
                val keys = grad.activeDomain.filterNot(i => supLocalFeats.contains(i)).toSeq
                keys.foreach(i => grad(i) = 0.0)
              }
            }
          }
        }
      })
      optimizer.optimize(opts.iterations.value)
    }
    TimeUtil.snapshot("Saving the model")
    // The model is saved before evaluation, which only sets marginals on labels.
    REModel.model.save(opts.modelDir.value)
    TimeUtil.snapshot("Evaluating")
    // The writer gets a header per split. The outputFile path with a .train, .dev or .test suffix
    // is passed on as the prefix for REVariables.evaluate.
    val writer = new PrintWriter(opts.outputFile.value)
    println("--- TRAIN ---")
    writer.println("--- TRAIN ---")
    inferAndEvaluate(REModel.model, trainDocs, writer, opts.outputFile.value + ".train", opts.jointTraining.value, opts.opposite.value)
    println("--- DEV ---")
    writer.println("--- DEV ---")
    inferAndEvaluate(REModel.model, devDocs, writer, opts.outputFile.value + ".dev", opts.jointTraining.value, opts.opposite.value)
    println("--- TEST ---")
    writer.println("--- TEST ---")
    inferAndEvaluate(REModel.model, testDocs, writer, opts.outputFile.value + ".test", opts.jointTraining.value, opts.opposite.value)
    // Flushed and closed only after all three splits are written.
    writer.flush()
    writer.close()
    TimeUtil.snapshot("Done")
  }

}
