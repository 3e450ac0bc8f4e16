package com.cytatix.ringtones;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field starts empty rather than null; entries starts as an empty list.
 */
final class ResultSection {
   private ResultSection(SearchResults owner) {
      this.owner = owner;
      this.title = "";
      this.subtitle = "";
      this.url = "";
      this.path = "";
      this.entries = new ArrayList();
   }

   /**
    * The marker argument is ignored; this constructor only delegates.
    */
   ResultSection(SearchResults owner, byte marker) {
      this(owner);
   }

   final SearchResults owner;
   String title = "";
   String subtitle = "";
   String url = "";
   String path = "";
   List entries;
}
