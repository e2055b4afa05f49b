/*
 * Trains and evaluates one factor model that jointly covers NER, relation-extraction and
 * coreference variables attached to preprocessed documents. main parses the options, loads and
 * preprocesses the corpora, adds variables to every document, splits each corpus into train, test
 * and dev, and builds the model from component templates. It then loads or randomly initializes
 * weights, optionally restricts RE gradients to features frequent in the training documents, and
 * calls train. After training, each split is passed to infer, which stores a marginal on every
 * inferred variable, and then to evaluate. train and infer read the shared opts object when they
 * run, so opts.parse in main must come before either of them.
 */
package cc.dornetix.proj.jntinf.joint

import cc.dornetix.proj.jntinf.coref.{CorefVariables, CorefModel}
import cc.dornetix.proj.jntinf.ner.{NERVariables, NERModel}
import java.io.PrintWriter
import cc.dornetix.proj.jntinf.data.{Lexicons, PreProcess}
import cc.factorie._
import app.nlp.Document
import bp._
import cc.dornetix.proj.jntinf.re.{REVariables, REModel}
import cc.dornetix.user.sameer.util.TimeUtil
import scala.collection.mutable.{HashSet, ArrayBuffer}
import cc.factorie.util.{DefaultCmdOptions, CmdOptions}
import cc.factorie.optimize.LimitedMemoryBFGS
import cc.factorie.la.Vector

object JointTrainer {

  /**
   * Options are global state read directly by train and infer. Unset path options hold the literal
   * string "null", and the code compares against that string rather than against a null reference.
   */
  object opts extends CmdOptions with DefaultCmdOptions {
    val dataDir = new CmdOption("dataDir", "/Users/jdoe/data/ace/reace/data/ACE2004/", "re.train.dataDir", "Directory containing ACE files")
    val takeOnly = new CmdOption("takeOnly", -1, "ner.train.takeOnly", "Number of docs to read. (<0 for all)")
    val seed = new CmdOption("seed", 0, "ner.train.seed", "Seed for the random number generator.")
    val outputFile = new CmdOption("outputFile", "/Users/jdoe/tmp/re-train.out", "re.train.outputFile", "File to output the results")
    val parseModel = new CmdOption("parseModel", "resources/ParseModel", "data.preprocess.parseModel", "Model for Parsing")
    val posModel = new CmdOption("posModel", "pos-model", "data.preprocess.posModel", "Model for POS labeling")
    val lexiconDir = new CmdOption("lexiconDir", "models/lexicons", "", "Lexicons for NER features")
    val preProcessCacheDir = new CmdOption("preProcessCacheDir", "null", "", "Lexicons for NER features")
    /**
     * main gives this fraction of each corpus to training and splits the rest evenly between test
     * and dev; dev also takes whatever the integer truncation leaves over.
     */
    val trainSplit = new CmdOption("trainSplit", 0.6, "ner.train.split", "Ratio of the documents to take as training")
    val useReACE = new CmdOption("reACE", false, "data.useReACE", "Whether the input data is ReACE or not (its ACE)")
    val coarseRE = new CmdOption("coarseRE", false, "data.coarse", "Whether to use coarse labels or fine labels")
    val coarseNER = new CmdOption("coarseNER", false, "data.coarseNER", "Whether to use coarse labels or fine labels for NER")
    val bergsmaDir = new CmdOption("bergsmaDir", "/iesl/canvas/jdoe/jntinf/resources/bergsma", "data.preprocess.bergsmaDir", "Directory to load Bergsma number and gender data")
    val demonymFile = new CmdOption("demonymFile", "/iesl/canvas/jdoe/jntinf/resources/demonyms.txt", "data.preprocess.demonymFile", "Wikipedia demonym list file")
    val extjwnlPropFile = new CmdOption("extJWNLPropFile", "/iesl/canvas/jdoe/jntinf/resources/extjwnl_properties.xml", "data.preprocess.extJWNLPropFIle", "extJWNL Properties File")

    val runCoref = new CmdOption("runCoref", true, "joint.training.runCoref", "Whether to run coreference or not")
    val runRE = new CmdOption("runRE", true, "joint.training.runRE", "Whether to run RE or not")

    val nerModelDir = new CmdOption("nerModel", "null", "joint.trainer.nerModel", "Model for initializing joint training")
    val reModelDir = new CmdOption("reModel", "null", "joint.trainer.reModel", "Model for initializing joint training")
    val corefModelDir = new CmdOption("corefModel", "null", "joint.trainer.corefModel", "Model for initializing joint training")
    val initModelDir = new CmdOption("initModel", "null", "joint.trainer.corefModel", "Model for initializing joint training")
    val modelDir = new CmdOption("modelDir", "/Users/jdoe/tmp/joint.model", "joint.sampler.model", "Model for saving results of joint training")
    /**
     * train compares against the exact strings "SR", "SGD" and "LBFGS", so any other value trains
     * nothing. infer uses sampling only for "SR" and belief propagation for every other value.
     */
    val trainer = new CmdOption("trainer", "SGD", "joint.training.trainer", "One of SGD, SR or LBFGS")

    val trainBPIterations = new CmdOption("trainBPIterations", 1, "joint.bp.iters", "Number of BP iterations during training")
    val evalBPIterations = new CmdOption("evalBPIterations", 10, "joint.bp.iters", "Number of BP iterations during training")

    val regularizer = new CmdOption("regularizer", 1.0, "joint.train.regularizer", "SigmaSq for L2-regularization (lower value for higher impact).")
    val initialLearningRate = new CmdOption("learningRate", 1.0, "joint.train.learningRate", "Initial learning rate for SGD")
    /**
     * Also passed to LimitedMemoryBFGS.optimize as its iteration count when the trainer is LBFGS.
     */
    val sgdIterations = new CmdOption("sgdIterations", 1, "joint.train.sgd.iterations", "Number of iterations through the data")
    val batchSize = new CmdOption("batchSize", 1, "joint.train.sgd.batchSize", "Size of each mini-batch")

    val srIterations = new CmdOption("srIterations", 1, "joint.bp.iters", "Number of BP iterations during training")
    val srEvalIterations = new CmdOption("srEvalIterations", 10, "joint.bp.iters", "Number of BP iterations during training")

    // advanced features
    val supportedFeatures = new CmdOption("supFeats", false, "re.supFeats", "Whether to use features that appear only in the training data")
    /**
     * The comparison is strictly greater than, so the default of 0 keeps every feature seen at
     * least once in training.
     */
    val supportedFeaturesThreshold = new CmdOption("supFeatsCounts", 0, "re.supFeatsThreshold", "Pick features that appear more than this any times in training data")
  }

  /**
   * Prints weight statistics, then fits the weights of families on docs with the chosen trainer,
   * saving to modelDir as it goes. The two sets hold feature indices that may receive gradient in
   * the RE templates. When supJointFeats is empty, no projection is done.
   */
  def train(model: TemplateModel, families: Seq[DotFamily with Template], docs: Seq[Document], supJointFeats: HashSet[Int], supLocalFeats: HashSet[Int]) {
    println("Number of active weights: %s".format(families.map(_.weights.activeDomainSize).mkString(", ")))
    println("Number of total weights:  %s (%d)".format(families.map(_.weights.length).mkString(", "), families.foldLeft(0)(_ + _.weights.length)))
    if (opts.trainer.value == "SR") {
      for (iter <- 0 until opts.srIterations.value) {
        for (doc <- docs) {
          // A new SampleRank sampler with AROW updates is built for every document. Its
          // projection, like the SGD and LBFGS ones below, is applied only when supJointFeats is
          // non-empty, so an empty joint set also disables the local restriction.
          val sampler = new VariableSettingsSampler[DiscreteVariable](model, HammingLossObjective) with SampleRank with AROWUpdates {
            // only the supported features of the RE templates receive gradient
            override def projectGradient(df: DotFamily, grad: Vector) {
              if (supJointFeats.size > 0) {
                // Indices are copied into a Seq before updating, so grad is not changed while its
                // active domain is being traversed. Example: supJointFeats = {3, 7} and grad
                // active at 3, 5, 7 leaves only index 5 set to 0.0.
                if (REModel.nert == df) grad.activeDomain.filterNot(supJointFeats.contains(_)).toSeq.foreach(i => grad.update(i, 0.0))
                else if (REModel.lt == df) grad.activeDomain.filterNot(supLocalFeats.contains(_)).toSeq.foreach(i => grad.update(i, 0.0))
              }
            }
          }
          // Coref variables that have a default value are fixed to it and kept out of sampling;
          // only those without one are added at the runCoref step.
          val cvs = CorefVariables.getVars(doc)
          for (cv <- cvs.filter(_.defValue.isDefined))
            cv.setCategory(cv.defValue.get)(null)
          val vars = new ArrayBuffer[DiscreteVariable]
          vars ++= NERVariables.getVars(doc)
          if (opts.runRE.value) vars ++= REVariables.getVars(doc)
          if (opts.runCoref.value) vars ++= cvs.filter(_.defValue.isEmpty)
          // start each variable at its target with probability 0.2, otherwise at a random value
          for (v <- vars) {
            // Every variable must implement both VarWithTargetValue and MutableDiscreteVar,
            // otherwise these casts throw.
            if (random.nextDouble < 0.2) v.asInstanceOf[VarWithTargetValue].setToTarget(null)
            else v.asInstanceOf[MutableDiscreteVar].setRandomly(random, null)
          }
          // Variables are visited in a fresh random order for each document.
          sampler.processAll(vars.shuffle)
        }
        println("Number of active weights: %s".format(families.map(_.weights.activeDomainSize).mkString(", ")))
        println("Number of total weights:  %s (%d)".format(families.map(_.weights.length).mkString(", "), families.foldLeft(0)(_ + _.weights.length)))
        TimeUtil.snapshot("Saving the model")
        // The model is saved after every pass over the documents, and each save overwrites the
        // same path.
        model.save(opts.modelDir.value)
      }
    } else if (opts.trainer.value == "SGD" || opts.trainer.value == "LBFGS") {
      // One Piece per document, each holding its own factor graph.
      val pieces = new ArrayBuffer[Piece]
      for (doc <- docs) {
        val cvs = CorefVariables.getVars(doc)
        for (cv <- cvs.filter(_.defValue.isDefined))
          cv.setCategory(cv.defValue.get)(null)
        // setting the default coref variable values
        for (cv <- cvs.filter(_.defValue.isDefined))
          // Defaulted coref variables get a deterministic marginal on the false value. Unlike the
          // SR path, these variables are still added to vars below.
          cv.setMarginal(BPUtil.deterministicMessage(cv, BooleanDomain.falseValue))

        val vars = new ArrayBuffer[DiscreteVariable]
        vars ++= NERVariables.getVars(doc)
        if (opts.runRE.value) vars ++= REVariables.getVars(doc)
        if (opts.runCoref.value) vars ++= cvs
        assert(vars.forall(_ != null), vars)
        // The sum-product lattice is built over exactly the collected variables, so the factors
        // are limited to those variables.
        val fg = new LatticeBP(model, vars.toSet) with SumProductLattice
        // Each time the piece is evaluated, trainBPIterations rounds of loopy BP are run on its
        // graph.
        val piece = new ModelPiece(vars, families, bp => new InferencerBPWorker(bp).inferLoopyBP(opts.trainBPIterations.value), fg)
        pieces += piece
      }
      TimeUtil.snapshot("Starting training")
      if (opts.trainer.value == "SGD") {
        // The pieces are shuffled once, here. The fourth numeric argument turns the sigma-squared
        // option into an L2 weight of 1/(2·sigmaSq). For example, regularizer 1.0 gives 0.5 and
        // regularizer 0.25 gives 2.0.
        val optimizer = new SGDTrainer(pieces.shuffle, families, opts.batchSize.value, opts.initialLearningRate.value, 1.0, 1.0 / (2.0 * opts.regularizer.value), None, true, 0) {
          override def projectGradient(df: DotFamily, grad: Vector) {
            if (supJointFeats.size > 0) {
              if (REModel.nert == df) grad.activeDomain.filterNot(supJointFeats.contains(_)).toSeq.foreach(i => grad.update(i, 0.0))
              else if (REModel.lt == df) grad.activeDomain.filterNot(supLocalFeats.contains(_)).toSeq.foreach(i => grad.update(i, 0.0))
            }
          }
          // Wraps each step to log the weight norms and active sizes; the objective is returned
          // unchanged.
          override def doStep(i: Int): Double = {
            val r = super.doStep(i)
            TimeUtil.snapshot("performed step " + i)
            println("Weight norms: " + families.map(_.weights.oneNorm).mkString(", "))
            println("Weight sizes: " + families.map(_.weights.activeDomainSize).mkString(", "))
            println("Objective: " + r)
            r
          }
        }
        // Each iteration runs the optimizer once and then overwrites the saved model.
        for (iter <- 0 until opts.sgdIterations.value) {
          TimeUtil.snapshot("Starting SGD iteration " + iter)
          optimizer.iterate()
          TimeUtil.snapshot("Saving the model")
          model.save(opts.modelDir.value)
        }
      }
      if (opts.trainer.value == "LBFGS") {
        // LBFGS runs two separate times over the same pieces and families, each time with a new
        // optimizer and trainer.
        for (iter <- 0 to 1) {
          val optimizer = new LimitedMemoryBFGS(new ParallelTrainer(pieces, families) with L2Regularizer {
            private var numIterations = 0
            def sigmaSq = opts.regularizer.value
            // Saves a snapshot before each value and gradient evaluation, so modelDir.k holds the
            // weights at the k-th evaluation. The counter restarts at 0 in the second run, so its
            // snapshots overwrite those of the first.
            override def updateValueAndGradient {
              TimeUtil.snapshot("Saving the model during iteration " + numIterations)
              model.save(opts.modelDir.value + ".%d".format(numIterations))
              numIterations += 1
              super.updateValueAndGradient
            }
            override def projectGradient(df: DotFamily, grad: Vector) {
              if (supJointFeats.size > 0) {
                if (REModel.nert == df) grad.activeDomain.filterNot(supJointFeats.contains(_)).toSeq.foreach(i => grad.update(i, 0.0))
                else if (REModel.lt == df) grad.activeDomain.filterNot(supLocalFeats.contains(_)).toSeq.foreach(i => grad.update(i, 0.0))
              }
            }
          })
          optimizer.optimize(opts.sgdIterations.value)
          TimeUtil.snapshot("Saving the model")
          model.save(opts.modelDir.value)
        }
      }
    }
  }

  /**
   * Runs inference on the documents in parallel; each document builds its own variable list and
   * graph. Every variable must implement Marginal, because its result is stored with setMarginal.
   */
  def infer(model: TemplateModel, docs: Seq[Document]) {
    docs.par.foreach(doc => {
      // Defaulted coref variables are set to their default, as in training, and left out of inference.
      CorefVariables.getVars(doc).foreach(_.setToDefault)
      val cvs = CorefVariables.getVars(doc).filter(_.defValue.isEmpty)
      val vars = new ArrayBuffer[DiscreteVariable]
      vars ++= NERVariables.getVars(doc)
      if (opts.runRE.value) vars ++= REVariables.getVars(doc)
      if (opts.runCoref.value) vars ++= cvs
      if (opts.trainer.value == "SR") {
        // In the SR branch, the variables are maximized by sampling, and each one is then given a
        // deterministic marginal on the value it ended at.
        val maximizer = SamplingMaximizer[DiscreteVariable](model)
        maximizer.infer(vars, opts.srEvalIterations.value)
        vars.foreach(v => v.asInstanceOf[Marginal].setMarginal(BPUtil.deterministicMessage(v, v.value)))
      } else {
        val fg = new LatticeBP(model, vars.toSet) with SumProductLattice
        // Runs evalBPIterations rounds of parallel loopy BP; each variable's node marginal is then
        // copied onto it.
        new InferencerBPWorker(fg).inferParallelLoopyBP(opts.evalBPIterations.value)
        vars.foreach(v => v.asInstanceOf[Marginal].setMarginal(fg.node(v).marginal))
      }
    })
    TimeUtil.snapshot("Inference done, evaluating")
  }

  /**
   * The flags choose which task evaluators write to writer. prefixFilename is passed only to the
   * RE and coref evaluators.
   */
  def evaluate(docs: Seq[Document], writer: PrintWriter, prefixFilename: String, evalNER: Boolean = true, evalRE: Boolean = true, evalCoref: Boolean = true) = {
    if (evalNER) NERVariables.evaluate(docs, writer)
    if (evalRE) REVariables.evaluate(docs, writer, prefixFilename)
    if (evalCoref) CorefVariables.evaluate(docs, writer, prefixFilename)
  }

  def main(args: Array[String]) {
    // Parse and load command-line options
    opts.parse(args)
    // Seeds the global random generator that train and the weight initialization below draw from.
    randomSeed = opts.seed.value

    // Label granularity is set before any variables are added below.
    REVariables.coarseLabels = opts.coarseRE.value
    NERVariables.coarseLabels = opts.coarseNER.value

    TimeUtil.init

    PreProcess.useReAce = opts.useReACE.value
    PreProcess.shouldMentionProps = true
    // PreProcess must be initialized before loadAndPreProcess uses it.
    PreProcess.init(opts.parseModel.value, opts.posModel.value, opts.bergsmaDir.value, opts.demonymFile.value, opts.extjwnlPropFile.value)
    // load the datasets
    val datasets = PreProcess.loadAndPreProcess(opts.dataDir.value, opts.preProcessCacheDir.value,
      opts.posModel.value, opts.parseModel.value, opts.takeOnly.value)
    println("Docs Loaded: " + datasets.map(_.size).mkString(", "))

    Lexicons.load(opts.lexiconDir.value)

    // Variables are added to every document of every corpus before the split, so the label domains
    // reported here span all splits.
    for (data <- datasets; doc <- data) NERVariables.addAllVariables(doc)
    TimeUtil.snapshot("NER Domain : " + NERVariables.NERLabelDomain.size)
    for (data <- datasets; doc <- data) CorefVariables.addPairwiseVariables(doc)
    TimeUtil.snapshot("Coref added")
    for (data <- datasets; doc <- data) REVariables.addAllVariables(doc)
    TimeUtil.snapshot("RE Domain : " + REVariables.RelationLabelDomain.size)

    // Example with 7 documents and a split of 0.6: train gets 4 (from 4.2), test gets 1 (from
    // 7·0.4/2 = 1.4), and dev gets 7 − 4 − 1 = 2.
    val numsTrain = datasets.map(data => (data.length * opts.trainSplit.value).toInt)
    val numsTest = datasets.map(data => (data.length * (1.0 - opts.trainSplit.value) / 2.0).toInt)
    val numsDev = (0 until datasets.size).map(i => datasets(i).size - numsTrain(i) - numsTest(i))

    // Each corpus contributes a contiguous block to each split: its first documents to train, the
    // next ones to test and the rest to dev, concatenated across corpora in order.
    val trainDocs = (0 until datasets.size).foldLeft(Seq.empty[Document])((corpus, i) => corpus ++ datasets(i).take(numsTrain(i)))
    val testDocs = (0 until datasets.size).foldLeft(Seq.empty[Document])((corpus, i) => corpus ++ datasets(i).drop(numsTrain(i)).take(numsTest(i)))
    val devDocs = (0 until datasets.size).foldLeft(Seq.empty[Document])((corpus, i) => corpus ++ datasets(i).drop(numsTrain(i) + numsTest(i)))

    TimeUtil.snapshot("num train : " + trainDocs.size + ", " + numsTrain)
    TimeUtil.snapshot("num test  : " + testDocs.size + ", " + numsTest)
    TimeUtil.snapshot("num dev   : " + devDocs.size + ", " + numsDev)

    val model = new TemplateModel()
    // adding the NER model
    model ++= NERModel.templates
    // NER templates are always present; RE and coref templates depend on the run flags.
    if (opts.runRE.value) model ++= REModel.templates
    if (opts.runCoref.value) model ++= CorefModel.templates
    // A whole-model path takes precedence, and the per-component paths are then ignored.
    if (opts.initModelDir.value == "null") {
      if (opts.nerModelDir.value != "null") NERModel.load(opts.nerModelDir.value)
      if (opts.reModelDir.value != "null") REModel.load(opts.reModelDir.value)
      if (opts.corefModelDir.value != "null") CorefModel.load(opts.corefModelDir.value)
    } else {
      model.load(opts.initModelDir.value)
    }
    TimeUtil.snapshot("Model initialized")

    val families = model.familiesOfClass[DotFamily with Template].toSeq
    families.foreach({
      // Every two-neighbour family must have both neighbour classes set.
      case ft: DotFamily with Template2[_,_] => { assert(ft.neighborClass1 != null); assert(ft.neighborClass2 != null) }
      case _ => {}
    })

    // Families whose weights were loaded above keep them; only the others are initialized below.
    val loaded = if (opts.initModelDir.value != "null") families else
      // When the whole model was loaded, every family counts as loaded; otherwise, only the
      // templates of components given a model path count.
      Seq(opts.nerModelDir.value -> NERModel.templates, opts.reModelDir.value -> REModel.templates, opts.corefModelDir.value -> CorefModel.templates).filter(_._1 != "null").flatMap(_._2)

    val supJointFeats = new HashSet[Int]
    val supLocalFeats = new HashSet[Int]
    // The sets stay empty unless RE runs and supported features are enabled, and empty sets
    // disable the gradient projection in train.
    if (opts.runRE.value && opts.supportedFeatures.value) {
      val jointCounts = REVariables.countJointFeatures(trainDocs)
      val localCounts = REVariables.countLocalFeatures(trainDocs)

      TimeUtil.snapshot("joint counts: %d (%d)".format(jointCounts.activeDomainSize, jointCounts.size))
      TimeUtil.snapshot("local counts: %d (%d)".format(localCounts.activeDomainSize, localCounts.size))

      // activeElements yields (index, count) pairs; indices with a count above the threshold are
      // kept.
      for (p <- jointCounts.activeElements) {
        if (p._2 > opts.supportedFeaturesThreshold.value) supJointFeats += p._1
      }
      for (p <- localCounts.activeElements) {
        if (p._2 > opts.supportedFeaturesThreshold.value) supLocalFeats += p._1
      }
      TimeUtil.snapshot("num supported joint features: " + supJointFeats.size)
      TimeUtil.snapshot("num supported local features: " + supLocalFeats.size)

      // nextDouble is in [0, 1), so each drawn weight lies in [−0.00005, 0.00005). Only families
      // that were not loaded are touched.
      if (!loaded.contains(REModel.nert)) supJointFeats.foreach(i => REModel.nert.weights.update(i, (cc.factorie.random.nextDouble() - 0.5) * 0.0001))
      if (!loaded.contains(REModel.lt)) supLocalFeats.foreach(i => REModel.lt.weights.update(i, (cc.factorie.random.nextDouble() - 0.5) * 0.0001))
    }
    // Applies to the active weights of every family not loaded, so the supported-feature weights set
    // just above are redrawn in the same range.
    families.filterNot(loaded.contains).map(_.weights).foreach(w => w.activeDomain.foreach(i => w.update(i, (cc.factorie.random.nextDouble() - 0.5) * 0.0001)))
    // Default-value weights are set only when the coref family was not loaded.
    if (!loaded.contains(CorefModel.nert)) CorefModel.setDefValueWeights()

    // Only the training documents are used for fitting.
    train(model, families, trainDocs, supJointFeats, supLocalFeats)

    // Test, presumably on different data than we trained on
    val writer = new PrintWriter(opts.outputFile.value)
    println("--- TEST ---")
    writer.println("--- TEST ---")
    // Each infer call overwrites the marginals of that split's documents just before they are
    // evaluated.
    infer(model, testDocs)
    evaluate(testDocs, writer, opts.outputFile.value+".test", true, opts.runRE.value, opts.runCoref.value)

    println("--- DEV ---")
    writer.println("--- DEV ---")
    infer(model, devDocs)
    evaluate(devDocs, writer, opts.outputFile.value+".dev", true, opts.runRE.value, opts.runCoref.value)

    println("--- TRAIN ---")
    writer.println("--- TRAIN ---")
    infer(model, trainDocs)
    evaluate(trainDocs, writer, opts.outputFile.value+".train", true, opts.runRE.value, opts.runCoref.value)

    // The writer is flushed and closed only after all three splits have been written.
    writer.flush()
    writer.close()

    TimeUtil.snapshot("Done")

  }

}
