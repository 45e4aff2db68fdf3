import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private static int selectedValue;
  private static Image[] images;
  public static Sprite[] sprites;
  private static int transitionState;
  private static int transitionProgress;
  private static boolean needsRepaint;
  public static int selectedLevel;
  private static int selectedLevelIndex;
  private static boolean levelActive;
  private static boolean interrupted;
  private static boolean resumePending;
  public static int currentKey;
  public static int previousKey;
  public static int currentState;
  private static boolean stateChanged;
  private static boolean stateInitialized;
  private static int[] gameMenu;
  private static int[] optionsMenu;
  private static int[] pauseMenu;
  private static int[] mainMenu;
  private static int[] confirmMenu;
  private static byte[] textData;
  private static byte[] textIndex;
  public static boolean resourceOpen;
  private static int unlockedLevels;
  public static int[] activeMenu;
  public static int nextState;
  private static boolean gamePaused;
  private static boolean soundOn;
  private static boolean vibrationOn;
  private static String statusText;
  private static boolean demoMode;
  private static int[] menuValues;
  private static final int[] levelIds;
  private static final int[] levelTextIds;
  private static int[] staticMenu;
  private static int[] savedSelections;
  private static int[] menuItems;
  private static int selectedIndex;
  private static int itemCount;
  private static int menuExitMode;
  /**
   * -1 means no move key was handled this frame.
   */
  private int previousIndex;
  private static boolean confirmActive;
  private static boolean confirmFinished;
  private static int confirmId;
  private static int confirmResult;
  private static Animator[] decorAnims;
  private static boolean soundEnabled;
  private static int[] menuMusicIds;
  private static int[] soundIds;
  static int menuTimer;
  private static int currentMusic;
  private static boolean backPressed;
  private static int panelHeight;
  private static boolean menuHidden;
  private static Animator titleAnim;
  private static boolean musicPlaying;
  private static String supportUrl;
  private static Animator[] softKeyAnims;
  private static Animator[] menuAnims;
  private static int transitionPhase;
  private static int phaseClosing;
  private static int phaseDone;
  private static boolean zigzagFlipped;
  private static int itemSpacing;
  private static int firstVisibleIndex;
  public static Graphics graphics = null;
  static int exitCode;
  private static boolean forceRepaint;
  /**
   * Layout code also uses the literals 176, 88 and 220, so changing these fields alone does not
   * move everything.
   */
  static int screenWidth = 176;
  static int screenHeight = 220;
  private static MIDlet midlet;
  static int frameDelta;
  
  private static void drawPanel(boolean scaled)
  {
    // Panel width follows transitionProgress over 0 to 300, centred; at 150 it is 88 pixels wide
    // starting at x = 44.
    int width = screenWidth * transitionProgress / 300;
    if (!scaled) {
      width = 176;
    }
    int color;
    // States 42, 6, 17, 39 and 9 share one fill colour. State 43 has its own, and all others use a
    // third.
    if ((currentState != 42) && (currentState != 6) && (currentState != 17) && (currentState != 39) && (currentState != 9)) {
      if (currentState == 43) {
        color = -671082714;
      } else {
        color = 1996890434;
      }
    } else {
      color = 1996488704;
    }
    // States 39 and 9 draw the panel 15 pixels lower.
    if ((currentState != 42) && (currentState == 39) || (currentState == 9)) {
      fillRows(screenWidth - width >> 1, (220 - panelHeight >> 1) + 15, width, panelHeight, color);
    } else {
      fillRows(screenWidth - width >> 1, 220 - panelHeight >> 1, width, panelHeight, color);
    }
    setLayerClip(graphics, screenWidth - width >> 1, 0, width, screenHeight, true);
    if (softKeyAnims[0] != null) {
      softKeyAnims[0].draw();
    }
    if (softKeyAnims[1] != null) {
      softKeyAnims[1].draw();
    }
  }
  
  private static void loadDecorations(int secondAnimation)
  {
    // Both decoration sprites come from the "/5" resource and are loaded only once. The stream is
    // closed before the animators are built.
    if (sprites[127] == null)
    {
      assignStream("/5");
      sprites[127] = loadSprite(4, 1, true, true);
      sprites[124] = loadSprite(8, 1, true, true);
      closeResource();
    }
    // Both animators sit at the screen centre (88, 110), and the first always plays animation 3.
    decorAnims = new Animator[2];
    for (int index = 0; index < 2; index++)
    {
      int animation;
      if (index == 0)
      {
        animation = 3;
        decorAnims[0] = new Animator(sprites[127], 88, 110);
      }
      else
      {
        animation = secondAnimation;
        decorAnims[1] = new Animator(sprites[124], 88, 110);
      }
      decorAnims[index].setAnimation(animation, -1);
    }
  }
  
  private void onMainMenuEvent(int event)
  {
    if (event == 0)
    {
      if (isChannelActive(0)) {
        stopChannel(0);
      }
      initMenu(5, menuValues, 5);
      setSoftKeys(-1, 0, false);
      setInputMode(1);
      menuHidden = false;
      if (((supportUrl = midlet.getAppProperty("URL-SUPPORT")) == null) || (supportUrl.equals("0"))) {
        onDemo(181, true);
      }
      int index;
      // The scan has no bound, so menuItems must hold an entry exactly equal to 118 (no flag bits
      // set), or it runs past the end.
      for (index = 0; menuItems[index] != 118; index++) {}
      selectedIndex = index;
      buildMenu(index);
      (titleAnim = new Animator(sprites[125], 88, 27)).setAnimation(32, -1);
      transitionState = 1;
      transitionProgress = 0;
      needsRepaint = true;
      if (!soundEnabled) {
        musicPlaying = false;
      }
      if (isChannelActive(0))
      {
        startChannel(0);
        musicPlaying = true;
      }
      GameData.refresh();
    }
    if (event == 3)
    {
      // The music channel is released only when leaving for state 16 while music was playing.
      if ((nextState == 16) && (musicPlaying)) {
        releaseChannel(0);
      }
      menuTimer = 0;
      // Keeps the value behind the chosen entry after the menu is gone.
      selectedValue = menuValues[selectedIndex];
    }
    if (event == 1)
    {
      GameData.refresh();
      if (isChannelActive(0)) {
        stopChannel(0);
      }
      // A finished confirm dialog is handled on the next update, before any menu input. Accepting
      // 50 sets exitCode -1, 119 clears and saves the game data, and 121 goes to the options menu
      // and reloads the data.
      if (confirmFinished)
      {
        confirmFinished = false;
        transitionProgress = 0;
        transitionState = 1;
        if (confirmResult == 1)
        {
          menuHidden = true;
          switch (confirmId)
          {
          case 50: 
            exitCode = -1;
            break;
          case 119: 
            musicPlaying = false;
            GameData.clear();
            GameData.save();
            break;
          case 121: 
            activeMenu = optionsMenu;
            nextState = 6;
            changeState(4);
            GameData.load();
            break;
          default: 
            break;
          }
        }
      }
      else
      {
        handleMenuNavigation();
        int action;
        // the low 28 bits of a menu entry hold its text id
        if (((action = getKeyAction()) == 18) || (action == 5) || (action == 11)) {
          if ((menuItems[selectedIndex] & 0xFFFFFFF) == 118)
          {
            stopSound(0);
            handleKey(17);
            menuExitMode = 4;
            nextState = 16;
            savedSelections[5] = selectedIndex;
            int index = 0;
            // The current music is replayed only if it is one of the menu tracks.
            while (index < menuMusicIds.length)
            {
              if (menuMusicIds[index] == currentMusic)
              {
                showScreen(currentMusic, true);
                break;
              }
              index++;
            }
          }
          else if ((menuItems[selectedIndex] & 0xFFFFFFF) == 120)
          {
            stopSound(0);
            handleKey(19);
            // Item 120 asks with confirm 119, item 86 with 50 and item 125 with 121; their
            // outcomes are handled above.
            showConfirm(119, 0, false, false);
            menuExitMode = 2;
            transitionProgress = 0;
            savedSelections[5] = 0;
            confirmActive = true;
          }
          else if ((menuItems[selectedIndex] & 0xFFFFFFF) == 81)
          {
            stopSound(0);
            handleKey(19);
            menuExitMode = 4;
            nextState = 13;
            savedSelections[5] = selectedIndex;
          }
          else if ((menuItems[selectedIndex] & 0xFFFFFFF) == 86)
          {
            stopSound(0);
            handleKey(19);
            showConfirm(50, 0, false, false);
            menuExitMode = 2;
            transitionProgress = 0;
            confirmActive = true;
          }
          else if ((menuItems[selectedIndex] & 0xFFFFFFF) == 125)
          {
            stopSound(0);
            handleKey(19);
            showConfirm(121, 0, false, false);
            menuExitMode = 2;
            transitionProgress = 0;
            savedSelections[5] = 0;
            confirmActive = true;
          }
          else if ((menuItems[selectedIndex] & 0xFFFFFFF) == 181)
          {
            String url;
            // Falls back to a built-in address when the descriptor has no URL-SUPPORT or sets it
            // to "0".
            if (((url = midlet.getAppProperty("URL-SUPPORT")) == null) || (url.equals("0"))) {
              url = "http://support.example/redir/?from=MIB3&op=BFLL&ctg=SUPPORT";
            }
            handleKey(19);
            try
            {
              // If the platform cannot open the address, the exception is dropped and the menu
              // stays as it is.
              midlet.platformRequest(url);
            }
            catch (ConnectionNotFoundException e) {}
          }
        }
        handleSoftKeys(true);
        updateMenuAnims();
      }
      needsRepaint = true;
    }
    // Drawing happens only after something changed or when a repaint is forced.
    if ((event == 2) && ((needsRepaint) || (forceRepaint)))
    {
      drawDimmedBackground();
      // The menu is hidden while a confirm dialog is up and after one was accepted.
      if ((!confirmActive) && (!menuHidden))
      {
        drawMenuItems(menuItems);
        titleAnim.draw();
        sprites[117].setPalette(1);
        sprites[117].drawString(graphics, new StringBuffer(getString(115)).toString(), 5, 2, 20);
        setLayerClip(graphics, 0, 0, screenWidth, screenHeight, true);
      }
    }
    if ((event == 4) && (confirmActive))
    {
      confirmResult = 0;
      needsRepaint = true;
    }
  }
  
  private void drawDimmedBackground()
  {
    drawMenuFrame();
    fillArea(0, 0, 220, -1090519040);
  }
  
  private void onEvent(int event)
  {
    if (event == 0)
    {
      levelActive = false;
      firstVisibleIndex = 0;
      selectedIndex = 0;
      loadDecorations(48);
      setSoftKeys(2, 0, false);
      // Offers one entry per unlocked level plus the next, capped at 10; unlockedLevels 3 gives 4
      // entries and 12 gives 10.
      int count = 10 < unlockedLevels + 1 ? 10 : unlockedLevels + 1;
      if (unlockedLevels == 0) {
        count = 1;
      }
      int length;
      // The menu always gets at least one entry.
      int[] items = new int[length = 1 > count ? 1 : count];
      for (int index = 0; index < length; index++) {
        items[index] = levelTextIds[index];
      }
      initMenu(3, items, 3);
      buildMenu(selectedIndex);
      transitionState = 1;
      transitionProgress = 0;
      needsRepaint = true;
      showScreen(0, true);
    }
    if (event == 3)
    {
      savedSelections[3] = selectedIndex;
      decorAnims = null;
      menuAnims = null;
    }
    if (event == 1)
    {
      // Choosing runs in order: take input while transitionPhase is 0, wait in phaseClosing for
      // the close animations, then switch state in phaseDone.
      if (transitionPhase == 0)
      {
        handleMenuNavigation();
        int action;
        if (((action = getKeyAction()) == 18) || (action == 5) || (action == 11))
        {
          // Entries past unlockedLevels are listed but cannot be started.
          if (selectedIndex <= unlockedLevels)
          {
            handleKey(19);
            backPressed = false;
            stopSound(0);
            startCloseAnims();
            transitionPhase = phaseClosing;
          }
        }
        else if (action == 19)
        {
          backPressed = true;
          handleKey(17);
          startCloseAnims();
          stopSound(1);
          transitionPhase = phaseClosing;
          resetInput();
        }
      }
      else if (transitionPhase == phaseClosing)
      {
        if (isCloseFinished())
        {
          transitionPhase = phaseDone;
        }
      }
      else if (transitionPhase == phaseDone)
      {
        // Back returns to state 39. Otherwise the level starts through state 4 with gameMenu and
        // nextState 16.
        if (backPressed)
        {
          changeState(39);
        }
        else
        {
          selectedLevelIndex = selectedIndex;
          selectedLevel = levelIds[selectedIndex];
          nextState = 16;
          activeMenu = gameMenu;
          changeState(4);
          stopChannel(0);
        }
      }
      updateMenuAnims();
    }
    if (event == 2)
    {
      drawBackground(6);
      drawMenuItems(menuItems);
    }
    if ((event == 4) && (soundEnabled)) {
      showScreen(0, true);
    }
  }
  
  private static void startCloseAnims()
  {
    for (int slot = 1; slot < menuAnims.length - 1; slot++)
    {
      int animation;
      // (anim - 19) % 5 == 0 holds for 14, 19, 24 and 29, the selected-row animations. These step
      // 2 ahead and all others step 3.
      if (((animation = menuAnims[slot].anim) - 19) % 5 == 0) {
        menuAnims[slot].setAnimation(animation + 2, 1);
      } else {
        menuAnims[slot].setAnimation(animation + 3, 1);
      }
    }
  }
  
  private static boolean isCloseFinished()
  {
    // Only slot 1 is polled, because startCloseAnims starts every item slot at the same time.
    if ((menuAnims[1].isFinished()) && (transitionPhase == phaseClosing)) {
      return true;
    }
    return false;
  }
  
  private void handleMenuNavigation()
  {
    previousIndex = -1;
    int action = getKeyAction();
    int visible = itemCount < 3 ? itemCount : 3;
    boolean shifted = false;
    boolean moved = false;
    // the top bit of a menu entry marks it as disabled
    if ((action != 1) && (action != 8))
    {
      if ((action == 2) || (action == 14))
      {
        previousIndex = selectedIndex;
        // Disabled entries are skipped, so a menu needs at least one enabled entry or this loop
        // never ends.
        do
        {
          selectedIndex = (selectedIndex + 1) % itemCount;
        } while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
        moved = true;
        // Moving past the bottom row scrolls the window so the selection becomes its last row;
        // with 5 entries, going to index 3 from window 0 gives window 1.
        if (firstVisibleIndex < selectedIndex - visible + 1)
        {
          if (itemCount > 3)
          {
            if ((firstVisibleIndex = selectedIndex - visible + 1) < 0) {
              firstVisibleIndex = 0;
            }
            shifted = flipZigzag();
            animateArrow(false, true);
          }
          else
          {
            selectedIndex = itemCount - 1;
          }
          while (((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE) && (selectedIndex > 0)) {
            selectedIndex -= 1;
          }
          moved = false;
        }
        // After wrapping to the top, long menus reset the window to 0. Menus of three or fewer
        // entries stop on their last enabled entry instead of wrapping.
        if (selectedIndex == 0)
        {
          if (itemCount > 3)
          {
            firstVisibleIndex = 0;
            shifted = flipZigzag();
            animateArrow(false, true);
          }
          else
          {
            selectedIndex = itemCount - 1;
            while (((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE) && (selectedIndex > 0)) {
              selectedIndex -= 1;
            }
            moved = false;
          }
        }
      }
    }
    else if ((selectedIndex != 0) || (itemCount > 3))
    {
      // Up does nothing on the first entry of a menu of three or fewer entries; longer menus wrap
      // to the end.
      previousIndex = selectedIndex;
      do
      {
        selectedIndex = (selectedIndex + itemCount - 1) % itemCount;
      } while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
      moved = true;
      if (firstVisibleIndex > selectedIndex)
      {
        if (itemCount > 3)
        {
          firstVisibleIndex = selectedIndex;
          shifted = flipZigzag();
          if (firstVisibleIndex > itemCount - visible) {
            firstVisibleIndex = itemCount - visible;
          }
          animateArrow(true, true);
        }
        else
        {
          selectedIndex = firstVisibleIndex;
          while (((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE) && (selectedIndex < itemCount - 1)) {
            selectedIndex = (selectedIndex + 1) % itemCount;
          }
          moved = false;
        }
      }
      // After wrapping to the end, long menus show their last three rows. Short menus go back to
      // the first enabled entry.
      if (selectedIndex == itemCount - 1)
      {
        if (itemCount > 3)
        {
          firstVisibleIndex = itemCount - visible;
          shifted = flipZigzag();
          animateArrow(true, true);
        }
        else
        {
          selectedIndex = 0;
        }
        while (((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE) && (selectedIndex < itemCount - 1)) {
          selectedIndex += 1;
        }
        moved = false;
      }
    }
    // previousIndex stays -1 unless a move key was handled. In that case every visible row is
    // restyled, with row i in slot i - firstVisibleIndex + 1.
    if (previousIndex > -1) {
      for (int index = firstVisibleIndex; index < firstVisibleIndex + visible; index++) {
        if (index == selectedIndex) {
          setItemState(index - firstVisibleIndex + 1, 1, shifted);
        } else if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
          setItemState(index - firstVisibleIndex + 1, 2, shifted);
        } else {
          setItemState(index - firstVisibleIndex + 1, 0, shifted);
        }
      }
    }
    // moved is cleared whenever the window scrolled or the selection was clamped, so the move
    // sound plays only for a plain step.
    if (moved) {
      handleKey(18);
    }
    if ((decorAnims != null) && (decorAnims[0] != null)) {
      for (int index = 0; index < decorAnims.length; index++) {
        decorAnims[index].update(frameDelta);
      }
    }
  }
  
  private static boolean flipZigzag()
  {
    int slots = menuAnims.length - 2;
    // Menus of three or fewer entries never scroll, so their layout stays as buildMenu set it.
    if (itemCount <= 3) {
      return false;
    }
    // Flipping on each one-row scroll keeps every entry on the same side as it shifts up or down a
    // slot.
    zigzagFlipped = !zigzagFlipped;
    // Centres the item column vertically; with itemSpacing 4 and three items, (220 - 154) >> 1 =
    // 33.
    int top = 220 - ((itemSpacing + 46) * slots + itemSpacing) >> 1;
    // The side offset grows with the row count: 3 rows give 2 << 1 = 4 pixels.
    int offset = 2 << (slots >> 1);
    if (zigzagFlipped) {
      offset = -offset;
    }
    int y = top + (itemSpacing + 31);
    for (int slot = 1; slot < menuAnims.length - 1; slot++)
    {
      Animator anim = menuAnims[slot];
      anim.x = 88 - offset;
      anim.y = y;
      offset = -offset;
      y += itemSpacing + 46;
    }
    return true;
  }
  
  private static void animateArrow(boolean top, boolean forward)
  {
    int slot;
    int animation;
    if (top)
    {
      slot = 0;
      animation = 6;
    }
    else
    {
      slot = menuAnims.length - 1;
      animation = 9;
    }
    int direction;
    if (forward)
    {
      direction = 1;
      animation++;
    }
    else
    {
      direction = -1;
    }
    menuAnims[slot].setAnimation(animation, direction);
  }
  
  private static void setItemState(int slot, int state, boolean shifted)
  {
    // Item animations come in groups of three: 12 to 14 and 17 to 19 for enabled entries, 22 to 24
    // and 27 to 29 for disabled ones, one group per side. State 1 plays forward to a group's last
    // animation; states 0 and 2 play its first one backward.
    int animation = menuAnims[slot].anim;
    if (shifted)
    {
      // move the item to the animation for the other side of the zigzag
      if ((animation > 21) && (animation < 25)) {
        animation = 17;
      } else if ((animation > 26) && (animation < 30)) {
        animation = 12;
      } else if ((animation > 11) && (animation < 15)) {
        animation += 5;
      } else if ((animation > 16) && (animation < 20)) {
        animation -= 5;
      }
      // After a side swap a disabled entry lands in the disabled group of the new side, for
      // example 22 goes to 17 and then 27.
      if (state == 2) {
        animation += 10;
      }
    }
    if (state == 1) {
      switch (animation)
      {
      case 12: 
      case 13: 
      case 14: 
        menuAnims[slot].setAnimation(14, 1);
        break;
      case 17: 
      case 18: 
      case 19: 
        menuAnims[slot].setAnimation(19, 1);
        break;
      case 22: 
      case 23: 
      case 24: 
        menuAnims[slot].setAnimation(24, 1);
        break;
      case 27: 
      case 28: 
      case 29: 
        menuAnims[slot].setAnimation(29, 1);
        break;
      default: 
        menuAnims[slot].setAnimation(animation, 1);
      }
    } else if (state == 0) {
      switch (animation)
      {
      case 12: 
      case 13: 
      case 14: 
        menuAnims[slot].setAnimation(12, -1);
        break;
      case 17: 
      case 18: 
      case 19: 
        menuAnims[slot].setAnimation(17, -1);
        break;
      case 22: 
      case 23: 
      case 24: 
        menuAnims[slot].setAnimation(22, -1);
        break;
      case 27: 
      case 28: 
      case 29: 
        menuAnims[slot].setAnimation(27, -1);
        break;
      default: 
        menuAnims[slot].setAnimation(animation, -1);
      }
    } else if (state == 2) {
      switch (animation)
      {
      case 12: 
      case 13: 
      case 14: 
        menuAnims[slot].setAnimation(12, -1);
        break;
      case 17: 
      case 18: 
      case 19: 
        menuAnims[slot].setAnimation(17, -1);
        break;
      case 22: 
      case 23: 
      case 24: 
        menuAnims[slot].setAnimation(22, -1);
        break;
      case 27: 
      case 28: 
      case 29: 
        menuAnims[slot].setAnimation(27, -1);
        break;
      default: 
        menuAnims[slot].setAnimation(animation, -1);
      }
    }
  }
  
  private void updateMenuAnims()
  {
    for (int slot = 0; slot < menuAnims.length; slot++) {
      // A row that finished on the last animation of its group (14, 19, 24, 29) steps back one and
      // plays in reverse.
      if ((menuAnims[slot].isFinished()) && ((menuAnims[slot].anim - 14) % 5 == 0)) {
        menuAnims[slot].setAnimation(menuAnims[slot].anim - 1, -1);
      } else {
        menuAnims[slot].update(frameDelta);
      }
    }
    // Arrows that finished playing forward are sent back toward rest.
    if (menuAnims[0].isFinished()) {
      animateArrow(true, false);
    }
    if (menuAnims[(menuAnims.length - 1)].isFinished()) {
      animateArrow(false, false);
    }
  }
  
  private static void drawMenuItems(int[] items)
  {
    int visible = 3 < itemCount ? 3 : itemCount;
    boolean fewItems = false;
    if (itemCount <= 3) {
      fewItems = true;
    }
    int top = 220 - ((itemSpacing + 46) * visible + itemSpacing) >> 1;
    int textY = top + (itemSpacing + 31);
    int offset = 2 << (visible >> 1);
    if (zigzagFlipped) {
      offset = -offset;
    }
    // Entries of staticMenu are drawn centred, without the zigzag offset.
    if (items == staticMenu) {
      offset = 0;
    }
    int itemIndex = firstVisibleIndex;
    for (int slot = 0; (slot < menuAnims.length) && ((transitionPhase != phaseClosing) || (slot != 0) || (slot != menuAnims.length - 1)); slot++) {
      if ((!fewItems) || ((slot != 0) && (slot != menuAnims.length - 1)))
      {
        menuAnims[slot].draw();
        int animation = menuAnims[slot].anim;
        int frame = menuAnims[slot].animFrame;
        Sprite sprite = menuAnims[slot].sprite;
        int[] rect;
        if ((rect = sprite.getFrameRect(menuAnims[slot].getSpriteFrame(), null, 0, -1)) != null)
        {
          rect[0] += sprite.getFrameOffsetX(animation, frame);
          rect[1] += sprite.getFrameOffsetY(animation, frame) + 1;
        }
        if (rect != null)
        {
          int textId = items[itemIndex] & 0xFFFFFFF;
          String text = new StringBuffer(getString(textId)).toString();
          offset = -offset;
          if (selectedIndex == itemIndex) {
            sprites[117].setPalette(4);
          } else if ((menuItems[itemIndex] & 0x80000000) == Integer.MIN_VALUE) {
            sprites[117].setPalette(5);
          } else {
            sprites[117].setPalette(3);
          }
          sprites[117].drawString(graphics, text, offset + (screenWidth >> 1) + rect[0], rect[1] + textY, 3);
          itemIndex++;
          textY += itemSpacing + 46;
        }
      }
    }
  }
  
  private static void buildMenu(int selected)
  {
    if (sprites[125] == null) {
      return;
    }
    int visible = 3 < itemCount ? 3 : itemCount;
    firstVisibleIndex = 0;
    // Scrolls so the chosen entry is the bottom visible row; for example, selected 4 with 3
    // visible rows gives firstVisibleIndex 2.
    if (0 + visible - 1 < selected) {
      firstVisibleIndex = selected - visible + 1;
    }
    // This checks selectedIndex, not the argument. A disabled current entry resets both the
    // selection and the window to the top.
    if ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE)
    {
      selectedIndex = 0;
      firstVisibleIndex = 0;
    }
    menuAnims = new Animator[visible + 2];
    zigzagFlipped = false;
    int y = 220 - ((itemSpacing + 46) * visible + itemSpacing) >> 1;
    int offset = 2 << (visible >> 1);
    int slot;
    for (slot = 0; slot < menuAnims.length - 1; slot++)
    {
      menuAnims[slot] = new Animator(sprites[125], 0, 0);
      switch (slot)
      {
      case 0: 
        menuAnims[slot].setAnimation(6, -1);
        menuAnims[slot].x = 88;
        menuAnims[slot].y = y;
        y += itemSpacing + 31;
        break;
      default: 
        // items alternate left and right of the centre
        if (slot % 2 == 0)
        {
          menuAnims[slot].x = offset + 88;
          menuAnims[slot].y = y;
          if ((menuItems[(slot - 1 + firstVisibleIndex)] & 0x80000000) == Integer.MIN_VALUE) {
            menuAnims[slot].setAnimation(22, -1);
          } else {
            menuAnims[slot].setAnimation(12, -1);
          }
        }
        else
        {
          menuAnims[slot].x = 88 - offset;
          menuAnims[slot].y = y;
          if ((menuItems[(slot - 1 + firstVisibleIndex)] & 0x80000000) == Integer.MIN_VALUE) {
            menuAnims[slot].setAnimation(27, -1);
          } else {
            menuAnims[slot].setAnimation(17, -1);
          }
        }
        y += itemSpacing + 46;
        break;
      }
    }
    // Marks the selected row by moving its slot one animation on (12 to 13, 17 to 18, 22 to 23, 27
    // to 28). The slot index is one higher than the row because slot 0 is the top arrow.
    menuAnims[(selected + 1 - firstVisibleIndex)].setAnimation(menuAnims[(selected + 1 - firstVisibleIndex)].anim + 1, -1);
    // Takes back the last item's 46 and adds 31, so the bottom arrow sits itemSpacing + 31 below
    // the last item, the same gap the top arrow leaves above the first.
    y -= 46;
    y += 31;
    menuAnims[slot] = new Animator(sprites[125], 0, 0);
    menuAnims[slot].x = 88;
    menuAnims[slot].y = y;
    menuAnims[slot].setAnimation(9, -1);
    transitionPhase = 0;
    backPressed = false;
  }
  
  // writes the number with a separator glyph between groups of three digits
  private static String formatNumber(int value)
  {
    String text = "";
    int digits = 0;
    do
    {
      if ((digits % 3 == 0) && (digits > 0)) {
        text = new StringBuffer().append("\u250c").append(text).toString();
      }
      // Zero still gives "0" because the body runs once; 1234567 gives "1┌234┌567".
      text = new StringBuffer().append(value % 10).append(text).toString();
      value /= 10;
      digits++;
    } while (value != 0);
    return text;
  }
}
