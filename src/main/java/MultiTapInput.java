/**
 * Implements phone-keypad multi-tap entry: pressing the same key again cycles through its
 * characters, and the pending character is committed when another key is pressed or 800 ms pass
 * without a press. Time comes only from values passed to updateTime. State 1 is idle and 2 means a
 * character is pending.
 */
public final class MultiTapInput
{
  private static char[] keys2 = { 'A', 'B', 'C', '2' };
  private static char[] keys3 = { 'D', 'E', 'F', '3' };
  private static char[] keys4 = { 'G', 'H', 'I', '4' };
  private static char[] keys5 = { 'J', 'K', 'L', '5' };
  private static char[] keys6 = { 'M', 'N', 'O', '6' };
  private static char[] keys7 = { 'P', 'Q', 'R', 'S', '7' };
  private static char[] keys8 = { 'T', 'U', 'V', '8' };
  private static char[] keys9 = { 'W', 'X', 'Y', 'Z', '9' };
  private static char[] keys0 = { '_', '0' };
  private static char[] keys1 = { '?', '!', ':', ';', '.', '@', '1' };
  /**
   * Indexed by key digit, so keyTable[7] holds the characters of key 7.
   */
  public static final char[][] keyTable = { keys0, keys1, keys2, keys3, keys4, keys5, keys6, keys7, keys8, keys9 };
  public StringBuffer text = new StringBuffer();
  public int keyIndex;
  public int charIndex;
  private long keyStartTime;
  private long currentTime;
  public byte maxLength;
  public int state;
  
  public MultiTapInput()
  {
    this.state = 1;
    this.maxLength = 8;
  }
  
  public final void selectKey(int newKeyIndex)
  {
    // The same key while pending advances to its next character, wrapping to the first after the
    // last, and restarts the timeout.
    if ((this.state == 2) && (newKeyIndex == this.keyIndex))
    {
      this.charIndex += 1;
      if (this.charIndex >= keyTable[this.keyIndex].length) {
        this.charIndex = 0;
      }
      this.keyStartTime = this.currentTime;
      return;
    }
    // Invalid keys are ignored without committing the pending character.
    if ((newKeyIndex < 0) || (newKeyIndex >= keyTable.length)) {
      return;
    }
    // Switching keys commits the previous key's pending character first.
    if (this.state == 2) {
      appendChar(this.keyIndex, this.charIndex);
    }
    this.keyIndex = newKeyIndex;
    this.charIndex = 0;
    this.keyStartTime = this.currentTime;
    this.state = 2;
  }
  
  public final void updateTime(long time)
  {
    this.currentTime = time;
    // Example: a press at time 1000 is committed by the first update later than 1800.
    if ((this.state == 2) && (this.currentTime > this.keyStartTime + 800L))
    {
      appendChar(this.keyIndex, this.charIndex);
      this.state = 1;
    }
  }
  
  private char appendChar(int tableIndex, int charIndex)
  {
    char ch = 65535;
    if ((tableIndex >= 0) && (tableIndex < keyTable.length) && (charIndex >= 0) && (charIndex < keyTable[tableIndex].length))
    {
      // When the buffer is full, the last character is overwritten instead, so an eight-character
      // text keeps length 8.
      if (this.text.length() == this.maxLength) {
        this.text.setCharAt(this.text.length() - 1, keyTable[tableIndex][charIndex]);
      } else {
        this.text.append(keyTable[tableIndex][charIndex]);
      }
    }
    return ch;
  }
  
  public final void backspace()
  {
    if (this.text.length() > 0) {
      this.text.deleteCharAt(this.text.length() - 1);
    }
  }
  
  public final void setText(String newText)
  {
    if (this.text.length() > 0) {
      this.text.delete(0, this.text.length());
    }
    this.text.append(newText);
  }
}
