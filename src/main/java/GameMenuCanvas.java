/*
 * Draws a full-screen menu of MenuCommand rows and passes the chosen one to
 * AppLoader.handleCommand. The title bar and the plain rows are drawn into off-screen images that
 * are built on first use and rebuilt only when the canvas width changes. Each paint stacks the
 * title, a welcome line, the logo and the cached rows, then redraws just the selected row over
 * them in highlight colours. Key presses change either selectedIndex or scrollOffset and call
 * repaint, and isItemVisible decides which of the two a move changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas
  extends Canvas
{
  public GameMenuCanvas(AppLoader app, MenuCommand[] commands)
  {
    setTitle("Game Menu");
    setFullScreenMode(true);
    this.app = app;
    this.items = commands;
    this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    this.titleHeight = this.titleFont.getHeight();
    this.origin = 0;
    this.textColor = 4824021;
    this.selectedTextColor = 4824021;
    this.selectBackground = 927802;
    this.selectBorder = 3289650;
    this.logoImage = loadImage("/hovr/hovr.png");
    this.iconImage = loadImage("/hovr/icon.png");
    // With no icon image, iconSize stays 0, so row and title heights then depend only on the font.
    if (this.iconImage != null) {
      this.iconSize = this.iconImage.getHeight();
    }
    // Two pixels above and below the taller of font and icon; with a 20 px font and a 16 px icon a
    // row is 24 px high.
    this.rowHeight = (2 + 2 + (this.titleHeight > this.iconSize ? this.titleHeight : this.iconSize));
  }
  
  // The icon image is a horizontal strip of square frames; the clip selects one frame.
  private void drawIcon(Graphics g, int line, int x, int y)
  {
    if (this.iconImage != null)
    {
      // The caller's clip is saved and put back so the one-frame clip does not replace the clip
      // that paint sets below the title bar.
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      
      g.setClip(x, y, this.iconSize, this.iconSize);
      // Shifting the strip left by line frames puts that frame at x; with 16 px frames, frame 2
      // starts drawing at x - 32.
      g.drawImage(this.iconImage, x - line * this.iconSize, y, Graphics.TOP | Graphics.LEFT);
      
      g.setClip(cx, cy, cw, ch);
    }
  }
  
  private Image buildMenuImage()
  {
    int width = getWidth();
    // Rebuilt only on first use or when the width differs from the cached image, so paint normally
    // just blits it.
    if ((this.menuImage == null) || (this.menuImage.getWidth() != width))
    {
      // One rowHeight band per item, drawn with colour 0 for background and border; the selected
      // row is overdrawn later in paint.
      this.menuImage = Image.createImage(width, this.items.length * this.rowHeight);
      Graphics g = this.menuImage.getGraphics();
      g.setFont(this.titleFont);
      for (int i = 0; i < this.items.length; i++) {
        drawMenuItem(this.items[i], g, width, i, 0, 0, 0, this.textColor);
      }
    }
    return this.menuImage;
  }
  
  private static Image loadImage(String path)
  {
    try
    {
      // Any failure yields null, which paint and drawIcon treat as "skip this image".
      return Image.createImage(path);
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  private void drawMenuItem(MenuCommand command, Graphics g, int width, int line, int offset, int bgColor, int borderColor, int textColor)
  {
    // offset is 0 when drawing into the cached menu image and the menu's top when paint redraws
    // the selected row on screen.
    int y = line * this.rowHeight + offset;
    
    g.setColor(bgColor);
    g.fillRect(0, y, width, this.rowHeight);
    g.setColor(borderColor);
    g.drawRect(0, y, width, this.rowHeight);
    
    String key = command.getCommandKey();
    int icon;
    // Picks the icon frame for the command key; unknown keys get frame 3, and frame 0 is kept for
    // the title bar.
    if ("cmd:start".equals(key)) {
      icon = 1;
    }
    else if ("cmd:login".equals(key)) {
      icon = 2;
    }
    else if ("cmd:exit".equals(key)) {
      icon = 6;
    }
    else if ("cmd:help".equals(key)) {
      icon = 4;
    }
    else if ("cmd:community".equals(key)) {
      icon = 5;
    } else {
      icon = 3;
    }
    // The icon is centred vertically in the row.
    drawIcon(g, icon, this.origin + 5, y + (this.rowHeight - this.iconSize) / 2);
    
    g.setColor(textColor);
    // Text begins after a 5 px margin, the icon and a 5 px gap, centred vertically like the icon.
    g.drawString(command.getLabel(), this.origin + 5 + 5 + this.iconSize, y + 
      (this.rowHeight - this.titleFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }
  
  private Image buildTitleImage()
  {
    String title = getTitle();
    // Without a title no bar is drawn and paint starts its content at the top edge.
    if (title == null) {
      return null;
    }
    int width = getWidth();
    if ((this.titleImage == null) || (this.titleImage.getWidth() != width))
    {
      // Three pixels of padding above and below the taller of icon and font.
      int height = 3 + 3 + 
        (
        this.iconSize > this.titleFont.getHeight() ? 
        this.iconSize : 
        this.titleFont.getHeight());
      
      this.titleImage = Image.createImage(width, height);
      Graphics g = this.titleImage.getGraphics();
      g.setColor(2631720);
      g.fillRect(0, 0, width, height);
      g.setColor(3881787);
      g.drawLine(0, height - 1, width, height - 1);
      drawIcon(g, 0, this.origin + 4, 3);
      g.setFont(this.titleFont);
      g.setColor(16750853);
      g.drawString(
        title, 
        this.origin + 8 + this.iconSize, 
        (height - this.titleFont.getHeight()) / 2, 
        Graphics.TOP | Graphics.LEFT);
    }
    return this.titleImage;
  }
  
  protected final void paint(Graphics g)
  {
    int width = getWidth();
    
    int top = 0;
    // The whole screen is cleared first because full-screen mode leaves no area the system
    // repaints.
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    Image titleImage = buildTitleImage();
    if (titleImage != null)
    {
      g.drawImage(titleImage, this.origin, 0, Graphics.TOP | Graphics.LEFT);
      top += titleImage.getHeight();
      // Clipping below the bar stops scrolled content from drawing over the title.
      g.setClip(0, titleImage.getHeight(), width, getHeight() - 
        titleImage.getHeight());
    }
    // Applied after the title, so only the welcome line, logo and menu move; scrollOffset is 0 or
    // negative, so content shifts up.
    g.translate(0, this.scrollOffset);
    
    String userName = null;
    // Credentials are read on every paint; a name is shown only when exactly three fields come
    // back.
    String[] cols = StorageUtil.loadCredentials();
    if ((cols != null) && (cols.length == 3)) {
      userName = cols[0];
    }
    g.setColor(this.textColor);
    g.setFont(this.smallFont);
    String welcome = "Unregistered";
    if (userName != null) {
      welcome = "Welcome " + userName;
    }
    // Right-aligned with a 5 px margin.
    g.drawString(welcome, width - this.smallFont.stringWidth(welcome) - 
      5, top, Graphics.TOP | Graphics.LEFT);
    top += this.smallFont.getHeight();
    
    Image logoImage = this.logoImage;
    if (logoImage != null)
    {
      g.drawImage(logoImage, (width - logoImage.getWidth()) / 2, top, 
        Graphics.TOP | Graphics.LEFT);
      top += logoImage.getHeight();
    }
    Image menuImage = buildMenuImage();
    if (menuImage != null)
    {
      g.drawImage(menuImage, this.origin, top, Graphics.TOP | Graphics.LEFT);
      g.setFont(this.titleFont);
      // Redraws the selected row over the cached image at the same offset, with the highlight
      // colours.
      drawMenuItem(
        this.items[this.selectedIndex], 
        g, 
        width, 
        this.selectedIndex, 
        top, 
        this.selectBackground, 
        this.selectBorder, 
        this.selectedTextColor);
    }
  }
  
  protected final void keyPressed(int keyCode)
  {
    // Game actions are tried first (LEFT acts as up, RIGHT as down); digits 2, 8 and 5 are handled
    // only when no such action matched.
    switch (getGameAction(keyCode))
    {
    case UP: 
    case LEFT: 
      moveUp();
      return;
    case RIGHT: 
    case DOWN: 
      moveDown();
      return;
    case FIRE: 
      activateSelected();
      return;
    }
    switch (keyCode)
    {
    case KEY_NUM2: 
      moveUp();
      return;
    case KEY_NUM8: 
      moveDown();
      return;
    case KEY_NUM5: 
      activateSelected();
      return;
    }
  }
  
  private final void activateSelected()
  {
    MenuCommand command = this.items[this.selectedIndex];
    if (this.items != null) {
      this.app.handleCommand(command);
    }
  }
  
  private final void moveDown()
  {
    // Nothing happens at the last item. If the next row would be off the allowed area, the content
    // scrolls up one row instead and the selection stays, so a later press can then select it.
    if (this.selectedIndex + 1 < this.items.length)
    {
      if (isItemVisible(this.selectedIndex + 1)) {
        this.selectedIndex += 1;
      } else {
        this.scrollOffset -= this.rowHeight;
      }
      repaint();
    }
  }
  
  private final void moveUp()
  {
    // At the first item, or when the row above is not in view, the content scrolls down one row,
    // clamped so scrollOffset never goes above 0.
    if (this.selectedIndex - 1 >= 0) {
      if (isItemVisible(this.selectedIndex - 1))
      {
        this.selectedIndex -= 1;
      }
      else
      {
        this.scrollOffset += this.rowHeight;
        if (this.scrollOffset > 0) {
          this.scrollOffset = 0;
        }
      }
    } else {
      this.scrollOffset += this.rowHeight;
      if (this.scrollOffset > 0) {
        this.scrollOffset = 0;
      }
    }
    repaint();
  }
  
  private boolean isItemVisible(int line)
  {
    // Works out the row's screen y from the same stack paint draws. With offset 0, a 12 px small
    // font, a 22 px title, a 40 px logo and 24 px rows, row 3 sits at 12+22+40+72 = 146 and is
    // visible only if 146 >= 24 and 146+48 <= canvas height.
    int y = this.scrollOffset + this.smallFont.getHeight();
    Image titleImage = buildTitleImage();
    if (titleImage != null) {
      y += titleImage.getHeight();
    }
    if (this.logoImage != null) {
      y += this.logoImage.getHeight();
    }
    y += line * this.rowHeight;
    if (y < this.rowHeight) {
      return false;
    }
    if (y + (this.rowHeight << 1) > getHeight()) {
      return false;
    }
    return true;
  }
  
  protected final void showNotify()
  {
    // Full-screen mode is set again each time the canvas is shown.
    setFullScreenMode(true);
  }
  
  private final MenuCommand[] items;
  private final AppLoader app;
  private final int rowHeight;
  private final Image logoImage;
  private Image titleImage;
  private final Font titleFont;
  private final int titleHeight;
  private Image iconImage;
  /**
   * Cached rendering of all rows in their unselected colours.
   */
  private Image menuImage;
  private int iconSize;
  private final int origin;
  /**
   * Used for the welcome line and counted in isItemVisible's layout.
   */
  private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private final int textColor;
  private final int selectedTextColor;
  private final int selectBackground;
  private final int selectBorder;
  /**
   * Index into items of the highlighted row.
   */
  private int selectedIndex;
  /**
   * Pixel shift applied in paint; starts at 0, moveDown lowers it by rowHeight and moveUp raises
   * it no higher than 0.
   */
  private int scrollOffset;
}
