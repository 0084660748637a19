/*
 * Reads a rank configuration XML stream with a pull parser and returns the parsed Rank entries
 * keyed by level.
 */
package com.synenix.live.util;

import android.support.v4.util.ArrayMap;
import android.util.Xml;

import com.synenix.live.bean.Rank;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RankParser {

    /**
     * 解析等级配置XML，按等级返回Rank
     */
    public static Map<Integer, Rank> parserXml(InputStream is) throws IOException, XmlPullParserException {
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(is, "UTF-8");
        int eventType = pullParser.getEventType();
        Rank rank = null;
        Map<Integer, Rank> ranks = null;
        while (eventType != XmlPullParser.END_DOCUMENT){
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // Every rank start tag creates a fresh map, so only levels after the last rank
                    // tag survive; with no rank tag the method returns null.
                    if ("rank".equals(pullParser.getName())) {
                        ranks = new ArrayMap<>();
                    } else if ("level".equals(pullParser.getName())) {
                        rank = new Rank();
                        // Values are read by attribute position, not name: level's first attribute
                        // is its number, fortune gives the nick first and the experience second; a
                        // non-numeric value throws NumberFormatException.
                        rank.setLevel(Integer.parseInt(pullParser.getAttributeValue(0)));
                    } else if ("fortune".equals(pullParser.getName())){
                        // A fortune before the first level is ignored; a later one updates the
                        // most recent level, and several in one level overwrite each other.
                        if (rank != null) {
                            String nick = pullParser.getAttributeValue(0);
                            int nums = Integer.parseInt(pullParser.getAttributeValue(1));
                            rank.setNick(nick);
                            rank.setExp(nums);
                        }

                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("level".equals(pullParser.getName())){
                        if(ranks != null && rank != null){
                            // A level is stored when its tag closes, keyed by its number, so a
                            // repeated level number replaces the earlier entry.
                            ranks.put(rank.getLevel(), rank);
                        }
                    }
                    break;
            }
            eventType = pullParser.next();
        }

        return ranks;
    }
}
