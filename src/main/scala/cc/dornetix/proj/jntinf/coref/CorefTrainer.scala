/*
 * Trains the weights of the pairwise coreference templates piecewise with L-BFGS, or, with the
 * opposite flag, the nert factor toward NER labels, then reports results on train, dev and test
 * splits. main parses options and sets global flags on PreProcess and NERVariables. It then loads
 * and preprocesses the documents and attaches coref and NER variables. If an NER model is given
 * and joint training is off, it fixes NER marginals from that model's predictions. It splits each
 * dataset, builds a ModelPiece for each undetermined coref variable, optimizes, saves the model
 * and finally calls inferAndEvaluate once per split.
 */
package cc.dornetix.proj.jntinf.coref

import java.io.PrintWriter

import cc.factorie
import cc.factorie.BooleanDomain
import cc.factorie.app.nlp.Document
import cc.factorie.app.nlp.coref.PairwiseMention
import cc.factorie.bp.{SumProductLattice, InferencerBPWorker, ModelPiece, LatticeBP, Piece, ParallelTrainer, L2Regularizer, BPUtil}
import cc.factorie.optimize.LimitedMemoryBFGS
import cc.factorie.util.{DefaultCmdOptions, CmdOptions}
import cc.dornetix.proj.jntinf.data.PreProcess
import cc.dornetix.proj.jntinf.ner.{NERModel, NERVariables}
import cc.dornetix.proj.jntinf.data.Lexicons
import cc.dornetix.user.sameer.util.TimeUtil

import scala.collection.mutable.ArrayBuffer

object CorefTrainer {

  /**
   * Computes marginals on every document in docs and then hands them all to the matching evaluate
   * method. With opposite it runs tree-wise sum-product over a document's NER variables using only
   * nert factors. Otherwise it treats each coref variable on its own, with one loopy BP pass over
   * a lattice holding just that variable.
   */
  def inferAndEvaluate(docs: Seq[Document], writer: PrintWriter, prefixFilename: String, jointTraining: Boolean, opposite: Boolean, pwt: CorefModel.PairwiseTemplate = CorefModel.pt): Unit = {
    // Documents run in parallel; each lattice touches only the variables of its own document, and
    // marginals are written back onto those variables.
    for (doc <- docs.par) {
      if (opposite) {
        val vars = NERVariables.getVars(doc)
        // inference
        val fg = new LatticeBP(vars.toSet) with SumProductLattice
        fg.createFactors(CorefModel.nert.factors(vars).toSeq)
        new InferencerBPWorker(fg).inferTreewise()

        // setting the marginals
        for (nl <- vars) {
          nl.setMarginal(fg.node(nl).marginal)
        }
      }
      else {
        val labels = doc.attr[CorefVariables.CorefVars].toSeq

        // inference
        for (cv <- labels) {
          // A variable with a defValue is never inferred: its marginal becomes a deterministic
          // message that puts all mass on that fixed boolean value.
          if (cv.defValue.isEmpty) {
            val vars = Seq(cv)
            val fg = new LatticeBP(vars.toSet) with SumProductLattice
            fg.createFactors(CorefModel.model.factors(Seq(cv)))
            new InferencerBPWorker(fg).inferLoopyBP(1)

            // setting marginals
            cv.setMarginal(fg.node(cv).marginal)
          }
          else {
            cv.setMarginal(BPUtil.deterministicMessage(cv, BooleanDomain.getValue(cv.defValue.get)))
          }
        }
      }
    }
    // Evaluation starts only after the parallel loop has finished, so every variable already
    // carries a marginal.
    TimeUtil.snapshot("Inference Done, evaluating")
    // evaluating
    if (opposite)
      NERVariables.evaluate(docs, writer)
    else
      CorefVariables.evaluate(docs, writer, prefixFilename)

  }

  def main(args: Array[String]): Unit = {

    object opts extends CmdOptions with DefaultCmdOptions {

      // data
      val dataDir: CmdOption[String] = new CmdOption("dataDir", "/home/user1/data/ace/reace/data/ACE2004/", "coref.train.dataDir", "Directory containing ACE files")
      val modelDir = new CmdOption("modelDir", "/home/user1/tmp/jntinf/models/coref/", "coref.train.modelDir", "Directory containing the resulting model")
      val iterations = new CmdOption("iterations", 15, "coref.train.iterations", "Number of iterations of training.")
      val takeOnly = new CmdOption("takeOnly", -1, "coref.train.takeOnly", "Number of docs to read. (<0 for all)")
      val seed = new CmdOption("seed", 0, "coref.train.seed", "Seed for the random number generator.")
      val outputFile = new CmdOption("outputFile", "/home/user1/tmp/coref-train.out", "coref.train.outputFile", "File to output the results")

      // pre-processing
      val parseModel = new CmdOption("parseModel", "resources/ParseModel", "data.preprocess.parseModel", "Model for Parsing")
      val posModel = new CmdOption("posModel", "pos-model", "data.preprocess.posModel", "Model for POS labeling")

      // training
      val regularizer = new CmdOption("regularizer", 10.0, "coref.train.regularizer", "SigmaSq for L2-regularization (lower value for higher impact).")

      // caching and other speed-ups
      val preProcessCacheDir = new CmdOption("preProcessCacheDir", "null", "", "")

      // joint training
      val nerModelDir = new CmdOption("nerModelDir", "null", "coref.train.nerModelDir", "Directory containing the NER model (null means use truth)")
      val lexiconDir = new CmdOption("lexiconDir", "models/lexicons", "", "Lexicons for NER features")
      val bergsmaDir = new CmdOption("bergsmaDir", "/home/user1/jntinf/resources/bergsma", "data.preprocess.bergsmaDir", "Directory to load Bergsma number and gender data")
      val demonymFile = new CmdOption("demonymFile", "/home/user1/jntinf/resources/demonyms.txt", "data.preprocess.demonymFile", "Wikipedia demonym list file")
      val extjwnlPropFile = new CmdOption("extJWNLPropFile", "/home/user1/jntinf/resources/extjwnl_properties.xml", "data.preprocess.extJWNLPropFIle", "extJWNL Properties File")

      // data splitting
      val trainSplit = new CmdOption("trainSplit", 0.6, "coref.train.split", "Ratio of the documents to take as training")

      // data type
      val useReACE = new CmdOption("reACE", false, "data.useReACE", "Whether the input data is ReACE or not (its ACE)")
      val coarseNER = new CmdOption("coarseNER", false, "data.coarseNER", "Whether to use coarse labels or fine labels for NER")

      // joint training (options + weight sharing)
      val jointTraining = new CmdOption("joint", false, "coref.jointTraining", "Whether to train the template i a piecewise manner for joint inference")
      val predNER = new CmdOption("predNER", false, "coref.training.predNER", "Whether to use predicted NER as input factors")

      // supported features
      val supportedFeatures = new CmdOption("supFeats", false, "coref.supFeats", "Whether to use features that appear only in the training data")
      val supportedFeaturesThreshold = new CmdOption("supFeatsCounts", 0, "coref.supFeatsThreshold", "Pick features that appear more than this any times in training data")

      // opposite model
      val opposite = new CmdOption("opposite", false, "re.trainer.opposite", "Train the factor to try and predict NER")
    }
    // Options must be parsed before any value is read, and the seed must be set before the random
    // weight initialisation further down.
    opts.parse(args)
    factorie.randomSeed = opts.seed.value

    // These globals are assigned before PreProcess.init and loadAndPreProcess run.
    PreProcess.useReAce = opts.useReACE.value
    NERVariables.coarseLabels = opts.coarseNER.value

    TimeUtil.init()
    PreProcess.shouldMentionProps = true
    PreProcess.init(opts.parseModel.value, opts.posModel.value, opts.bergsmaDir.value, opts.demonymFile.value, opts.extjwnlPropFile.value)
    val datasets = PreProcess.loadAndPreProcess(opts.dataDir.value, opts.preProcessCacheDir.value, opts.posModel.value, opts.parseModel.value, opts.takeOnly.value)

    // adding variables
    Lexicons.load(opts.lexiconDir.value)
    // Coref pair variables are attached before NER variables, and each split's documents keep both
    // sets; the pieces later reach the NER side through cv.ner1 and cv.ner2.
    for (data <- datasets) for (doc <- data) CorefVariables.addPairwiseVariables(doc)
    for (data <- datasets) for (doc <- data) NERVariables.addAllVariables(doc)

    // The literal string "null" counts as no NER model, in which case the NER labels are left as
    // addAllVariables set them.
    if (opts.nerModelDir.hasValue && !opts.nerModelDir.value.equalsIgnoreCase("null")) {
      val model = NERModel.model
      model.load(opts.nerModelDir.value)

      // Predicted NER marginals are fixed only outside joint training; in joint mode the NER
      // variables stay inside the training pieces instead.
      if (!opts.jointTraining.value) {
        // predicting NER labels with the loaded model
        for (doc <- datasets.flatten) {
          for (m <- doc.spansOfClass[PairwiseMention]) {
            val nl = m.attr[NERVariables.NERLabel]
            val fg = new LatticeBP(model, Set(nl)) with SumProductLattice
            new InferencerBPWorker(fg).inferLoopyBP(1)
            // Each mention's label is set to its max-marginal value, and its marginal is also
            // stored.
            fg.setToMaxMarginal(Seq(nl))
            nl.setMarginal(fg.node(nl).marginal)
          }
        }
      }
    }

    TimeUtil.snapshot("NER Domain : " + NERVariables.NERLabelDomain.size)

    // splitting the data
    val numsTrain = datasets.map(data => (data.length * opts.trainSplit.value).toInt)
    val numsTest = datasets.map(data => (data.length * (1.0 - opts.trainSplit.value) / 2.0).toInt)
    val numsDev = datasets.indices.map(i => datasets(i).length - numsTrain(i) - numsTest(i))

    // Splits are contiguous: the first numsTrain docs of each dataset go to train, the next
    // numsTest to test and the rest to dev, concatenated across datasets in order.
    val trainDocs = datasets.indices.foldLeft(Seq.empty[Document])((corpus, i) => corpus ++ datasets(i).take(numsTrain(i)))
    val testDocs = datasets.indices.foldLeft(Seq.empty[Document])((corpus, i) => corpus ++ datasets(i).drop(numsTrain(i)).take(numsTest(i)))
    val devDocs = datasets.indices.foldLeft(Seq.empty[Document])((corpus, i) => corpus ++ datasets(i).drop(numsTrain(i) + numsTest(i)))

    TimeUtil.snapshot("num train : " + trainDocs.size + ", " + numsTrain)
    TimeUtil.snapshot("num test  : " + testDocs.size + ", " + numsTest)
    TimeUtil.snapshot("num dev   : " + devDocs.size + ", " + numsDev)

    // Setting initial small random weights
    for (w <- CorefModel.templates.map(_.weights)) {
      // Only indices in each weight vector's activeDomain are touched, each set to a value in
      // [-0.00005, 0.00005).
      for (i <- w.activeDomain) w(i) = (factorie.random.nextDouble() - 0.5) * 0.0001
    }

    // Runs after the random initialisation, so the random values do not overwrite whatever it
    // sets.
    CorefModel.setDefValueWeights()
    println(CorefModel.templates.map(_.weights.oneNorm).mkString("\t"))

    TimeUtil.snapshot("Creating pieces")
    val pieces = new ArrayBuffer[Piece]
    for (doc <- trainDocs) {
      assert(doc != null, "doc is null")
      // Prints the mention count for a document that has no CorefVars attribute.
      if (!doc.attr.contains[CorefVariables.CorefVars]) {
        println("num of mentions: " + doc.spansOfClass[PairwiseMention].size)
      }
      // Only coref variables without a fixed defValue become pieces, matching the variables that
      // inferAndEvaluate actually infers.
      for (cv <- doc.attr[CorefVariables.CorefVars]; if cv.defValue.isEmpty) {
        // Joint plus opposite trains over the two NER variables; joint alone adds the coref
        // variable to them; otherwise the piece holds only the coref variable.
        val vars = if (opts.jointTraining.value) if (opts.opposite.value) Seq(cv.ner1, cv.ner2) else Seq(cv, cv.ner1, cv.ner2) else Seq(cv)
        val fg = new LatticeBP(vars.toSet) with SumProductLattice
        if (opts.opposite.value) {
          fg.createFactors(CorefModel.nert.factors(Seq(cv)).toSeq)
        } else {
          fg.createFactors(CorefModel.model.factors(Seq(cv)))
        }
        // NER model factors join the lattice only when both joint training and predNER are on.
        if (opts.jointTraining.value && opts.predNER.value) {
          fg.createFactors(NERModel.model.factors(Seq(cv.ner1, cv.ner2)))
        }
        // families names the templates whose statistics the piece gathers: nert alone in opposite
        // mode, otherwise all coref templates.
        val families = if (opts.opposite.value) Seq(CorefModel.nert) else CorefModel.templates
        val piece = new ModelPiece(vars, families,
          (lbp: LatticeBP) => new InferencerBPWorker(lbp).inferTreewise(), fg)
        pieces += piece
      }
    }
    TimeUtil.snapshot("Num CVs: " + trainDocs.foldLeft(0)((i, doc) => i + doc.attr[CorefVariables.CorefVars].size))

    TimeUtil.snapshot("Starting training")
    // Optimisation runs twice, each time with a new LimitedMemoryBFGS over the same pieces, so the
    // second run starts from the weights left by the first.
    for (i <- 0 to 1) {
      try {
        val optimizer = new LimitedMemoryBFGS(new ParallelTrainer(pieces, CorefModel.templates) with L2Regularizer { def sigmaSq = opts.regularizer.value }) {
          override def postIteration(iter: Int): Unit = {
            // you can check performance every iteration here. Useful to see how it converges.
            TimeUtil.snapshot("Done iteration " + iter)
          }
        }
        optimizer.optimize(opts.iterations.value)
      } catch {
        // Either failure ends the program through sys.error, so no model is saved and no
        // evaluation runs.
        case e: LimitedMemoryBFGS.StepTooSmallException =>
          sys.error("Step too small: (" + e.msg + ")")
        case e: IllegalStateException =>
          sys.error("Illegal state")
      }
    }

    TimeUtil.snapshot("Saving the model")
    // The model is saved before evaluation, so a failure while evaluating does not lose the
    // trained weights.
    CorefModel.model.save(opts.modelDir.value)

    TimeUtil.snapshot("Evaluating")
    val writer = new PrintWriter(opts.outputFile.value)
    println("--- TRAIN ---")
    writer.println("--- TRAIN ---")
    // Each split gets its own filename prefix, derived from outputFile plus a split suffix, while
    // all three write to the same shared writer.
    inferAndEvaluate(trainDocs, writer, opts.outputFile.value + ".train", opts.jointTraining.value, opts.opposite.value)
    println("--- DEV ---")
    writer.println("--- DEV ---")
    inferAndEvaluate(devDocs, writer, opts.outputFile.value + ".dev", opts.jointTraining.value, opts.opposite.value)
    println("--- TEST ---")
    writer.println("--- TEST ---")
    inferAndEvaluate(testDocs, writer, opts.outputFile.value + ".test", opts.jointTraining.value, opts.opposite.value)
    // The writer is flushed and closed only after all three splits have been written.
    writer.flush()
    writer.close()
    TimeUtil.snapshot("Done")
  }
}
