/*
 * Holds the single download base address that the font package's fetching code shares.
 */
package jp.co.dalvozo.mecl.font;

/**
 * Where downloadable fonts are fetched from: each component's files are requested by name under
 * this base URL.
 */
class MrswFontConstants {
  static final String DOWNLOAD_SERVER = "https://font.example/mrsw";
}
