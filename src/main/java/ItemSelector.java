/**
 * Tracks entries numbered from baseIndex, each free or hidden by its flags byte, with a cursor in
 * selected and the first shown entry of a scrolling window in firstFree. moveCursor steps the
 * cursor with wraparound past hidden entries, and resetCursor recomputes the window start. Both
 * call adjustScroll only when visibleCount differs from size; the constructor makes them equal, so
 * scrolling applies once visibleCount is reassigned.
 */
public final class ItemSelector
{
  public ItemSelector(int itemCount, int baseIndex, int[] options)
  {
    this.options = options;
    this.baseIndex = baseIndex;
    this.size = itemCount;
    this.visibleCount = this.size;
    this.flags = new byte[this.size];
    this.values = new short[this.size];
    for (int i = 0; i < this.size; i++) {
      this.values[i] = (short)(i + this.baseIndex);
    }
  }
  
  public final void setHidden(int index, boolean hidden)
  {
    // Converts from baseIndex numbering to an array position.
    index -= this.baseIndex;
    this.flags[index] = (byte)(hidden ? 1 : 0);
  }
  
  private int countBefore(int index)
  {
    int count = 0;
    for (int i = 0; i != index; i++) {
      if (this.flags[i] == 0) {
        count++;
      }
    }
    return count;
  }
  
  public final int countVisible(int from, int to)
  {
    int count = 0;
    // Both ends are counted, and from and to are array positions, not baseIndex numbers.
    for (int i = from; i < to + 1; i++) {
      if (this.flags[i] == 0) {
        count++;
      }
    }
    return count;
  }
  
  private int nextFree(int index)
  {
    do
    {
      // Searches forward from index; past the end it restarts from -1, or returns 0 if every entry
      // is hidden. With flags 0,1,0,1 and index 2: 3 is hidden, 4 is past the end, so the search
      // restarts and returns 0.
      index++;
    } while ((index < this.size) && (this.flags[index] != 0));
    if (index >= this.size) {
      return countHidden() == this.size ? 0 : nextFree(-1);
    }
    return index;
  }
  
  private int countHidden()
  {
    return this.size - countVisible(0, this.size - 1);
  }
  
  public final void resetCursor(boolean advance)
  {
    this.firstFree = 0;
    // The guard keeps the scan from running off the array when every entry is hidden.
    if (countHidden() != this.size) {
      while (this.flags[this.firstFree] != 0) {
        this.firstFree += 1;
      }
    }
    if (advance) {
      this.selected = this.firstFree;
    }
    if (this.visibleCount != this.size) {
      adjustScroll();
    }
  }
  
  // Keeps the selected entry inside the visible window of free entries.
  private void adjustScroll()
  {
    // Both counts are ranks among free entries. The window is moved so one free entry stays above
    // the selection and one below: with visibleCount 3, selected rank 5 and start 0, 0+2 < 6 gives
    // start 5-3+2 = 4, covering ranks 4 to 6, then clamped to the number of free entries.
    int selectedCount = countBefore(this.selected);
    int startCount = countBefore(this.firstFree);
    if (selectedCount - 1 < startCount) {
      startCount = selectedCount != 0 ? selectedCount - 1 : 0;
    }
    if (startCount + this.visibleCount - 1 < selectedCount + 1)
    {
      startCount = selectedCount - this.visibleCount + 2;
      int freeCount = countVisible(0, this.size - 1);
      if (startCount + this.visibleCount > freeCount) {
        startCount = Math.max(freeCount - this.visibleCount, 0);
      }
    }
    int target = startCount;
    int skipped = 0;
    // Adds the hidden entries among the first target positions to map the rank back to an array
    // position, moving on to the next free one if that lands on a hidden entry.
    for (int i = 0; i != target; i++) {
      if (this.flags[i] == 1) {
        skipped++;
      }
    }
    this.firstFree = target + skipped;
    if (this.flags[this.firstFree] == 1) {
      this.firstFree = nextFree(this.firstFree);
    }
  }
  
  public final void moveCursor(boolean backward)
  {
    if (countHidden() == this.size) {
      return;
    }
    int delta = 1;
    if (backward) {
      delta = -1;
    }
    // The loop ends because the check above guarantees at least one free entry.
    do
    {
      this.selected += delta;
      if (this.selected >= this.size) {
        this.selected = 0;
      }
      if (this.selected < 0) {
        this.selected = this.size - 1;
      }
    } while (this.flags[this.selected] != 0);
    if (this.visibleCount != this.size) {
      adjustScroll();
    }
  }
  
  public int size;
  public int width;
  public int height;
  public int firstFree;
  public short[] values;
  public int[] options;
  public int selected;
  public byte[] flags;
  public int visibleCount;
  private int baseIndex;
}
