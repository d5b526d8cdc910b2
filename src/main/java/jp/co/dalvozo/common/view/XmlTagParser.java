/*
 * Abstract base giving subclasses start and end tag strings shared by all instances, plus a
 * per-instance XmlPullParser.
 */
package jp.co.dalvozo.common.view;

import org.xmlpull.v1.XmlPullParser;

/**
 * XML解析のための文字列を定義した抽象クラスです.
 */
public abstract class XmlTagParser
{
	protected static String startTag;
	protected static String endTag;
	/**
	 * XML解析用ライブラリのオブジェクトです.
	 */
	protected XmlPullParser parser;
}
