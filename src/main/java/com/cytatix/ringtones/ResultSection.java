/*
 * Mutable holder for one section of search results; title, subtitle, URL and path default to empty
 * strings, and entries starts as an empty list.
 */
package com.cytatix.ringtones;

import java.util.ArrayList;
import java.util.List;

final class ResultSection {
   ResultSection(SearchResults owner) {
      this.owner = owner;
      this.title = "";
      this.subtitle = "";
      this.url = "";
      this.path = "";
      this.entries = new ArrayList();
   }

   final SearchResults owner;
   String title = "";
   String subtitle = "";
   String url = "";
   String path = "";
   List entries;
}
