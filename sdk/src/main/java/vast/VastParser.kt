package vast

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader

/**
 * Reads the trackers of an inline VAST document, given as its text.
 */
class VastParser(val xml: String) {
    /**
     * The tracker URLs by event: each <Tracking> under its event name, <ClickTracking> as "click",
     * and the <ViewableImpression> URLs as "imp" (<Viewable>) and "NotViewable".
     */
    fun parseTrackers(): HashMap<String, ArrayList<String>> {
        val trackers = HashMap<String, ArrayList<String>>()
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(StringReader(xml))
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            val event = when (parser.name) {
                "Tracking" -> parser.getAttributeValue(null, "event")
                "ClickTracking" -> "click"
                "Viewable" -> "imp"
                "NotViewable" -> "NotViewable"
                else -> null
            } ?: continue
            trackers.getOrPut(event) { ArrayList() }.add(parser.nextText().trim())
        }
        return trackers
    }
}
