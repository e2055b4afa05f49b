package cc.dornetix.proj.jntinf.persist

import java.io.File
import java.nio.file.Files
import org.junit.{FixMethodOrder, Test}
import org.junit.Assert._
import org.junit.runners.MethodSorters
import cc.factorie.app.nlp.Document
import cc.dornetix.proj.jntinf.SmallMainsTest.out
import cc.dornetix.proj.jntinf.data.{ACELoader, PreProcess, TestReAceHeadMatching}
import cc.dornetix.proj.jntinf.pos.PosTag

/** persist.SerializationTest, the ACE cache round trip, then the ReACE cache and its head matching (cache loads turn POS off: last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SerializationJobsTest {
  /**
   * JUnit builds a new instance for each test method, so each test gets its own fresh directory.
   */
  val tmp = Files.createTempDirectory("persist").toFile

  @Test def a_serializationTestMain(): Unit = {
    val lines = out(SerializationTest.main(Array())).split("\n").filter(l => l.startsWith("List(") || l.startsWith("Vector(") || l.contains("testDoc"))
    assertTrue(lines.mkString("\n"), lines.exists(l => l.contains("I") && l.contains("it")))
    assertEquals(2, lines.last.split(" ").count(_.contains("testDoc")))
    // Reads the fixed path `/tmp/jntinfdocs`, not `tmp`, and needs that directory to hold at least
    // one file so that `head` succeeds.
    assertEquals(2, new File("/tmp/jntinfdocs").listFiles.map(f => Serialization.deserialize(new File("/tmp/jntinfdocs")).size).head)
  }

  /**
   * Two views are equal only if name, text, token offsets, POS tags and every parse arc and label
   * survived the round trip.
   */
  def view(d: Document) = (d.name, d.string, d.tokens.map(t => (t.string, t.stringStart, t.attr[PosTag].value)),
    d.sentences.map(s => (s.start, s.length, s.indices.map(i => (s.parse.parentIndex(i), s.parse.label(i).categoryValue)))))

  @Test def b_aceRoundTrip(): Unit = {
    val sets = Seq("set1", "set2").map("src/test/resources/ace/" + _)
    // The arguments are the output dir, the POS model, the parser model and then the sets, with
    // `sets(0)` written as train and `sets(1)` as test, matching the zip below.
    PreProcessAndSerializeACE.main(Array(tmp + "/ace", "models/pos/pos-model", "models/parse/ParserModel", sets(0), sets(1)))
    // the same documents, preprocessed as the job does
    val before = sets.map(s => ACELoader.fromDirectory(s))
    PreProcess.process(before.flatten)
    val parts = Seq("train", "test")
    for ((docs, p) <- before.zip(parts)) {
      assertEquals(docs.map(view), Serialization.deserialize(new File(tmp, "ace/" + p)).toSeq.map(view))
      // The limit of 2 must give the first two documents, in stored order.
      assertEquals(docs.take(2).map(view), Serialization.deserialize(new File(tmp, "ace/" + p), 2).toSeq.map(view))
      assertEquals(docs.map(view), PreProcess.loadAceFromCache(tmp + "/ace/" + p).map(view))
    }
  }

  @Test def c_reAceCacheHeadMatching(): Unit = {
    PreProcess.shouldPOS = true; PreProcess.shouldParse = true // as in a fresh JVM: the cache load above turned them off
    PreProcessAndSerializeReACE.main(Array(tmp + "/reace", "_", "_", "src/test/resources/reace/set1", "src/test/resources/reace/set2"))
    val lines = out(TestReAceHeadMatching.main(Array("--cacheDir=" + tmp + "/reace/train"))).split("\n")
    // `.get` throws when the summary line is missing, which fails the test.
    val misses = lines.find(_.startsWith("total misses: ")).get.split(": ")(1).toInt
    val total = lines.find(_.startsWith("total: ")).get.split(": ")(1).toInt
    assertEquals(42, total)
    assertTrue(misses >= 0 && misses < total)
    // The ratio is compared through Double's `toString`, so the formatting must match exactly: for
    // example, 21 misses of 42 must print "percCorr: 0.5".
    assertEquals("percCorr: " + (total - misses).toDouble / total, lines.find(_.startsWith("percCorr")).get)
  }
}
