/*
 * Runs the title menu, the pause list and their sub-screens as one state machine keyed by
 * menuState. enterState loads each screen's strings, panel geometry and widget contents on entry.
 * update reads key presses and moves between states, tick handles the timed save message and the
 * state 20 list selection, and paint draws the current state, mostly through a private helper.
 * Most states reuse the shared cursor, items, details, title and panel fields, so a draw helper
 * relies on what its own state's entry stored there. screenKind records which root (0, 1 or 2)
 * opened a sub-screen, and the exit branches read it to pick the state to return to.
 */
package unnamed;

/**
 * values, used for every layout size here, is the table inherited from LayoutConstants. values[9]
 * is subtracted from the screen height throughout, so screens center their content in the area
 * above that many pixels.
 */
public final class MenuScreen implements LayoutConstants {
    private GameScreen input;
    private GameSession display;
    private SpriteLibrary resources;
    /**
     * Only the constructor and enterState assign this, so every state's fields are prepared by
     * enterState before update or paint see the new number.
     */
    private int menuState;
    /**
     * Holds the state that the state 17 prompt interrupted. requestPrompt stores it, and update
     * re-enters it and sets this back to 0 when the prompt is left with mask 0x4000.
     */
    private int pendingState;
    /**
     * The panel rectangle is shared by several states. The constructor centers a values[10] by
     * values[11] box, and enterState and restoreItems replace it per state, so drawPanel,
     * drawScrollList, drawBuy and drawInfo read whatever the last entered state stored.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Horizontal inset inside the state 8 panel. The text wrap width is panelWidth minus twice
     * this value, and lines are drawn this far from the panel's left edge.
     */
    private int indentX;
    /**
     * Top and bottom band of the state 8 panel that the text clip leaves out. It is also added to
     * panelY to get the starting and largest scroll position.
     */
    private int scrollMargin;
    /**
     * Option list for states 10 and 20. enterState fills it, update feeds it keys, and update or
     * tick consume its selection.
     */
    private ListMenu optionList;
    /**
     * Paged text panel used by states 3, 4, 5 and 14. Its scrollUp and scrollDown calls and its
     * first and last page checks drive the page markers.
     */
    private DialogBox sliderPanel;
    /**
     * Paged text for state 15. update turns its pages and drawCredits draws it inside a clipped
     * box.
     */
    public ScrollingTextPanel scroller;
    /**
     * Root of the current screen. It is 0 after state 0, 1 after state 10 and 2 after state 20,
     * and it picks where the exit branches return and which music value is played.
     */
    private int screenKind;
    /**
     * False until the first state 0 entry requests resources. resetSelection sets it back to
     * false, so the next state 0 entry repeats those requests.
     */
    public boolean initialized;
    /**
     * Its meaning depends on the state: the highlighted index in states 0, 1, 12 and 14, the party
     * index in state 13, a tick counter in state 16 and the lower scroll limit in state 8.
     */
    private int cursor;
    /**
     * In state 0 this is an animation counter that paint advances. In state 8 it is the y position
     * of the scrolled content, kept between cursor and panelY + scrollMargin.
     */
    private int scrollPosition;
    private String title;
    private String items[];
    private String details[];
    private String hints[];
    /**
     * One array of wrapped lines per entry of items, built when state 8 is entered and read by
     * drawScrollList.
     */
    private String wrappedItems[][];

    /**
     * Clears every field, centers the default panel, and fetches the shared singletons before
     * creating the three widgets. The cast requires GameState.getInstance to return a GameScreen,
     * or construction throws ClassCastException.
     */
    public MenuScreen() {
        input = null;
        display = null;
        menuState = 0;
        pendingState = 0;
        panelX = 0;
        panelY = 0;
        panelWidth = 0;
        panelHeight = 0;
        indentX = 0;
        scrollMargin = 0;
        optionList = null;
        sliderPanel = null;
        scroller = null;
        screenKind = 0;
        initialized = false;
        cursor = 0;
        scrollPosition = 0;
        title = null;
        items = null;
        details = null;
        hints = null;
        wrappedItems = null;
        // Example: with screenHeight 320, values[9] 40 and values[11] 200, panelY is (320 - 40 -
        // 200) / 2 = 40, which centers the box in the 280 pixels above the strip.
        panelX = (GameCanvas.getInstance().screenWidth - values[10]) / 2;
        panelY = ((GameCanvas.getInstance().screenHeight - values[9]) - values[11]) / 2;
        panelWidth = values[10];
        panelHeight = values[11];
        input = (GameScreen) GameState.getInstance();
        resources = SpriteLibrary.getInstance();
        display = GameSession.getInstance();
        optionList = new ListMenu();
        sliderPanel = new DialogBox();
        scroller = new ScrollingTextPanel();
    }

    /**
     * Public entry into the state machine. It runs the same entry setup that update and tick use,
     * so showing state 0 for the first time requests and loads resources, and showing 10 builds
     * the pause list.
     */
    public final void showState(int state) {
        enterState(state);
    }

    /**
     * Clears per-screen data and the slider text but leaves menuState unchanged. Each caller
     * either returns or follows with enterState. Because initialized is cleared, a later state 0
     * entry runs the full first-entry setup again.
     */
    private void resetSelection() {
        initialized = false;
        cursor = 0;
        title = null;
        items = null;
        details = null;
        hints = null;
        wrappedItems = null;
        sliderPanel.clear();
    }

    /**
     * Handles one frame of key presses for the current state. Each branch acts on at most one mask
     * and returns or breaks at once, and movement masks are checked before 0x8000/0x2000 and
     * 0x4000. Only state 8 reads held keys through isHeld; every other state reacts once per
     * press.
     */
    public final void update() {
        switch (menuState) {
            case 0:
                // Masks 0x40000 and 0x80000 wrap the cursor around items. While header[0] is 0,
                // item 0 can never be reached: stepping back onto it jumps to 5, and wrapping
                // forward onto it lands on 1.
                if (input.isPressed(0x40000)) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = items.length - 1;
                    }
                    if (display.header[0] == 0 && cursor == 0) {
                        cursor = 5;
                    }
                } else {
                    if (input.isPressed(0x80000)) {
                        cursor++;
                        if (cursor >= items.length) {
                            cursor = 0;
                        }
                        if (display.header[0] == 0 && cursor == 0) {
                            cursor = 1;
                        }
                    } else {
                        if (input.isPressed(0x8000) || input.isPressed(0x2000)) {
                            // Pressing 0x8000 or 0x2000 maps the item index to a screen: 1 opens
                            // state 6, 2 opens 2, 3 opens 1, 4 opens 3 and 5 opens 7. Any other
                            // index does nothing.
                            switch (cursor) {
                                case 0:
                                    // Item 0 stops the music and tries to load saved data,
                                    // falling back to reset when tryLoad fails. resetSelection
                                    // then leaves the menu with initialized false.
                                    GameScreen.stopMusic();
                                    if (!display.tryLoad()) {
                                        display.reset();
                                    }
                                    resetSelection();
                                    return;

                                case 1:
                                    enterState(6);
                                    return;

                                case 2:
                                    enterState(2);
                                    return;

                                case 3:
                                    enterState(1);
                                    return;

                                case 4:
                                    enterState(3);
                                    return;

                                case 5:
                                    enterState(7);
                                    return;
                            }
                            return;
                        }
                        break;
                    }
                }
                break;

            case 1:
                // This list moves with masks 0x10000 and 0x20000 rather than the masks state 0
                // uses, and it wraps at both ends of items.
                if (input.isPressed(0x10000)) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = items.length - 1;
                        return;
                    }
                    break;
                }
                if (input.isPressed(0x20000)) {
                    cursor++;
                    if (cursor >= items.length) {
                        cursor = 0;
                        return;
                    }
                    break;
                }
                // Items 0 and 1 open states 4 and 5, and item 2 opens state 8. enterState gives
                // each of those screens the same table 356 string as its title.
                if (input.isPressed(0x8000) || input.isPressed(0x2000)) {
                    switch (cursor) {
                        case 0:
                            enterState(4);
                            return;

                        case 1:
                            enterState(5);
                            return;

                        case 2:
                            enterState(8);
                            return;
                    }
                    return;
                }
                // Mask 0x4000 returns by screenKind. Cursor 3 is the main menu item that opens
                // this list, so that item stays highlighted on return. Returning to the pause list
                // keeps the cursor as it is.
                if (input.isPressed(0x4000)) {
                    if (screenKind == 2) {
                        cursor = 1;
                        enterState(20);
                        return;
                    }
                    if (screenKind == 0) {
                        cursor = 3;
                        enterState(0);
                        return;
                    }
                    if (screenKind == 1) {
                        enterState(10);
                        return;
                    }
                }
                break;

            // States 5, 4, 3 and 14 all page the slider text with masks 0x10000 and 0x20000 and
            // use 0x4000 to return. States 4 and 5 return to the state 1 list that opened them.
            case 5:
                if (input.isPressed(0x10000)) {
                    if (sliderPanel != null) {
                        sliderPanel.scrollUp();
                        return;
                    }
                    break;
                }
                if (input.isPressed(0x20000)) {
                    if (sliderPanel != null) {
                        sliderPanel.scrollDown();
                        return;
                    }
                    break;
                }
                if (input.isPressed(0x4000)) {
                    enterState(1);
                    return;
                }
                break;

            case 4:
                if (input.isPressed(0x10000)) {
                    if (sliderPanel != null) {
                        sliderPanel.scrollUp();
                        return;
                    }
                    break;
                }
                if (input.isPressed(0x20000)) {
                    if (sliderPanel != null) {
                        sliderPanel.scrollDown();
                        return;
                    }
                    break;
                }
                if (input.isPressed(0x4000)) {
                    enterState(1);
                    return;
                }
                break;

            // State 3 was opened from main menu item 4, so mask 0x4000 returns to state 0.
            case 3:
                if (input.isPressed(0x10000)) {
                    if (sliderPanel != null) {
                        sliderPanel.scrollUp();
                        return;
                    }
                    break;
                }
                if (input.isPressed(0x20000)) {
                    if (sliderPanel != null) {
                        sliderPanel.scrollDown();
                        return;
                    }
                    break;
                }
                if (input.isPressed(0x4000)) {
                    enterState(0);
                    return;
                }
                break;

            case 2:
                // Left and right flip input.hintShown. drawConfirm shows items[1] while it is set
                // and items[2] otherwise. Turning it on calls playMusic with 1 from the state 0
                // menu and 0 elsewhere. Turning it off stops the music.
                if (input.isPressed(0x40000) || input.isPressed(0x80000)) {
                    input.hintShown = !input.hintShown;
                    if (input.hintShown) {
                        input.playMusic(screenKind != 0 ? 0 : 1, true, screenKind == 0);
                        return;
                    } else {
                        GameScreen.stopMusic();
                        return;
                    }
                }
                if (input.isPressed(0x4000)) {
                    if (screenKind == 2) {
                        enterState(20);
                        return;
                    }
                    if (screenKind == 0) {
                        enterState(0);
                        return;
                    }
                    // Returning to the pause list also calls playMusic(3, true, true) after
                    // switching to state 10.
                    if (screenKind == 1) {
                        enterState(10);
                        input.playMusic(3, true, true);
                        return;
                    }
                }
                break;

            case 6:
                // Confirming starts over: the music is stopped, the display reset, and
                // resetSelection makes the next state 0 entry reload resources.
                if (input.isPressed(0x8000) || input.isPressed(0x2000)) {
                    GameScreen.stopMusic();
                    display.reset();
                    resetSelection();
                    return;
                }
                if (input.isPressed(0x4000)) {
                    enterState(0);
                    return;
                }
                break;

            case 7:
                // The music is stopped before stopRunning.
                if (input.isPressed(0x8000) || input.isPressed(0x2000)) {
                    GameScreen.stopMusic();
                    GameCanvas.getInstance().stopRunning();
                    return;
                }
                if (input.isPressed(0x4000)) {
                    enterState(0);
                    return;
                }
                break;

            // Mask 0x4000 resumes through display.resumeMode. Otherwise the option list consumes
            // the keys, and a selection taken this frame opens 15 for index 0, 11 to 14 for
            // indexes 1 to 4, and the state 16 save message for index 5.
            case 10:
                if (input.isPressed(0x4000)) {
                    display.resumeMode();
                    resetSelection();
                    return;
                }
                optionList.update();
                switch (optionList.takeSelection()) {
                    case 0:
                        enterState(15);
                        return;

                    case 1:
                        enterState(11);
                        return;

                    case 2:
                        enterState(12);
                        return;

                    case 3:
                        enterState(13);
                        return;

                    case 4:
                        enterState(14);
                        return;

                    case 5:
                        enterState(16);
                        return;
                }
                break;

            // States 11 and 13 only show data, so mask 0x4000 is the only input they handle.
            case 11:
            case 13:
                if (input.isPressed(0x4000)) {
                    enterState(10);
                    return;
                }
                break;

            case 12:
                // The cursor cycles from 0 to getResourceSize(402) - 1, the frame index drawUpgrade
                // draws from sprite 402.
                int spriteCount = resources.getResourceSize(402);
                if (input.isPressed(0x40000)) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = spriteCount - 1;
                        return;
                    }
                    break;
                }
                if (input.isPressed(0x80000)) {
                    cursor++;
                    if (cursor >= spriteCount) {
                        cursor = 0;
                        return;
                    }
                    break;
                }
                if (input.isPressed(0x4000)) {
                    enterState(10);
                    return;
                }
                break;

            case 14:
                if (input.isPressed(0x10000)) {
                    if (sliderPanel != null) {
                        sliderPanel.scrollUp();
                        return;
                    }
                    break;
                }
                if (input.isPressed(0x20000)) {
                    if (sliderPanel != null) {
                        sliderPanel.scrollDown();
                        return;
                    }
                    break;
                }
                if (input.isPressed(0x4000)) {
                    enterState(10);
                    return;
                }
                break;

            // Holding 0x20000 moves the content up 8 pixels per frame, down to the limit stored in
            // cursor. Holding 0x10000 moves it back toward the start value panelY + values[19].
            // Each clamp sets the exact limit.
            case 8:
                if (input.isHeld(0x20000)) {
                    scrollPosition -= 8;
                    if (scrollPosition < cursor) {
                        scrollPosition = cursor;
                        return;
                    }
                    break;
                }
                if (input.isHeld(0x10000)) {
                    scrollPosition += 8;
                    if (scrollPosition > panelY + values[19]) {
                        scrollPosition = panelY + values[19];
                        return;
                    }
                    break;
                }
                // cursor holds the scroll limit in this state, so it is set back to 2, the state 1
                // item that opens this screen. enterState(1) keeps any cursor value up to 2.
                if (input.isPressed(0x4000)) {
                    cursor = 2;
                    enterState(1);
                    return;
                }
                break;

            // The list only takes keys here. tick reads the selection, and mask 0x4000 is not
            // handled in state 20.
            case 20:
                optionList.update();
                return;

            // Mask 0x4000 is checked before the page keys, so pressing it leaves without turning a
            // page in the same frame.
            case 15:
                if (input.isPressed(0x4000)) {
                    enterState(10);
                    return;
                }
                if (input.isPressed(0x10000)) {
                    scroller.previousPage();
                    return;
                }
                if (input.isPressed(0x20000)) {
                    scroller.nextPage();
                    return;
                }
                break;

            // Pressing 0x8000 or 0x2000 stops the music and returns to the main menu with cursor
            // 0. resetSelection runs first, so that enterState(0) repeats the first-entry resource
            // setup. Mask 0x4000 returns to state 20 or 10, and with screenKind 0 it does nothing.
            case 21:
                if (input.isPressed(0x8000) || input.isPressed(0x2000)) {
                    cursor = 0;
                    GameScreen.stopMusic();
                    resetSelection();
                    enterState(0);
                    return;
                }
                if (input.isPressed(0x4000)) {
                    if (screenKind == 2) {
                        enterState(20);
                        return;
                    }
                    if (screenKind == 1) {
                        enterState(10);
                        return;
                    }
                }
                break;

            // Leaving the prompt restarts music with value 1, or with display.getPreviousMode when
            // the prompt covered the pause list. The saved state is then re-entered, which reruns
            // its entry setup, for example rebuilding state 8's scroll layout.
            case 17:
                if (input.isPressed(0x4000)) {
                    int option = screenKind != 1 ? 1 : display.getPreviousMode();
                    input.playMusic(option, true, true);
                    enterState(pendingState);
                    pendingState = 0;
                }
                break;
        }
    }

    /**
     * Handles the states that change without keys: the state 16 countdown and the state 20 list
     * selection. States 10 to 15 and every other state do nothing here.
     */
    public final void tick() {
        switch (menuState) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                break;

            case 15:
                break;

            // cursor counts ticks from the 0 that enterState(16) set. The save runs once on tick
            // 1, and tick 11 returns to state 10, so the message stays up for eleven ticks.
            case 16:
                cursor++;
                if (cursor == 1) {
                    display.save();
                } else if (cursor > 10) {
                    cursor = 0;
                    enterState(10);
                    return;
                }
                break;

            // Maps the state 20 list: 0 resumes through display.resumeMode, 1 opens state 1, 2
            // opens state 2, and 3 opens the state 21 prompt. screenKind stays 2, so the return
            // branches of those screens come back here.
            case 20:
                switch (optionList.takeSelection()) {
                    case 0:
                        display.resumeMode();
                        return;

                    case 1:
                        enterState(1);
                        return;

                    case 2:
                        enterState(2);
                        return;

                    case 3:
                        enterState(21);
                        return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * For every state above 0, paint draws a full-screen gradient first and the sprite 451 frame
     * over the area above values[9] last. In between, the state's content is drawn, followed by
     * drawChoiceBoxes with arguments that depend on the state.
     */
    public final void paint(Painter painter) {
        if (menuState > 0) {
            display.fillGradientRect(painter, 0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight, 0x5b8bc7, 0x342960, 2);
        }
        System.out.println((new StringBuffer()).append("menuState = ").append(menuState).toString());
        switch (menuState) {
            case 0:
                // State 0 draws nothing until resource 548 has entries, its first value is
                // nonzero, and restoreItems has filled items. This covers the frames painted
                // before those are available.
                if (resources.getResourceSize(548) == 0 || resources.getResourceValue(548, 0) == 0 || items == null || items.length == 0) {
                    return;
                }
                // Advances once per paint and is passed to resource 548 as the frame value for its
                // two layers. enterState(0) resets it to 0.
                scrollPosition++;
                resources.drawResource(painter, 548, 0, scrollPosition, GameCanvas.getInstance().screenWidth / 2, GameCanvas.getInstance().screenHeight / 2);
                resources.drawResource(painter, 548, 1, scrollPosition, GameCanvas.getInstance().screenWidth / 2, GameCanvas.getInstance().screenHeight / 2);
                resources.drawResource(painter, 459, 0, 0, GameCanvas.getInstance().screenWidth / 2, panelY);
                GameCanvas.getInstance().resetFont(0x1d8);
                // Only the highlighted item's label is drawn, centered on the panel near its top.
                // update's wrapping therefore changes the text shown in place.
                GameSession.drawOutlinedText(painter, items[cursor], panelX + (panelWidth / 2), panelY + 2, 0xff, 0xffff, 3);
                input.drawChoiceBoxes(painter, 0, -1);
                break;

            case 1:
                drawOptions(painter);
                input.drawChoiceBoxes(painter, 0, 1);
                break;

            case 2:
                drawConfirm(painter);
                input.drawChoiceBoxes(painter, -1, 1);
                break;

            case 3:
                drawPanel(painter);
                input.drawChoiceBoxes(painter, -1, 1);
                break;

            case 4:
                drawPanel(painter);
                input.drawChoiceBoxes(painter, -1, 1);
                break;

            case 5:
                drawPanel(painter);
                input.drawChoiceBoxes(painter, -1, 1);
                break;

            case 6:
                drawMenuItems(painter);
                input.drawChoiceBoxes(painter, 0, 1);
                break;

            case 7:
                drawMenuItems(painter);
                input.drawChoiceBoxes(painter, 0, 1);
                break;

            case 8:
                drawScrollList(painter);
                input.drawChoiceBoxes(painter, -1, 1);
                break;

            case 13:
                drawRecord(painter);
                input.drawChoiceBoxes(painter, -1, 1);
                break;

            case 14:
                drawBuy(painter);
                input.drawChoiceBoxes(painter, -1, 1);
                break;

            case 11:
                drawStats(painter);
                input.drawChoiceBoxes(painter, -1, 1);
                break;

            case 12:
                drawUpgrade(painter);
                input.drawChoiceBoxes(painter, -1, 1);
                break;

            case 10:
                painter.setColor(0xffff00);
                if (optionList != null) {
                    optionList.draw(painter);
                }
                if (input != null) {
                    input.drawChoiceBoxes(painter, 0, 1);
                }
                break;

            case 15:
                drawCredits(painter);
                input.drawChoiceBoxes(painter, -1, 1);
                break;

            case 16:
                drawMessage(painter);
                input.drawChoiceBoxes(painter, -1, -1);
                break;

            case 21:
                drawMenuItems(painter);
                input.drawChoiceBoxes(painter, 0, 1);
                break;

            case 20:
                drawInfo(painter);
                input.drawChoiceBoxes(painter, 0, -1);
                break;

            // The prompt title fetched by enterState(17) is drawn at the center of the full
            // screen.
            case 17:
                GameCanvas.getInstance().resetFont(0x1d8);
                GameSession.drawOutlinedText(painter, title, GameCanvas.getInstance().screenWidth / 2, GameCanvas.getInstance().screenHeight / 2, 0xff, 0xffff, 3);
                input.drawChoiceBoxes(painter, -1, 1);
                break;

            default:
                break;
        }
        if (menuState > 0) {
            display.drawSprite(painter, 451, 0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight - values[9]);
        }
    }

    /**
     * Acts only in state 0. It reloads the item strings, switches the panel to full screen width
     * at row values[14], plays music 1 and loads display data. In any other state the call does
     * nothing.
     */
    public final void restoreItems() {
        switch (menuState) {
            case 0:
                items = ((StringTable) resources.getResource(353)).strings;
                panelX = 0;
                panelY = values[14];
                panelWidth = GameCanvas.getInstance().screenWidth;
                panelHeight = values[15];
                input.playMusic(1, true, true);
                display.load();
                // fall through

            default:
                return;
        }
    }

    /**
     * Returns the cursor to item 0 only when header[0] is nonzero. When header[0] is 0, item 0
     * cannot be selected, so the cursor is left where it is.
     */
    public final void resetCursor() {
        if (display.header[0] != 0) {
            cursor = 0;
        }
    }

    /**
     * Covers the current screen with the state 17 prompt and remembers that screen in
     * pendingState. The call is ignored while screenKind is 2 and while the prompt is already up,
     * so pendingState never holds 17.
     */
    public final void requestPrompt() {
        if (screenKind != 2 && menuState != 17) {
            pendingState = menuState;
            enterState(17);
        }
    }

    /**
     * Only marks resource ids as requested. enterState(0) calls it after its own two requests and
     * before setting loadedAll and calling reloadDefaults, so every id is marked before those run.
     */
    public final void loadResources() {
        resources.markRequested(0x1c6);
        resources.markRequested(0x1c7);
        resources.markRequested(0x1d7);
        resources.markRequested(0x1c1);
        resources.markRequested(0x1c2);
        resources.markRequested(451);
        resources.markRequested(0x1c4);
        resources.markRequested(0x1c5);
        resources.markRequested(0x1c9);
        resources.markRequested(0x192);
        resources.markRequested(0x191);
        resources.markRequested(0x214);
        resources.markRequested(0x18f);
        resources.markRequested(0x160);
        resources.markRequested(0x188);
        resources.markRequested(0x161);
        resources.markRequested(354);
        resources.markRequested(355);
        resources.markRequested(356);
        resources.markRequested(0x15a);
        resources.markRequested(0x15d);
        resources.markRequested(0x15b);
        resources.markRequested(0x15c);
        resources.markRequested(0x15e);
        resources.markRequested(0x159);
        resources.markRequested(351);
        resources.markRequested(0x158);
        resources.markRequested(357);
        resources.markRequested(358);
        resources.markRequested(0x156);
    }

    /**
     * Sets menuState, then prepares the fields that state's update and paint read: strings from
     * StringTable resources, panel geometry, widget contents and sometimes cursor or screenKind.
     * Entering a state again repeats this setup from the current field values.
     */
    private void enterState(int state) {
        menuState = state;
        switch (state) {
            case 0:
                // The first entry loads resources in the background (loadedAll). Later entries
                // only restore the item list.
                if (initialized) {
                    restoreItems();
                } else {
                    initialized = true;
                    display.registerRecordIds(true);
                    resources.markRequested(548);
                    resources.markRequested(459);
                    loadResources();
                    resources.loadedAll = true;
                    resources.reloadDefaults();
                }
                // Resets the animation counter and marks the main menu as root. Like update, it
                // moves the cursor off item 0 while header[0] is 0.
                scrollPosition = 0;
                screenKind = 0;
                if (display.header[0] == 0 && cursor == 0) {
                    cursor = 1;
                }
                break;

            // States 3, 4 and 5 share one layout: a values[16] by values[17] panel centered above
            // the values[9] strip, with the slider wrapping one string of table 0x160 in font
            // 0x1d7 inside it.
            case 3:
                panelX = (GameCanvas.getInstance().screenWidth - values[16]) / 2;
                panelY = ((GameCanvas.getInstance().screenHeight - values[9]) - values[17]) / 2;
                panelWidth = values[16];
                panelHeight = values[17];
                // The title is entry 4 of table 353, the table restoreItems loads for the main
                // menu, so the title matches item 4, which opens this screen.
                title = ((StringTable) resources.getResource(353)).strings[4];
                String s3 = ((StringTable) resources.getResource(0x160)).strings[2];
                sliderPanel.setFont(0x1d7);
                sliderPanel.setBounds(panelWidth, panelHeight, values[18], values[19]);
                sliderPanel.setPosition(panelX, panelY);
                sliderPanel.setText(s3, values[6], true);
                return;

            case 4:
                panelX = (GameCanvas.getInstance().screenWidth - values[16]) / 2;
                panelY = ((GameCanvas.getInstance().screenHeight - values[9]) - values[17]) / 2;
                panelWidth = values[16];
                panelHeight = values[17];
                // The title is entry 0 of table 356, the same string state 1 shows for the item
                // that opens this screen. State 5 uses entry 1 in the same way.
                title = ((StringTable) resources.getResource(356)).strings[0];
                String s2 = ((StringTable) resources.getResource(0x160)).strings[0];
                sliderPanel.setFont(0x1d7);
                sliderPanel.setBounds(panelWidth, panelHeight, values[18], values[19]);
                sliderPanel.setPosition(panelX, panelY);
                sliderPanel.setText(s2, values[6], true);
                return;

            case 5:
                panelX = (GameCanvas.getInstance().screenWidth - values[16]) / 2;
                panelY = ((GameCanvas.getInstance().screenHeight - values[9]) - values[17]) / 2;
                panelWidth = values[16];
                panelHeight = values[17];
                title = ((StringTable) resources.getResource(356)).strings[1];
                String s1 = ((StringTable) resources.getResource(0x160)).strings[1];
                sliderPanel.setFont(0x1d7);
                sliderPanel.setBounds(panelWidth, panelHeight, values[18], values[19]);
                sliderPanel.setPosition(panelX, panelY);
                sliderPanel.setText(s1, values[6], true);
                return;

            // A cursor of 0, 1 or 2 is kept, so returning from a sub-screen highlights the item
            // that opened it. A larger value, such as 3 carried over from the main menu, restarts
            // at 0.
            case 1:
                items = ((StringTable) resources.getResource(356)).strings;
                if (cursor > 2) {
                    cursor = 0;
                    return;
                }
                break;

            // drawConfirm reads entries 0 to 2 of this table: the label and the two value strings.
            case 2:
                items = ((StringTable) resources.getResource(358)).strings;
                return;

            // The prompt is wrapped to three quarters of the screen width in font 0x1d7, the font
            // drawMenuItems uses, and stored line by line in items. For example, a 240-pixel
            // screen wraps at 180.
            case 6:
                int wrapWidth2 = (GameCanvas.getInstance().screenWidth * 3) / 4;
                title = ((StringTable) resources.getResource(357)).strings[1];
                GameCanvas.getInstance().resetFont(0x1d7);
                items = GraphicsUtil.wrapText(title, wrapWidth2, GameCanvas.getInstance().font);
                return;

            case 7:
                int wrapWidth3 = (GameCanvas.getInstance().screenWidth * 3) / 4;
                title = ((StringTable) resources.getResource(357)).strings[0];
                GameCanvas.getInstance().resetFont(0x1d7);
                items = GraphicsUtil.wrapText(title, wrapWidth3, GameCanvas.getInstance().font);
                return;

            // cursor takes the saved party index. A value of -1 makes drawRecord show only
            // items[10].
            case 13:
                cursor = display.saver.partyIndex;
                items = ((StringTable) resources.getResource(0x159)).strings;
                details = ((StringTable) resources.getResource(0x15d)).strings;
                return;

            case 11:
                title = ((StringTable) resources.getResource(0x15a)).strings[0];
                items = ((StringTable) resources.getResource(0x15d)).strings;
                return;

            // The slider gets hints[cursor] with cursor 0. No position is set here because drawBuy
            // places the slider below its stat rows every frame.
            case 14:
                cursor = 0;
                items = ((StringTable) resources.getResource(351)).strings;
                details = ((StringTable) resources.getResource(0x15d)).strings;
                hints = ((StringTable) resources.getResource(0x158)).strings;
                panelWidth = values[10];
                panelHeight = values[22];
                sliderPanel.setFont(0x1d7);
                sliderPanel.setBounds(panelWidth, panelHeight, values[18], values[19]);
                sliderPanel.setText(hints[cursor], values[6], true);
                return;

            // scrollPosition starts at panelY + scrollMargin. That is the largest value update
            // allows, so the content begins at its top.
            case 8:
                panelX = (GameCanvas.getInstance().screenWidth - values[16]) / 2;
                panelY = ((GameCanvas.getInstance().screenHeight - values[9]) - values[17]) / 2;
                panelWidth = values[16];
                panelHeight = values[17];
                indentX = values[18];
                scrollMargin = values[19];
                scrollPosition = panelY + scrollMargin;
                title = ((StringTable) resources.getResource(356)).strings[2];
                items = ((StringTable) resources.getResource(0x18f)).strings;
                GameCanvas.getInstance().resetFont(0x1d7);
                int lineHeight = GameCanvas.getInstance().getLineHeight();
                int itemGap = values[6];
                // The wrap width is panelWidth - 2 * indentX, and wrappedLineCount totals the
                // lines of all entries for the height sum below.
                wrappedItems = new String[items.length][];
                int wrappedLineCount = 0;
                for (int i = 0; i < items.length; i++) {
                    wrappedItems[i] = GraphicsUtil.wrapText(items[i], (panelWidth - indentX) - indentX, GameCanvas.getInstance().font);
                    wrappedLineCount += wrappedItems[i].length;
                }

                // blockHeight is the full content height: each entry takes its image height plus
                // one row spacing, and each wrapped line one row spacing, the same sums
                // drawScrollList adds. Example: panelY 40, panelHeight 200, scrollMargin 10 and
                // blockHeight 500 give cursor = 40 - (500 - 200 + 10) = -270. Scrolling then
                // ranges from -270 to 50, and at -270 the content ends at 230, scrollMargin above
                // the panel bottom.
                int imageHeight = resources.getResourceValueAt(0x214, 0, 0, 3);
                int rowSpacing = lineHeight + itemGap;
                int blockHeight = wrappedLineCount * rowSpacing + items.length * (imageHeight + rowSpacing);
                // cursor doubles as the lower scroll limit here
                cursor = panelY - (blockHeight - panelHeight + scrollMargin);
                return;

            // Builds the pause list from table 354 in the default centered panel and sets
            // screenKind 1, which sends the return branches of its sub-screens back here.
            case 10:
                items = ((StringTable) resources.getResource(354)).strings;
                panelX = (GameCanvas.getInstance().screenWidth - values[10]) / 2;
                panelY = ((GameCanvas.getInstance().screenHeight - values[9]) - values[11]) / 2;
                panelWidth = values[10];
                panelHeight = values[11];
                optionList.setPanel(panelX, panelY, panelWidth, panelHeight);
                optionList.setFont(0x1d8);
                optionList.setItems(items, values[23]);
                screenKind = 1;
                return;

            // The title is entry 0 of table 354, the same string as list option 0, which opens
            // this screen.
            case 15:
                title = ((StringTable) resources.getResource(354)).strings[0];
                return;

            // cursor restarts at 0 because tick uses it to count the message's display ticks.
            case 16:
                cursor = 0;
                title = ((StringTable) resources.getResource(357)).strings[5];
                return;

            // This is the same table 357 entry that state 20 uses as its title.
            case 17:
                title = ((StringTable) resources.getResource(357)).strings[4];
                return;

            case 21:
                int wrapWidth = (GameCanvas.getInstance().screenWidth * 3) / 4;
                title = ((StringTable) resources.getResource(357)).strings[2];
                GameCanvas.getInstance().resetFont(0x1d7);
                items = GraphicsUtil.wrapText(title, wrapWidth, GameCanvas.getInstance().font);
                return;

            // cursor indexes both items and the frames of sprite 402, and it starts at the first
            // entry.
            case 12:
                cursor = 0;
                items = ((StringTable) resources.getResource(0x15e)).strings;
                details = ((StringTable) resources.getResource(0x15d)).strings;
                return;

            case 20:
                // Stops the music. screenKind 2 makes sub-screens opened from this list return
                // to it.
                GameScreen.stopMusic();
                panelX = (GameCanvas.getInstance().screenWidth - values[10]) / 2;
                panelY = ((GameCanvas.getInstance().screenHeight - values[9]) - values[11]) / 2;
                panelWidth = values[10];
                panelHeight = values[11];
                title = ((StringTable) resources.getResource(357)).strings[4];
                items = ((StringTable) resources.getResource(355)).strings;
                optionList.setPanel(panelX, panelY, panelWidth, panelHeight);
                optionList.setFont(0x1d8);
                optionList.setItems(items, values[23]);
                screenKind = 2;
                return;

            default:
                return;
        }
        return;
    }

    /**
     * Draws items as stacked buttons half the screen wide and two lines tall, one line apart,
     * centered above values[9]. Example: 3 items with a 16-pixel line give 32-pixel buttons and a
     * block of 3 * 48 - 16 = 128 pixels. With 280 pixels available, the first button starts at y
     * 76. The cursor's button gets the second fill color, and sprite 449 frames each button.
     */
    private void drawOptions(Painter painter) {
        GameCanvas.getInstance().resetFont(0x1d8);
        int lineHeight = GameCanvas.getInstance().getLineHeight();
        int spacing = lineHeight;
        int width = GameCanvas.getInstance().screenWidth / 2;
        int height = lineHeight * 2;
        int x = (GameCanvas.getInstance().screenWidth / 2 - width / 2) + 0;
        int y = ((GameCanvas.getInstance().screenHeight - values[9]) - (items.length * (height + spacing) - spacing)) / 2;
        for (int i = 0; i < items.length; i++) {
            int color = 0x6a0008;
            if (cursor == i) {
                color = 0x433872;
            }
            display.fillGradientRect(painter, x, y + i * (spacing + height), width, height, color, color, 2);
            painter.setColor(0xffff00);
            GraphicsUtil.drawAlignedString(painter, items[i], x + (width / 2), y + i * (spacing + height) + height / 2, 3);
            display.drawSprite(painter, 449, x, y + i * (spacing + height), width, height);
        }

    }

    /**
     * Draws the label items[0] at one third of the width and the current value at two thirds.
     * Frames 2 and 3 of resource 455 sit one items[2] width to either side of the value. The
     * gradient and the sprite 451 frame are drawn here as well as in paint.
     */
    private void drawConfirm(Painter painter) {
        display.fillGradientRect(painter, 0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight - values[9], 0x5b8bc7, 0x342960, 2);
        int x = GameCanvas.getInstance().screenWidth / 3;
        int y = (GameCanvas.getInstance().screenHeight - values[9]) / 2;
        int x2 = (GameCanvas.getInstance().screenWidth * 2) / 3;
        int y2 = y;
        int iconWidth = GameCanvas.getInstance().getStringWidth(items[2]);
        GameCanvas.getInstance().resetFont(0x1d8);
        int lineHeight = GameCanvas.getInstance().getLineHeight();
        painter.setColor(0xffff00);
        GraphicsUtil.drawAlignedString(painter, items[0], x, y, 17);
        GameCanvas.getInstance().resetFont(0x1d7);
        if (input.hintShown) {
            GraphicsUtil.drawAlignedString(painter, items[1], x2, y2, 17);
        } else {
            GraphicsUtil.drawAlignedString(painter, items[2], x2, y2, 17);
        }
        resources.drawResource(painter, 455, 1, 2, x2 - iconWidth, y2 + lineHeight / 2);
        resources.drawResource(painter, 455, 1, 3, x2 + iconWidth, y2 + lineHeight / 2);
        display.drawSprite(painter, 451, 0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight - values[9]);
    }

    /**
     * Shifts drawing up 5 pixels and restores it at the end, so the two translate calls must stay
     * paired around every path. The method draws the title and the resource 401 frame clipped into
     * a values[3] by values[2] box, then seven label and value rows from playerUnit: labels in
     * font 0x1d8 at one sixth of the width, values in font 0x1d7.
     */
    private void drawStats(Painter painter) {
        painter.translate(0, -5);
        GameCanvas.getInstance().resetFont(0x1d8);
        int lineHeight = GameCanvas.getInstance().getLineHeight();
        int x = GameCanvas.getInstance().screenWidth / 2;
        int y = values[0] / 2;
        int width = values[3];
        int height = values[2];
        int x2 = GameCanvas.getInstance().screenWidth / 2 - width / 2;
        int y2 = 2 * y + lineHeight / 2;
        int statY = 0;
        GameSession.drawOutlinedText(painter, title, x, y, 0xffff00, 0xaa0000, 17);
        painter.setClip(x2, y2, width, height);
        display.fillGradientRect(painter, x2, y2, width, height, 0x4e091c, 0x4e091c, 2);
        resources.drawResource(painter, 401, 0, 0, x2 + width / 2, y2 + height);
        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        display.drawSprite(painter, 450, x2, y2, width, height);
        GameCanvas.getInstance().resetFont(0x1d8);
        int lineHeight2 = GameCanvas.getInstance().getLineHeight();
        // Rows advance by lineHeight2 plus a third of it. A 12-pixel line gives 16-pixel steps.
        int spacing2 = lineHeight2 / 3;
        if (items != null) {
            painter.setColor(0xffff00);
            int labelX = GameCanvas.getInstance().screenWidth / 6;
            statY = y2 + height + lineHeight2 / 2;
            int valueX = GameCanvas.getInstance().screenWidth / 2 + width / 6;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, items[2], labelX, statY, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            // items[16] sits between the two numbers. The HP row uses the same separator, and the
            // time row appends items[13].
            GraphicsUtil.drawAlignedString(painter, new StringBuffer().append(display.saver.playerUnit.getLevelProgress()).append(items[16]).append(Creature.computeNextThreshold(display.saver.playerUnit.getExperience())).toString(), valueX, statY, 20);
            statY += spacing2 + lineHeight2;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, items[7], labelX, statY, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append("").append(display.saver.playerUnit.getHp()).append(items[16]).append(display.saver.playerUnit.getBaseHp()).toString(), valueX, statY, 20);
            statY += spacing2 + lineHeight2;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, items[4], labelX, statY, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append("").append(display.saver.playerUnit.getBaseBonus()).toString(), valueX, statY, 20);
            statY += spacing2 + lineHeight2;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, items[3], labelX, statY, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append("").append(display.saver.playerUnit.getAttack()).toString(), valueX, statY, 20);
            statY += spacing2 + lineHeight2;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, items[6], labelX, statY, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append("").append(display.saver.playerUnit.getBaseExperience()).toString(), valueX, statY, 20);
            statY += spacing2 + lineHeight2;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, items[5], labelX, statY, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append("").append(display.saver.playerUnit.getFifthBaseValue()).toString(), valueX, statY, 20);
            statY += spacing2 + lineHeight2;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, items[1], labelX, statY, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append(display.saver.playerUnit.getTime()).append(items[13]).toString(), valueX, statY, 20);
        }
        painter.translate(0, 5);
    }

    /**
     * Shows the entry selected by cursor: its name, frame cursor of sprite 402 in a clipped box
     * with frames 0 and 1 of resource 455 one box width to either side, and label and value rows
     * from FrameTable. The rows use details[0] and details[3 + cursor] as labels.
     */
    private void drawUpgrade(Painter painter) {
        GameCanvas.getInstance().resetFont(0x1d8);
        int lineHeight = GameCanvas.getInstance().getLineHeight();
        int textOffset = lineHeight / 2;
        int x = GameCanvas.getInstance().screenWidth / 2;
        int titleY = values[0] / 2;
        int boxWidth = values[3];
        int boxHeight = values[2];
        int boxX = GameCanvas.getInstance().screenWidth / 2 - boxWidth / 2;
        int boxY = 2 * titleY + lineHeight / 2;
        GameSession.drawOutlinedText(painter, items[cursor], x, titleY, 0xffff00, 0xaa0000, 17);
        painter.setClip(boxX, boxY, boxWidth, boxHeight);
        display.fillGradientRect(painter, boxX, boxY, boxWidth, boxHeight, 0x4e091c, 0x4e091c, 2);
        resources.drawResource(painter, 402, cursor, 0, boxX + boxWidth / 2, boxY + boxHeight / 2);
        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        display.drawSprite(painter, 450, boxX, boxY, boxWidth, boxHeight);
        resources.drawResource(painter, 455, 0, 0, boxX - boxWidth / 2, boxY + boxHeight / 2);
        resources.drawResource(painter, 455, 0, 1, boxX + boxWidth + boxWidth / 2, boxY + boxHeight / 2);
        if (details != null) {
            painter.setColor(0xffff00);
            // currentLevel feeds the current rows directly. Plus one, it feeds the next-level rows
            // that appear below the limit.
            int currentLevel = FrameTable.getState(cursor);
            int labelX = GameCanvas.getInstance().screenWidth / 5;
            int levelTop = boxY + boxHeight + lineHeight / 2;
            int valueX = GameCanvas.getInstance().screenWidth / 2 + boxWidth / 3;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, details[0], labelX, levelTop, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append("").append(currentLevel).toString(), valueX, levelTop, 20);
            int labelTop = levelTop + (textOffset + lineHeight);
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, details[3 + cursor], labelX, labelTop, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append("").append(FrameTable.getOffsetSize(cursor, currentLevel)).toString(), valueX, labelTop, 20);
            int nextTop = labelTop + (textOffset + lineHeight);
            // The requirement and next-level rows show only while the current level is below
            // FrameTable.getFrameCount for this upgrade.
            if (currentLevel < FrameTable.getFrameCount(cursor)) {
                GameCanvas.getInstance().resetFont(0x1d8);
                GraphicsUtil.drawAlignedString(painter, details[11], labelX, nextTop, 20);
                GameCanvas.getInstance().resetFont(0x1d7);
                GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append(FrameTable.getFrameHeightAt(cursor, currentLevel)).append(details[13]).toString(), valueX, nextTop, 20);
                nextTop += textOffset + lineHeight;
                GameCanvas.getInstance().resetFont(0x1d8);
                GraphicsUtil.drawAlignedString(painter, details[0], labelX, nextTop, 20);
                GameCanvas.getInstance().resetFont(0x1d7);
                GraphicsUtil.drawAlignedString(painter, new StringBuffer().append("").append(currentLevel + 1).toString(), valueX, nextTop, 20);
                nextTop += textOffset + lineHeight;
                GameCanvas.getInstance().resetFont(0x1d8);
                GraphicsUtil.drawAlignedString(painter, details[3 + cursor], labelX, nextTop, 20);
                GameCanvas.getInstance().resetFont(0x1d7);
                GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append("").append(FrameTable.getOffsetSize(cursor, currentLevel + 1)).toString(), valueX, nextTop, 20);
            }
        }
    }

    /**
     * The box is wider and taller than in the other screens: the screen width minus values[4], and
     * one and a half times values[2]. For example, values[2] of 80 gives 120.
     */
    private void drawRecord(Painter painter) {
        GameCanvas.getInstance().resetFont(0x1d8);
        int lineHeight = GameCanvas.getInstance().getLineHeight();
        int refY = lineHeight / 2;
        int x = GameCanvas.getInstance().screenWidth / 2;
        int y = values[0] / 2;
        int width = GameCanvas.getInstance().screenWidth - values[4];
        int height = (3 * values[2]) / 2;
        int x2 = GameCanvas.getInstance().screenWidth / 2 - width / 2;
        int y2 = 2 * y + lineHeight / 2;
        painter.setColor(0xff0000);
        // A party index of -1 draws only the items[10] message in font 0x1d7 and skips the box and
        // rows.
        if (cursor == -1) {
            GameCanvas.getInstance().resetFont(0x1d7);
            GameSession.drawOutlinedText(painter, items[10], x, y, 0xffff00, 0xaa0000, 17);
            return;
        }
        GameSession.drawOutlinedText(painter, items[cursor], x, y, 0xffff00, 0xaa0000, 17);
        painter.setClip(x2, y2, width, height);
        display.fillGradientRect(painter, x2, y2, width, height, 0xb8edff, 0x4a599c, 2);
        // The sprite id is offset by the party index, so index 2 draws resource 0x1e1 + 2, frame
        // 4.
        resources.drawResource(painter, 0x1e1 + cursor, 4, 0, x2 + width / 2, y2 + height / 2);
        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        display.drawSprite(painter, 453, x2, y2, width, height);
        if (details != null) {
            painter.setColor(0xffff00);
            x = GameCanvas.getInstance().screenWidth / 5;
            y = y2 + height + lineHeight / 2;
            int valueX = GameCanvas.getInstance().screenWidth * 3 / 5;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, details[8], x, y, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append("").append(display.saver.enemyParty.getHp()).toString(), valueX, y, 20);
            y += refY + lineHeight;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, details[9], x, y, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append("").append(display.saver.enemyParty.getAttack()).toString(), valueX, y, 20);
            y += refY + lineHeight;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, details[10], x, y, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append("").append(display.saver.enemyParty.computeMax()).toString(), valueX, y, 20);
            y += refY + lineHeight;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, details[1], x, y, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append(display.saver.playerUnit.getTime()).append(details[13]).toString(), valueX, y, 20);
        }
    }

    /**
     * Stacks the item name, its resource 457 frame in a clipped box, two stat rows and then the
     * slider panel. The slider's top depends on where the rows end, so its position is set on
     * every frame.
     */
    private void drawBuy(Painter painter) {
        GameCanvas.getInstance().resetFont(0x1d8);
        int lineHeight = GameCanvas.getInstance().getLineHeight();
        int spacing = lineHeight / 3;
        int x = GameCanvas.getInstance().screenWidth / 2;
        int y = values[0] / 2;
        int width = values[3];
        int height = values[2];
        int x2 = GameCanvas.getInstance().screenWidth / 2 - width / 2;
        int y2 = 2 * y + lineHeight / 2;
        int textBottom = 0;
        GameSession.drawOutlinedText(painter, items[cursor], x, y, 0xffff00, 0xaa0000, 17);
        painter.setClip(x2, y2, width, height);
        resources.getResourceValueAt(457, cursor, 0, 2);
        display.fillGradientRect(painter, x2, y2, width, height, 0x4e091c, 0x4e091c, 2);
        resources.drawResource(painter, 457, cursor, 0, x2 + width / 2, y2 + height / 2);
        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        display.drawSprite(painter, 450, x2, y2, width, height);
        if (details != null) {
            painter.setColor(0xffff00);
            int labelX = GameCanvas.getInstance().screenWidth / 5;
            int rowY = y2 + height + lineHeight / 4;
            int valueX = GameCanvas.getInstance().screenWidth / 2 + width / 3;
            int moveLimit = display.saver.playerUnit.getMoveLimit();
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, details[0], labelX, rowY, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append("").append(moveLimit).toString(), valueX, rowY, 20);
            rowY += spacing + lineHeight;
            GameCanvas.getInstance().resetFont(0x1d8);
            GraphicsUtil.drawAlignedString(painter, details[12], labelX, rowY, 20);
            GameCanvas.getInstance().resetFont(0x1d7);
            // The level table is indexed by moveLimit, which drops to moveLimit - 1 when it equals
            // getCount. With 10 entries, a limit of 10 reads entry 9.
            GraphicsUtil.drawAlignedString(painter, (new StringBuffer()).append(display.saver.playerUnit.getMovePpOrDefault(cursor)).append(details[16]).append(LevelTable.getTable().getValue(moveLimit == LevelTable.getTable().getCount() ? moveLimit - 1 : moveLimit)).toString(), valueX, rowY, 20);
            textBottom = rowY + (spacing + lineHeight);
        }
        // When details is null, no rows are drawn, textBottom stays 0 and the slider panel starts
        // spacing pixels from the top.
        int panelTop = textBottom + spacing;
        painter.setClip(panelX, panelTop, panelWidth, panelHeight);
        display.fillGradientRect(painter, panelX, panelTop, panelWidth, panelHeight, 0xd20e0e, 0x560606, 2);
        sliderPanel.setPosition(panelX, panelTop);
        painter.setColor(0xffffff);
        sliderPanel.paint(painter);
        int markerX = GameCanvas.getInstance().screenWidth / 2;
        // The page markers are inset by the value at index 3 of frame 0 of resource 0x1c7. The top
        // marker shows unless the first page is visible, and the bottom one unless the last page
        // is.
        int markerOffset = resources.getResourceValueAt(0x1c7, 1, 0, 3);
        if (!sliderPanel.isFirstPage()) {
            resources.drawResource(painter, 0x1c7, 1, 0, markerX, panelTop + markerOffset);
        }
        if (!sliderPanel.isLastPage()) {
            resources.drawResource(painter, 0x1c7, 1, 1, markerX, (panelTop + panelHeight) - markerOffset);
        }
        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        display.drawSprite(painter, 450, panelX, panelTop, panelWidth, panelHeight);
    }

    /**
     * Draws state 8's list shifted by scrollPosition, skipping images and lines that fall outside
     * the panel. getResourceSize(0x214) must not exceed items.length, because wrappedItems has one
     * row per item.
     */
    private void drawScrollList(Painter painter) {
        GameCanvas.getInstance().resetFont(0x1d8);
        int x = GameCanvas.getInstance().screenWidth / 2;
        int y = values[0] / 2;
        GameSession.drawOutlinedText(painter, title, x, y, 0xffff00, 0xaa0000, 17);
        painter.setClip(panelX, panelY, panelWidth, panelHeight);
        display.fillGradientRect(painter, panelX, panelY, panelWidth, panelHeight, 0xd20e0e, 0x560606, 2);
        painter.setColor(0xffffff);
        int size = resources.getResourceSize(0x214);
        int imgH = resources.getResourceValueAt(0x214, 0, 0, 3);
        int spacing = values[6];
        int offset = 0;
        GameCanvas.getInstance().resetFont(0x1d7);
        int lineHeight = GameCanvas.getInstance().getLineHeight();
        painter.setClip(panelX, panelY + scrollMargin, panelWidth, panelHeight - 2 * scrollMargin);
        // offset tracks each entry's top relative to scrollPosition: the image, one spacing, the
        // wrapped lines one row apart, then one more line height before the next entry. This is
        // the same total enterState uses for blockHeight.
        for (int i = 0; i < size; i++) {
            // Images are drawn while their top lies within half an image height of the panel, and
            // text lines only while their top is strictly inside it. The clip set above hides
            // anything that overhangs into the margins.
            if (scrollPosition + offset > panelY - imgH / 2 && scrollPosition + offset < panelY + panelHeight + imgH / 2) {
                resources.drawResource(painter, 0x214, i, 0, panelX + panelWidth / 2, scrollPosition + offset + imgH / 2);
            }
            int rowY = offset + (imgH + spacing);
            for (int j = 0; j < wrappedItems[i].length; j++) {
                if (scrollPosition + rowY > panelY && scrollPosition + rowY < panelY + panelHeight) {
                    GraphicsUtil.drawAlignedString(painter, wrappedItems[i][j], panelX + indentX, scrollPosition + rowY, 20);
                }
                rowY += lineHeight + spacing;
            }

            offset = rowY + lineHeight;
        }

        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        x = GameCanvas.getInstance().screenWidth / 2;
        y = resources.getResourceValueAt(0x1c7, 1, 0, 3);
        y += 2;
        // The top marker shows while scrollPosition is below its starting value, so content is
        // hidden above. The bottom marker shows while scrollPosition is above the limit in cursor,
        // so content is hidden below. Both are inset 2 pixels more than in drawPanel.
        if (scrollPosition < panelY + values[19]) {
            resources.drawResource(painter, 0x1c7, 1, 0, x, panelY + y);
        }
        if (scrollPosition > cursor) {
            resources.drawResource(painter, 0x1c7, 1, 1, x, (panelY + panelHeight) - y);
        }
        display.drawSprite(painter, 450, panelX, panelY, panelWidth, panelHeight);
    }

    /**
     * Draws the state 15 title, then a values[12] by values[13] box centered above values[9],
     * clipped while the scroller draws its current page. The scroller's own position is not set
     * here.
     */
    private void drawCredits(Painter painter) {
        GameCanvas.getInstance().resetFont(0x1d8);
        int x = GameCanvas.getInstance().screenWidth / 2;
        int y = values[0] / 2;
        GameSession.drawOutlinedText(painter, title, x, y, 0xffff00, 0xaa0000, 17);
        int boxWidth = values[12];
        int boxHeight = values[13];
        int boxX = GameCanvas.getInstance().screenWidth / 2 - boxWidth / 2;
        int boxY = ((GameCanvas.getInstance().screenHeight - values[9]) - values[13]) / 2;
        painter.setClip(boxX, boxY, boxWidth, boxHeight);
        display.fillGradientRect(painter, boxX, boxY, boxWidth, boxHeight, 0x241811, 0x4e091c, 2);
        scroller.draw(painter);

        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        display.drawSprite(painter, 450, boxX, boxY, boxWidth, boxHeight);
    }

    /**
     * Used by states 3, 4 and 5, whose entry already set the panel rectangle and the slider
     * position. That is why this helper, unlike drawBuy, does not reposition the slider.
     */
    private void drawPanel(Painter painter) {
        GameCanvas.getInstance().resetFont(0x1d8);
        int x = GameCanvas.getInstance().screenWidth / 2;
        int y = values[0] / 2;
        GameSession.drawOutlinedText(painter, title, x, y, 0xffff00, 0xaa0000, 17);
        painter.setClip(panelX, panelY, panelWidth, panelHeight);
        display.fillGradientRect(painter, panelX, panelY, panelWidth, panelHeight, 0xd20e0e, 0x560606, 2);
        painter.setColor(0xffffff);
        sliderPanel.paint(painter);
        x = GameCanvas.getInstance().screenWidth / 2;
        y = resources.getResourceValueAt(0x1c7, 1, 0, 3);
        if (!sliderPanel.isFirstPage()) {
            resources.drawResource(painter, 0x1c7, 1, 0, x, panelY + y);
        }
        if (!sliderPanel.isLastPage()) {
            resources.drawResource(painter, 0x1c7, 1, 1, x, (panelY + panelHeight) - y);
        }
        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        display.drawSprite(painter, 450, panelX, panelY, panelWidth, panelHeight);
    }

    /**
     * Draws the title values[9] pixels above the screen's vertical center, and nothing when no
     * title is set.
     */
    private void drawMessage(Painter painter) {
        if (title == null) {
            return;
        } else {
            GameCanvas.getInstance().resetFont(0x1d7);
            painter.setColor(0xffff00);
            GraphicsUtil.drawAlignedString(painter, title, GameCanvas.getInstance().screenWidth / 2, GameCanvas.getInstance().screenHeight / 2 - values[9], 17);
            return;
        }
    }

    /**
     * Draws each line of items centered, starting a full block height above the middle of the area
     * over values[9]. Example: area 280, 3 lines and a 16-pixel line with 4-pixel spacing give
     * startY 140 - 60 = 80, so the lines sit at 80, 100 and 120.
     */
    private void drawMenuItems(Painter painter) {
        GameCanvas.getInstance().resetFont(0x1d7);
        int lineHeight = GameCanvas.getInstance().getLineHeight();
        int spacing = lineHeight / 4;
        int x = GameCanvas.getInstance().screenWidth / 2;
        int startY = (GameCanvas.getInstance().screenHeight - values[9]) / 2 - items.length * (lineHeight + spacing);
        painter.setColor(0xffff00);
        for (int i = 0; i < items.length; i++) {
            GraphicsUtil.drawAlignedString(painter, items[i], x, startY + i * (lineHeight + spacing), 17);
        }

    }

    /**
     * Draws state 20: the prompt title in font 0x1d5, then the option list inside the clipped
     * panel that enterState(20) centered, then the sprite 450 frame around it.
     */
    private void drawInfo(Painter painter) {
        GameCanvas.getInstance().resetFont(0x1d5);
        int x = GameCanvas.getInstance().screenWidth / 2;
        int y = values[0] / 2;
        GameSession.drawOutlinedText(painter, title, x, y, 0xffff00, 0xaa0000, 17);
        painter.setClip(panelX, panelY, panelWidth, panelHeight);
        display.fillGradientRect(painter, panelX, panelY, panelWidth, panelHeight, 0xd20e0e, 0x560606, 2);
        painter.setColor(0xffff00);
        optionList.draw(painter);
        painter.setClip(0, 0, GameCanvas.getInstance().screenWidth, GameCanvas.getInstance().screenHeight);
        display.drawSprite(painter, 450, panelX, panelY, panelWidth, panelHeight);
    }
}
