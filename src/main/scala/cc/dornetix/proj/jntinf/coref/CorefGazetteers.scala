/*
 * Loads word lists from text files into in-memory string sets, one lazily read set per list, each
 * file read only on first access. Every set except usStates is lower-cased after loading.
 */
package cc.dornetix.proj.jntinf.coref

import scala.io.Source

object CorefGazetteers {
  /**
   * Paths are built by plain concatenation, so the trailing slash is required.
   */
  val gazDir = "/data/canvas/someuser/jntinf/resources/lbjcoref-gazetteers/"

  /**
   * Lower-casing runs on the already built set, so entries differing only in case merge; "Paris"
   * and "paris" become one element.
   */
  lazy val cities = load(gazDir + "dataenCities.txt").map(_.toLowerCase)
  lazy val states = load(gazDir + "states.txt").map(_.toLowerCase)
  lazy val countries = load(gazDir + "countries.txt").map(_.toLowerCase)
  lazy val lastNames = load(gazDir + "dist.all.last_USCensus1990.lower.txt").map(_.toLowerCase)
  lazy val maleFirstNames = load(gazDir + "dist.male.first_USCensus1990.lower.txt").map(_.toLowerCase)
  lazy val femaleFirstNames = load(gazDir + "dist.female.first_USCensus1990.lower.txt").map(_.toLowerCase)
  lazy val honors = load(gazDir + "honors.txt").map(_.toLowerCase)
  lazy val sayWords = load(gazDir + "sayWords.txt").map(_.toLowerCase)
  lazy val orgClosings = load(gazDir + "orgClosings.txt").map(_.toLowerCase)
  lazy val polParties = load(gazDir + "polparties.txt").map(_.toLowerCase)
  lazy val corporations = load(gazDir + "corporations.txt").map(_.toLowerCase)
  lazy val sportsTeams = load(gazDir + "teams.txt").map(_.toLowerCase)
  lazy val universities = load(gazDir + "universities.txt").map(_.toLowerCase)
  lazy val singularNouns = load(gazDir + "singularNouns.txt").map(_.toLowerCase)
  lazy val pluralNouns = load(gazDir + "pluralNouns.txt").map(_.toLowerCase)

  // kept as loaded, without lower-casing
  lazy val usStates = load("/data/canvas/someuser/jntinf/resources/states.txt")

  // skips comment lines starting with '#' and empty lines
  private def load(gaz: String) = {
    // ISO-8859-1 maps every byte to a character, so decoding cannot fail on any file content.
    val source = Source.fromFile(gaz, "ISO-8859-1")
    // A line of only spaces has nonzero length and is kept; toSet drops repeated lines.
    try source.getLines().filterNot(l => l.startsWith("#") || l.length == 0).toSet finally source.close()
  }
}
