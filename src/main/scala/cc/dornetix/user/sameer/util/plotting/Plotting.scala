package cc.dornetix.user.sameer.util.plotting

import java.awt.Rectangle
import java.io.File
import org.jfree.chart.{ChartFactory, JFreeChart}
import org.jfree.chart.plot.PlotOrientation
import org.jfree.data.xy.{XYSeries, XYSeriesCollection}
import com.orsonpdf.PDFDocument

/** Line charts of y series against shared x values, written as PDF files. */
object Plotting {
  /**
   * One series per element of ys, named "Series 1", "Series 2", ... Points keep the order given
   * (no sorting by x, duplicate x values allowed); a series longer or shorter than xs is cut to
   * the shorter length.
   */
  def xyCollection(xs: Seq[Double], ys: Seq[Seq[Double]]): XYSeriesCollection = {
    val collection = new XYSeriesCollection
    for ((y, i) <- ys.zipWithIndex) {
      val series = new XYSeries("Series " + (i + 1), false, true)
      for ((a, b) <- xs.zip(y)) series.add(a, b)
      collection.addSeries(series)
    }
    collection
  }

  def createChart(collection: XYSeriesCollection, title: String, xLabel: String, yLabel: String, legend: Boolean): JFreeChart =
    ChartFactory.createXYLineChart(title, xLabel, yLabel, collection, PlotOrientation.VERTICAL, legend, false, false)

  /** A one-page PDF of width x height points holding the chart. */
  def writeToPDF(file: String, chart: JFreeChart, width: Int, height: Int) {
    val pdf = new PDFDocument
    val page = pdf.createPage(new Rectangle(width, height))
    chart.draw(page.getGraphics2D, new Rectangle(0, 0, width, height))
    pdf.writeToFile(new File(file))
  }
}
