/*
 * Writes a track and its samples as GPX 1.1 XML, with one trk element whose trkseg groups follow
 * the samples' segment numbers, and checks whether a sample is fit to write. The MSL altitude
 * becomes the standard ele element, while accuracy, speed and ellipsoid altitude go into
 * extensions under the wl namespace. Points are written in the order given.
 */
package app.welvabex

import java.io.Writer
import java.math.BigDecimal
import java.time.Instant

object Gpx {
    /**
     * BigDecimal.valueOf keeps Double's shortest form and toPlainString removes exponent notation,
     * so 1.0E-5 is written as 0.000010.
     */
    private fun decimal(value: Double) = BigDecimal.valueOf(value).toPlainString()

    fun write(writer: Writer, track: Track, points: List<Sample>) {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        writer.write("<gpx version=\"1.1\" creator=\"WelvaBex\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:wl=\"urn:waylog:gpx:1\">\n")
        writer.write("<metadata><time>${Instant.ofEpochMilli(track.started)}</time></metadata>\n")
        writer.write("<trk><name>WelvaBex ${Instant.ofEpochMilli(track.started)}</name>")
        writer.write("<extensions><wl:status>${track.status}</wl:status></extensions>\n")
        // The null start means the first sample always opens a trkseg. A changed segment number
        // closes the current trkseg first, so the segment sequence 1,1,2,1 gives three trkseg
        // groups.
        var segment: Int? = null
        points.forEach { point ->
            if (segment != point.segment) {
                if (segment != null) writer.write("</trkseg>\n")
                writer.write("<trkseg>\n")
                segment = point.segment
            }
            // Longitude 180 is written as -180.
            val pointLongitude = if (point.lon == 180.0) -180.0 else point.lon
            writer.write("<trkpt lat=\"${decimal(point.lat)}\" lon=\"${decimal(pointLongitude)}\">")
            point.mslAltitude?.let { writer.write("<ele>${decimal(it)}</ele>") }
            writer.write("<time>${Instant.ofEpochMilli(point.time)}</time><extensions>")
            point.accuracy?.let { writer.write("<wl:horizontalAccuracyMeters>$it</wl:horizontalAccuracyMeters>") }
            point.speed?.let { writer.write("<wl:speedMetersPerSecond>$it</wl:speedMetersPerSecond>") }
            point.ellipsoidAltitude?.let { writer.write("<wl:ellipsoidAltitudeMeters>$it</wl:ellipsoidAltitudeMeters>") }
            writer.write("</extensions></trkpt>\n")
        }
        // With an empty list no trkseg is written at all.
        if (segment != null) writer.write("</trkseg>\n")
        writer.write("</trk></gpx>\n")
    }

    /**
     * A null optional field counts as valid through the `!= false` comparison. A non-null field
     * must be finite, and accuracy and speed must also be non-negative. Time must be positive and
     * the coordinates must lie in range.
     */
    fun isValid(p: Sample): Boolean =
        p.time > 0 &&
            p.lat.isFinite() &&
            p.lon.isFinite() &&
            p.lat in -90.0..90.0 &&
            p.lon in -180.0..180.0 &&
            p.accuracy?.let { it.isFinite() && it >= 0f } != false &&
            p.speed?.let { it.isFinite() && it >= 0f } != false &&
            p.ellipsoidAltitude?.isFinite() != false &&
            p.mslAltitude?.isFinite() != false
}
