import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Stand-in for the outside online service: the vendor's "more games" portal and download link (main
// menu entries 3 and 4, state 9) and its answers about the platform. The real service cannot be had
// here. This plain stand-in offers the online entries; open() and launch() show its own page, a panel
// that says the service is a stand-in, and nothing is ever downloaded or bought. TouchPanel hands it
// the pointer events of that page. The page's screen (size, Display) comes from Viewport.init.
final class Connection {
    // actions GameScreen.updateOnlinePage passes to purchase(), one per frame of state 9
    static final int ACTION_SELECT = 25;
    static final int ACTION_BACK = 26;

    static boolean pageOpen;     // the page is shown
    static boolean pageClosed;   // closed since the last purchase() call
    static boolean downloadPage; // opened by launch() (the download link) rather than open()
    static boolean backPressed;  // the pointer is down on the page's Back button

    private static final String TITLE = "Online service";
    private static final String PORTAL_TEXT = "This is a stand-in for the online service (more games and offers). "
            + "The service cannot be reached from this build: nothing is shown, downloaded or bought here.";
    private static final String DOWNLOAD_TEXT = "This is a stand-in for the online download link. "
            + "The service cannot be reached from this build: nothing is downloaded or bought here.";
    private static final String BACK = "Back";

    // Main menu entry 3 (and the credits' link to state 9).
    static boolean isOnline() {
        return true;
    }

    // Main menu entry 4.
    static boolean isDownloadEnabled() {
        return true;
    }

    // The main menu's cursor stops at entry 3.
    static boolean isAvailable() {
        return true;
    }

    // The main menu's cursor stops at entry 4.
    static boolean isReady() {
        return true;
    }

    // The game plays its sound through MMAPI (javax.microedition.media); MicroEmulator has it.
    static boolean isSoundEnabled() {
        try {
            Class.forName("javax.microedition.media.Manager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Display.vibrate(0) answers whether the device has a vibrator the MIDlet may use (MicroEmulator: no).
    static boolean isVibrationEnabled() {
        return Viewport.display != null && Viewport.display.vibrate(0);
    }

    // Entry 3: the portal. text is the message the real service shows while it loads, language its
    // language; the stand-in loads nothing and has one English page.
    static void open(String text, int language) {
        showPage(false);
    }

    // Entry 4: the download link.
    static void launch() {
        showPage(true);
    }

    // Called every frame of state 9 with that frame's action (0 none, 21 up, 32 down, 23 left,
    // 24 right, 25 select, 26 back). It answers true once the page has been closed, and the game goes
    // back to its main menu. Nothing is sold: no answer of it buys or unlocks anything.
    static boolean purchase(int action) {
        if (pageOpen && (action == ACTION_SELECT || action == ACTION_BACK)) {
            closePage();
        }
        if (pageClosed) {
            pageClosed = false;
            return true;
        }
        return false;
    }

    // Paints the page over the whole screen.
    static void draw(Graphics g) {
        int w = Viewport.width;
        int h = Viewport.height;
        g.setClip(0, 0, w, h);
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        int x = 8;
        int y = 40;
        int pw = w - 16;
        int ph = h - 96;
        g.setColor(0x1E2A44);
        g.fillRect(x, y, pw, ph);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, pw - 1, ph - 1);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.drawString(TITLE, w / 2, y + 10, Graphics.TOP | Graphics.HCENTER);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        String text = downloadPage ? DOWNLOAD_TEXT : PORTAL_TEXT;
        int ty = y + 20 + 2 * font.getHeight();
        int start = 0;
        // word-wrap the text into the panel
        while (start < text.length()) {
            int end = start;
            int next = start;
            while (next < text.length()) {
                int space = text.indexOf(' ', next);
                if (space < 0) {
                    space = text.length();
                }
                if (end > start && font.substringWidth(text, start, space - start) > pw - 20) {
                    break;
                }
                end = space;
                next = space + 1;
            }
            g.drawSubstring(text, start, end - start, x + 10, ty, Graphics.TOP | Graphics.LEFT);
            ty += font.getHeight() + 2;
            start = next;
        }
        int bx = backX();
        int by = backY();
        g.setColor(backPressed ? 0xFFFFFF : 0x1E2A44);
        g.fillRect(bx, by, 64, 24);
        g.setColor(0xFFFFFF);
        g.drawRect(bx, by, 63, 23);
        g.setColor(backPressed ? 0x000000 : 0xFFFFFF);
        g.drawString(BACK, bx + 32, by + 12 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    // True if (px, py) is on the Back button (bottom right, over the right soft key).
    static boolean isOnBack(int px, int py) {
        return px >= backX() && px < backX() + 64 && py >= backY() && py < backY() + 24;
    }

    static void closePage() {
        pageOpen = false;
        pageClosed = true;
        backPressed = false;
    }

    private static void showPage(boolean download) {
        downloadPage = download;
        pageOpen = true;
        pageClosed = false;
        backPressed = false;
    }

    private static int backX() {
        return Viewport.width - 72;
    }

    private static int backY() {
        return Viewport.height - 32;
    }
}
