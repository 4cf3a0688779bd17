/*
 * Marks every image valid and flags a new patient file every fixed number of pages, keeping a
 * running page count across calls.
 */
package com.valraria.client.scanning;

public class FixedPageCountIndexer implements ImageIndexer {
   int _pagesPerPatientFile = 1;
   int _pageCount           = 0;

   public FixedPageCountIndexer() {
   }

   public FixedPageCountIndexer(int pagesPerPatientFile) {
      _pagesPerPatientFile = pagesPerPatientFile;
   }

   public void setPagesPerPatientFile(int pagesPerPatientFile) {
      _pagesPerPatientFile = pagesPerPatientFile;
   }

   @Override
   public void start(IndexingStep step) {
   }

   @Override
   public void indexImage(ImportedImage image) {
      image.setValidImage(true);
      // True when the previous file is full: with 3 pages per file, images 4, 7, 10 are flagged
      // and the first image never is; zero flags only the first.
      boolean startNewPatientFile = _pageCount == _pagesPerPatientFile;
      image.setStartNewPatientFile(startNewPatientFile);
      if (startNewPatientFile) {
         _pageCount = 0;
      }
      _pageCount += 1;
   }
}
