/*
 * A CoverPageTable over the given grid whose default row is the supplied size.
 */
package com.ixlevan.android.faxout;

public class SizedGrid
  extends CoverPageTable
{
  int size;
  
  @Override
  public int getDefaultRow()
  {
    return this.size;
  }
  
  public SizedGrid(int[][] grid, int size)
  {
    super(grid);
    this.size = size;
  }
}
