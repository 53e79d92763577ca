/*
 * Reads a flat int table as rows of 2^shift entries, each at index (row part << shift) + masked
 * column, so setTable must be called before any lookup.
 */
package com.ixnelix.tourweaver.mapping;

public class LookupTable {
   private boolean ready = false;
   private int index = -1;
   private int[] table = null;

   LookupTable() {
   }

   void setTable(int[] table) {
      this.table = table;
   }

   int[] getTable() {
      return this.table;
   }

   /**
    * The row is divided before it is masked: divisor 2, row 7, rowMask 3, shift 4, column 5 and
    * columnMask 15 give ((3 & 3) << 4) + 5 = 53.
    */
   int lookupMasked(int shift, int row, int column, int divisor, int rowMask, int columnMask) {
      return this.table[((row / divisor & rowMask) << shift) + (column & columnMask)];
   }

   int lookupFlag(int shift, int row, int column, int rowMask, int columnMask, boolean flag) {
      return this.table[((row & rowMask) << shift) + (column & columnMask)];
   }

   int lookup(int row, int column, int divisor, int shift, int columnMask) {
      return this.table[(row / divisor << shift) + (column & columnMask)];
   }
}
