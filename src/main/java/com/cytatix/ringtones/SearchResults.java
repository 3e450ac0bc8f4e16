package com.cytatix.ringtones;

/**
 * The results of a search, made of ResultSections.
 */
final class SearchResults {
}
