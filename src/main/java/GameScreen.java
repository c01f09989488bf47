/*
 * Runs a side-scrolling shooter on one full-screen canvas: a background thread repaints about
 * every 80 ms, and paint dispatches on screenState to a draw method that both renders and advances
 * that screen's logic for the frame. keyPressed latches codes into pendingKey and lastKey, and the
 * draw methods consume them, writing 8888 back for no key. Play keeps bullets, enemies, effects
 * and pickups in fixed short arrays whose column 0 marks a live slot, and scrollWorld shifts them
 * as the camera advances. Record stores keep unlock progress and high scores, and stage select
 * opens only once roleLevel reaches phaseCount.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends Canvas implements Runnable {


    /**
     * Opened with platformRequest by the last main-menu item, after which the run loop is stopped.
     */
    public String siteUrl = "http://wap.portal.example";

    /**
     * Destination passed as the first argument of every PaymentClient.send call in startPayment.
     */
    public String payCode = "SERVICE_NUMBER";
    /**
     * One content code per unlock phase, indexed by the startPayment loop counter, so it needs at
     * least phaseCount entries.
     */
    public String[] payCodes = {"FEE_CODE", "FEE_CODE"};
    /**
     * Number of successful sends that unlocks play; drawMenu and drawAdScreen compare roleLevel
     * with it to decide whether the fee screen is skipped.
     */
    public final int phaseCount = 2;
    /**
     * Completed payment phases, from 0 up to phaseCount; loadProgress reads it at construction and
     * saveProgress writes it after each successful send.
     */
    public int roleLevel;
    public PaymentClient payClient;
    /**
     * Result of the last send; while it is true, a thread started by startPayment does nothing.
     */
    public boolean payDone;
    /**
     * Picture at the top of the fee screen, swapped once per second between two resources and
     * dropped when the fee screen is skipped.
     */
    public Image adImage;
    /**
     * Time of the last picture swap; starting at 0 makes the first fee-screen frame load a picture
     * before drawImage needs one.
     */
    private long lastAdTime = 0;
    private long nowTime = 0;
    /**
     * Swap counter whose parity picks the picture; it returns to 0 after reaching 10, and since 10
     * is even the alternation carries on unbroken.
     */
    private int adFrame = 0;
    /**
     * Pixels subtracted from every fee-text line's y; up and down move it by one font height with
     * no bound, and the clip hides what scrolls out of the band.
     */
    private int scrollOffset;
    public final int tileCountX = 120;
    public final int tileCountY = 60;
    /**
     * Fee text as wrapped by wrapText, rebuilt on each fee-screen frame.
     */
    public String[] textLines;
    /**
     * Index of the line ended by the last newline wrapText met; drawAdScreen switches to red at
     * this line unless it is 0, and red stays set for the lines after it.
     */
    private int highlightLine;
    /**
     * Shown on the fee screen, wrapped each frame to screenWidth - 50 = 78 pixels.
     */
    public String feeNotice = "本号终身永久享受游戏乐趣需开启本游戏正版,只需发送互动地带游戏资讯2条（每条1元，不含通信费）。此次收取成功，下次再体验时，不重复收取，是否发送？";

    /**
     * wrapText measures with this font and drawAdScreen draws with it, so the measured breaks
     * match what is drawn.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public Random random = new Random();

    /**
     * Fee-screen size; the other screens use canvasWidth and canvasHeight, which the constructor
     * also sets to 128.
     */
    public int screenWidth = 128;
    public int screenHeight = 128;


    public int score = 0;
    /**
     * Glyph strips read by drawBitmapText: mode 0 uses charImage and mode 1 uses numImage, which
     * the logo sequence loads before the menu opens.
     */
    public static Image charImage, numImage;
    public Font myFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Static so the fee screen reads the last raw code; drawAdScreen overwrites it with 9999 at
     * the end of each frame, so one press acts only once.
     */
    public static int lastKey = 0;
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Grid size in 16-pixel tiles, both 8 on the 128-pixel canvas.
     */
    public static int colCount;
    public static int rowCount;
    public static int difficulty = 7;
    /**
     * Loop flag of run; setting it false ends the loop, which then calls destroyApp on the MIDlet.
     */
    public static boolean running = false;
    /**
     * Scratch indices: insertScore uses both, and drawConfirm reuses cursor as its loop counter.
     */
    public int cursor = 0;
    public int insertPos = 0;
    /**
     * Ids of every "maxScore" record in enumeration order; saveTopScore with an index of 0 or more
     * resolves the id here, and adding a record appends its id.
     */
    private Vector recordIds = new Vector();
    /**
     * Five best scores, highest first; topScores[0] also gates the stage-select cursor and picks
     * the rank title shown there.
     */
    public int[] topScores = new int[5];
    /**
     * Codes compared by drawAdScreen and hero state 7; the other handlers test the same values as
     * literals (-6, -7, -1, -2).
     */
    public int keySoftLeft = -6;
    public int keySoftRight = -7;
    public int keyUp = -1;
    public int keyDown = -2;

    public short stage = 0; // 关卡
    public short cameraX = 0; // 摄影机位置
    public short cameraY = 0;

    /**
     * Map size in tiles, read from the first two bytes of a map file as unsigned values 0 to 255.
     */
    public short mapWidth = 0;
    public short mapHeight = 0;
    /**
     * Three layers indexed [column][row]: tile image number, collision where 0 means open, and a
     * spawn event that drawMapTiles sets to -1 once used.
     */
    public byte[][] mapTiles = null;
    public byte[][] mapCollision = null;
    public byte[][] mapEvents = null;


    /**
     * Column 1 is 0 for hero shots and 1 for enemy shots; column 2 is the weaponTable row, which
     * sets speed, damage and the picture drawn.
     */
    public short[][] bullets = new short[100][8]; // 子弹队列 001:存活,002:子弹种类,003:子弹级别,004:屏幕坐标x,005:屏幕坐标y,006:移动方向x,007:移动方向y,008:动画帧
    /**
     * Rows 0 to 2 are the hero's single-shot weapon levels, rows 3 to 7 the five pellets of level
     * 3 and row 9 the grenade; enemies fire rows 0 to 3 and 8. Row 0 reads speed 7, auto-fire
     * interval 6 and damage 5.
     */
    public static final byte[][] weaponTable = {{0, 7, 6, 5, 0}, {0, 7, 3, 5, 10}, {0, 20, 10, 20, 2}, {0, 5, 10, 5, 5},
            {0, 6, 10, 5, 5}, {0, 7, 10, 5, 5}, {0, 6, 10, 5, 5}, {0, 5, 10, 5, 5},
            {0, 7, 10, 10, 10}, {0, 5, 0, 20, 10}, {0, 7, 10, 20, 10}
    };
    // 子弹种类表 002:速度,003:发射时间间隔,004:威力
    public short[][] enemies = new short[10][10]; // 敌机队列 001:存活,002:敌机种类,003:屏幕坐标x,004:屏幕坐标y,005:生命值,006:死亡倒计时,007:动画帧,008:朝向,009:移动方向,010:发射计时
    /**
     * Column 5 is the frame counter: types 1 to 3 count up from 0 to 2, types 4 and above count
     * down from 6; column 4 indexes explodeImages.
     */
    public short[][] effects = new short[50][6]; // 特效队列 001:存活,002:特效类型,003:屏幕坐标x,004:屏幕坐标y,005:图片编号,006:动画帧
    /**
     * Kinds handled by the code: 9 is a barrier with durability 40, 10 a solid block, 11 to 15 are
     * taken on touch, 18 advances the stage and 19 reloads it.
     */
    public short[][] pickups = new short[10][5]; // 道具队列 001:存活,002:道具种类,003:屏幕坐标x,004:屏幕坐标y,005:耐久
    public int heroPose = 0; // 主角动作编号
    public int heroX = 20; // 主角坐标x
    public int heroY = 20; // 主角坐标y
    public short moveTicks = 0;
    public short fireTicks = 0;
    public short comboCount = 0;
    public short shieldTicks = 0;
    public short lives = 2; // 剩余生命
    public short health = 100; // 血量
    public short bombs = 10; // 手雷数
    public byte fireMode = 0;
    /**
     * Values handled in updateHero: 0 idle, 1 walking, 2 jumping up, 3 aiming up, 4 crouching, 5
     * falling, 6 a timed hold, 7 vertical movement, 8 and 9 jumps to the left and to the right.
     */
    public byte heroState = 5; // 主角行为编号
    public byte weaponLevel = 0; // 弹药等级
    /**
     * 0 right, 1 left, 3 up while facing right, 2 up while facing left, 4 during jumps; auto-fire
     * spawns shots only for 0 to 3.
     */
    public byte facing = 0; // 射击面向
    /**
     * 0 right, 1 left; picks heroSheet or heroLeftSheet and the way walking and scrolling go.
     */
    public byte direction = 0; // 移动方向
    /**
     * Frames loaded into actionTicks by a jump. With 8, an upward jump rises 8 pixels on each of 7
     * frames, 56 pixels in all, before the fall starts.
     */
    public int stateDuration = 8; // 持续状态时间 

    public Image logoImage;            //Logo图片
    public Image titleImage;           //游戏标题画面图片
    public Image backgroundImage;      //背景图片                                              
    public Image mapImage;             //地图小图片 
    public Image heroSheet; //主角图像
    public Image heroLeftSheet; //主角图像(另一朝向)
    /**
     * [0] holds the sheet for enemy types 3, 4 and 6, [1] and [2] the two parts drawn for types 7,
     * 8 and 20; [1] and [2] are reloaded at stages 8 and 16 and [0] to [2] are emptied for stage
     * 23.
     */
    public Image[] partImages = new Image[4];            //敌人图像
    public Image[] bossImages = new Image[3]; //BOSS图片
    public Image[] bulletImages = new Image[5];           //子弹表
    public Image[] explodeImages = new Image[5];           //爆炸特效
    public Image propertyImage; //道具图标

    /**
     * The first logo shows until this time and the second for 3000 ms after it.
     */
    public long splashUntil; //Logo显示截止时间

    public int screenState; //画面状态
    public int subState; //画面程序状态
    /**
     * Holds the pressed code until keyReleased or a handler writes 8888, so a held key acts on
     * every frame.
     */
    public int pendingKey; //键盘按键值                     
    /**
     * Set by the diagonal jumps and read while falling to keep a 2-pixel sideways drift; both
     * flags are cleared on landing.
     */
    public boolean movingLeft = false; //左移标
    public boolean movingRight = false; //右移标

    public String headerText = "\n                排行榜"; //排行榜标题
    public String helpBody = " [操作说明]\n上　　　跳/\n下　　　趴\n左　　　左移\n右　　　右移\n" +
            "5　　　跳跃\n0　　　投掷手雷\n1          左跳\n2            右跳 "; //操作说明
    public String aboutBody = " "; //关于游戏
    /**
     * drawMenu runs item i by setting subState to i + 1.
     */
    public String[] mainMenuItems = new String[]{"开始游戏", " 排行榜", "游戏帮助", "关于游戏", "退出游戏", "更多精彩"}; //主菜单项
    public long frameStart; //帧开始时间
    public long frameDelay; //帧延迟
    /**
     * Counts pages of seven lines in drawHelpScreen, not single lines.
     */
    public int textScroll = 0; //说明文章滚动行数

    /**
     * Width of one glyph cell in the bitmap strips.
     */
    public int charWidth = 8; //字符宽
    public int charSpacing = 0; //字符间隔
    public byte menuCursor = 0; //菜单选中
    /**
     * 0 or 1; up and down both toggle it because the dialog has just two entries.
     */
    public byte confirmCursor = 0; //确认选中
    public String[] confirmItems = new String[]{
            "返回游戏", "回主菜单"}; //确认项

    /**
     * Campaign cursor, 0 to 2; campaigns 1 and 2 start at stages 8 and 16.
     */
    public byte startLevel = 0; //战役选中

    /**
     * Three copies of backgroundImage start at 0, 63 and 126 and wrap in scrollWorld.
     */
    public int bgX1; //第一层背景坐标
    public int bgX2; //第二层背景坐标
    public int bgX3; //第三层背景坐标

    /**
     * Tile-sheet cell of the tile being drawn: value v sits at row v / 6 and column v % 6 of a
     * sheet six tiles wide.
     */
    public int tileCol;       //图块列编号
    public int tileRow;       //图块行编号    
    public int tileStartX;    //绘图起始列
    public int tileStartY;    //绘图起始行      
    /**
     * Copied into direction by hero state 7 when up or down is held.
     */
    public byte nextDirection;
    /**
     * In jump states 2, 8 and 9 it counts the frames left; in states 0, 1 and 3 it toggles between
     * 0 and 1 so poses change every second frame.
     */
    public int actionTicks = 0; //动作逻辑                     

    public short shotCooldown = 0; //射击冷却计数
    public short hurtTicks = 0; //受伤逻辑
    /**
     * Shared by every pickup: it advances once per live pickup each frame, so with more pickups on
     * screen the shared phase flips sooner.
     */
    public short animTick = 0; //动画间距逻辑
    public short animPhase = 0; //动画逻辑

    /**
     * Writes roleLevel as a 4-byte int into record 1 of "dycxj", replacing that record when the
     * store already has one and adding it otherwise; any exception is printed and ignored.
     */
    public void saveProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("dycxj", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeInt(this.roleLevel);
            byte[] bytes = stream.toByteArray();
            // A new MIDP record store gives its first added record id 1, so setRecord(1) targets
            // the record that the first addRecord created.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("Can't save Role RMS");
        }
    }

    /**
     * Reads the int back from record 1; with no record or on any exception roleLevel keeps its
     * current value, 0 at construction.
     */
    public void loadProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("dycxj", true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataStream = new DataInputStream(stream);
                roleLevel = dataStream.readInt();
                dataStream.close();
                stream.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("Can't load Role RMS");
        }
    }

    /**
     * Splits text into lines whose smallFont width stays below maxWidth, also breaking at each
     * newline, which goes into neither line. Example with 12-pixel characters and maxWidth 78: the
     * width is 72 after six characters, the seventh gives 84, which is at least 78, so the first
     * line is those six and the seventh begins the next.
     */
    public String[] wrapText(String text, int maxWidth) {
        int i = 0;
        int lineWidth = 0;
        int lineIndex = 0;
        Vector lines = new Vector();
        for (int j = 0; j < text.length(); j++) {
            lineWidth += smallFont.charWidth(text.charAt(j));
            if (lineWidth >= maxWidth || text.charAt(j) == '\n') {
                lines.addElement(text.substring(i, j));
                i = j;
                if (text.charAt(j) == '\n') {
                    i++;
                    highlightLine = lineIndex;
                }
                lineIndex++;
                lineWidth = 0;
            }
        }
        // Adds whatever follows the last break; empty text yields an empty array.
        if (i < text.length()) {
            lines.addElement(text.substring(i));
        }
        String[] result = new String[lines.size()];
        for (i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Fee screen: leaves for stage select once play is unlocked, otherwise draws the picture, the
     * wrapped notice, soft-key labels and scroll arrows, then acts on the last key.
     */
    public void drawAdScreen(Graphics g) {
        // Checked every frame, so the frame after the payment thread raises roleLevel to
        // phaseCount moves on to stage select.
        if (roleLevel == phaseCount) {
            titleImage = null;
            System.gc();
            screenState = 5;
            subState = 0;
            pendingKey = 8888;
            adImage = null;
            return;
        }
        g.setFont(smallFont);
        g.setColor(0x000000);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        nowTime = System.currentTimeMillis();
        // Example: after a swap at 1000 ms, with frames every 80 ms, the next swap happens on the
        // first frame at or after 2000 ms.
        if (nowTime - lastAdTime >= 1000) {
            lastAdTime = System.currentTimeMillis();
            adFrame++;
            if (adFrame % 2 == 0) {
                adImage = loadImage("/ad0.png");
            }
            if (adFrame % 2 == 1) {
                adImage = loadImage("/ad1.png");
            }
            if (adFrame == 10) {
                adFrame = 0;
            }
        }
        g.drawImage(adImage, screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x00FF00);
        g.drawLine(0, 70, screenWidth, 70);
        // 78 pixels wide on the 128-pixel screen.
        textLines = wrapText(feeNotice, screenWidth - 50);
        // Clips from y 72 to just above the soft-key labels, 128 - h - 5 - 70 + 2 = 55 - h pixels
        // tall for font height h, so text scrolled out of the band is hidden.
        g.setClip(0, 72, screenWidth, screenHeight - smallFont.getHeight() - 5 - 70 + 2);
        for (int i = 0; i < textLines.length; i++) {
            // Lines before highlightLine keep the green of the separator; from it onwards the red
            // stays set.
            if (i == highlightLine && i != 0) {
                g.setColor(0xFF0000);
            }
            g.drawString(textLines[i], screenWidth >> 1, 73 + i * smallFont.getHeight() - scrollOffset,
                    Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(0, screenHeight - smallFont.getHeight() - 6, screenWidth, screenHeight);
        g.setColor(0xFF0000);
        g.drawString("确定", 2, screenHeight - smallFont.getHeight() - 5, 0);
        g.drawString("退出", screenWidth - smallFont.stringWidth("退出"), screenHeight - smallFont.getHeight() - 5,
                0);
        g.setColor(0xFFFF00);
        // Two 5-row yellow triangles spanning x 56 to 64: one narrowing downward at the bottom
        // edge and one narrowing upward just above it.
        for (int i = 0; i < 5; i++) {
            g.drawLine(((screenWidth - 16) / 2) + i, screenHeight - 5 + i, ((screenWidth - 16) / 2) + 8 - i,
                    screenHeight - 5 + i);
            g.drawLine(((screenWidth - 16) / 2) + i, screenHeight - 10 - i, ((screenWidth - 16) / 2) + 8 - i,
                    screenHeight - 10 - i);
        }
        // Left soft key starts the payment thread, right soft key ends the run loop and so the
        // app, up and down scroll the notice.
        if (lastKey == keySoftLeft) {
            startPayment();
        } else if (lastKey == keySoftRight) {
            running = false;
        } else if (lastKey == keyUp) {
            scrollOffset -= smallFont.getHeight();
        } else if (lastKey == keyDown) {
            scrollOffset += smallFont.getHeight();
        }
        // 9999 matches no handled code, so each press acts on one frame only, even while the key
        // is held.
        lastKey = 9999;
    }

    /**
     * Returns null when the resource cannot be read, after printing a message.
     */
    public Image loadImage(String path) {
        Image i = null;
        try {
            i = Image.createImage(path);
        } catch (Exception e) {
            System.out.println("加图片出错！");
        }
        return i;
    }

    /**
     * Sends run on a new thread so a blocking send does not stall the render loop. Example from
     * roleLevel 0 with phaseCount 2: send payCodes[0], success raises roleLevel to 1 and saves it,
     * send payCodes[1], success raises it to 2 and saves; the first failure ends the thread with
     * roleLevel left where it stood.
     */
    public void startPayment() {
        new Thread(() -> {
            if (!payDone) {
                payClient = PaymentClient.getInstance();
                // The loop test is on roleLevel, not on i; each success both increments roleLevel
                // and persists it, so progress made survives a later failure.
                for (int i = 0; roleLevel < phaseCount; i++) {
                    payClient.send(payCode, payCodes[i]);
                    payDone = payClient.isSent();
                    if (!payDone) {
                        return;
                    }
                    roleLevel++;
                    saveProgress();
                }
            }
        }).start();
    }

    /**
     * Loads unlock progress before the render thread starts so the menu sees the stored roleLevel,
     * fixes the play area at 128 by 128, and sets the 3000 ms deadline of the first logo.
     */
    public GameScreen() {
        loadProgress();
        running = true;
        setFullScreenMode(true);

        mapTiles = null;
        mapCollision = null;
        mapEvents = null;

        //初始化画面尺寸
        canvasWidth = 128;
        canvasHeight = 128;
        // Both come to 128 / 16 = 8.
        rowCount = canvasHeight / 16; //行数
        colCount = canvasWidth / 16; //列数   

        pendingKey = 8888;
        // drawLogo shows the first logo until this time and the second for the next 3000 ms.
        splashUntil = System.currentTimeMillis() + 3000L;

        //启动循环线程,使Canvas动起来
        new Thread(this).start();
        loadTopScores();
    }

    public void paint(Graphics g) {
        drawState(g);
    }

    /**
     * Each pass renders one frame and sleeps so that a pass takes about 80 ms; exceptions are
     * printed and the loop continues.
     */
    public void run() {
        screenState = 0;//0: Logo画面,1: 主选单,2: 游戏画面
        subState = 0; //子画面
        while (running) {
            try {
                refreshScreen();
                // frameStart is taken right after the sleep, so this measures the repaint only.
                // Example: a 30 ms frame sleeps 50 ms, and a frame of 80 ms or more sleeps 15 ms.
                // On the first pass frameStart is 0, so the result is negative and 15 is used.
                frameDelay = 80 - (System.currentTimeMillis() - frameStart);
                if (frameDelay <= 0) {
                    frameDelay = 15;
                }
                Thread.sleep(frameDelay);
                frameStart = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached once running turns false, from the fee screen, the exit item or the last menu
        // item.
        if (MetalPanic.instance != null) {
            MetalPanic.instance.destroyApp(true);
        }
    }

    /**
     * serviceRepaints waits until paint has finished, so the game logic inside paint runs exactly
     * once per loop pass at this pacing.
     */
    private void refreshScreen() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * screenState 3 and any other unlisted value draw nothing.
     */
    private void drawState(Graphics g) {
        switch (screenState) {
            case 0:
                drawLogo(g);
                break;
            case 1:
                drawMenu(g);
                break;
            case 2:
                drawGame(g);
                break;
            case 4:
                drawDeathNotice(g);
                break;
            case 5:
                drawStageSelect(g);
                break;
            case 6:
                drawWinScreen(g);
                break;
            case 100:
                drawAdScreen(g);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the pause dialog when play is interrupted; drawGame then draws only the dialog, so
     * play stays frozen until a choice is made.
     */
    public void hideNotify() {
        if (screenState == 2) {
            subState = 1;
        }
    }

    /**
     * pendingKey drives most screens and lastKey the fee screen; both receive the raw code.
     */
    public void keyPressed(int keyCode) {
        lastKey = keyCode;
        pendingKey = keyCode;
    }

    public void keyReleased(int keyCode) {
        // 8888 is the "no key" value every handler tests against. lastKey is kept, so the fee
        // screen takes a press even when it is released before the next frame.
        pendingKey = 8888;
    }

    /**
     * Pages text in blocks of seven newline-separated lines, moves between pages on keys, and
     * returns 1 when the right soft key (-7) asks to go back, 0 otherwise.
     */
    private byte drawHelpScreen(Graphics g, String text) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(240, 229, 209);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0, 0, 0);
        int pageLines = 7;
        int startY = 2;
        int startX = 4;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        setGameFont(g);
        int lineNo = 0;
        int charIndex;
        for (charIndex = 0; charIndex < text.length() && lineNo / pageLines < textScroll; charIndex++) {
            if (text.charAt(charIndex) == '\n') {
                lineNo++;
            }
        }
        // If the skip ran off the end the page would be empty, so textScroll goes back one and the
        // next frame shows the last page.
        if (charIndex < text.length()) {
            drawWrappedText(g, text, startX, startY, charIndex, pageLines, 1000);
        } else {
            textScroll--;
        }
        // -6, -2 and 5 page forward only while text remains; -1 pages back, stopping at 0.
        switch (pendingKey) {
            case -7:
                pendingKey = 8888;
                return 1;
            case -6:
            case -2:
            case KEY_NUM5:
                if (charIndex < text.length()) {
                    textScroll++;
                }
                break;
            case -1:
                if (textScroll > 0) {
                    textScroll--;
                }
                break;
        }
        // Any other key is consumed here too, so each press pages at most once.
        pendingKey = 8888;
        g.setColor(117, 58, 0);
        g.drawRect(137, 185, 25, 14);
        g.setColor(240, 229, 209);
        g.fillRect(138, 186, 24, 13);
        g.setColor(0, 0, 0);
        g.drawString("返回", 98, 115,
                Graphics.LEFT | Graphics.TOP);
        return 0;
    }

    private void setGameFont(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    /**
     * Draws text from a glyph strip: each character is clipped to one charWidth cell and the whole
     * strip is drawn shifted so its glyph lands in that cell. The clip in force on entry is
     * restored at the end.
     */
    private void drawBitmapText(Graphics g, int mode, String text, int x, int y) {
        int charCode = 0;
        int charX = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            // A one-character String hashes to its char value, so this is the character code.
            charCode = text.substring(i, i + 1).hashCode();
            charX = i * (charWidth + charSpacing) + x;
            int charY = y;
            // The strip shift is (code - 48) cells: '0' sits at offset 0 and '7' (code 55) shifts
            // the strip 56 pixels left. A space (code 32) shifts it 128 pixels right, clear of its
            // cell, so spaces draw blank.
            int charIndex = charCode - 32;
            if (mode == 0) {
                g.setClip(charX, charY, charWidth, charImage.getHeight());
                g.drawImage(charImage, charX - (charIndex - 16) * charWidth,
                        charY, Graphics.TOP | Graphics.LEFT);
            }
            if (mode == 1) {
                g.setClip(charX, charY, charWidth, numImage.getHeight());
                g.drawImage(numImage, charX - (charIndex - 16) * charWidth,
                        charY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawWrappedText(Graphics g, String text, int x, int y, int start, int maxLines, int maxChars) {
        String line = "";
        int lineCount = 0;
        int charCount = 0;
        for (int i = start; i < text.length() && lineCount < maxLines; i++) {
            if (text.charAt(i) != '\n') {
                line = line + text.charAt(i);
            }
            charCount++;
            if (charCount >= maxChars || text.charAt(i) == '\n' || i >= text.length() - 1) {
                g.drawString(line, x, y + (lineCount << 4) + 2, 0);
                lineCount++;
                charCount = 0;
                line = "";
            }
        }
    }

    /**
     * Draws the width by height region at (srcX, srcY) of img by clipping to where the region
     * should land and drawing the whole image offset by the source position. align is a sum of
     * Graphics anchor constants: 20 is TOP | LEFT, 3 HCENTER | VCENTER, 40 BOTTOM | RIGHT and so
     * on. Example with align 20: x 10 and srcX 24 clip at x 10 and draw the image at x -14, so
     * source column 24 appears at x 10.
     */
    private void drawImageAligned(Graphics g, int x, int y, Image img, int srcX, int srcY, int width, int height, int align) {
        int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        switch (align) {
            case 3:
                g.setClip(x - (width / 2), y - (height / 2), width, height);
                g.drawImage(img, x - srcX - (width / 2), y - srcY - (height / 2), Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                g.setClip(x, y - (height / 2), width, height);
                g.drawImage(img, x - srcX, y - srcY - (height / 2), Graphics.TOP | Graphics.LEFT);
                break;
            case 10:
                g.setClip(x - width, y - (height / 2), width, height);
                g.drawImage(img, x - srcX - width, y - srcY - (height / 2), Graphics.TOP | Graphics.LEFT);
                break;
            case 17:
                g.setClip(x - (width / 2), y, width, height);
                g.drawImage(img, x - srcX - (width / 2), y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 20:
                g.setClip(x, y, width, height);
                g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 24:
                g.setClip(x - width, y, width, height);
                g.drawImage(img, x - srcX - width, y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 33:
                g.setClip(x - (width / 2), y - height, width, height);
                g.drawImage(img, x - srcX - (width / 2), y - srcY - height, Graphics.TOP | Graphics.LEFT);
                break;
            case 36:
                g.setClip(x, y - height, width, height);
                g.drawImage(img, x - srcX, y - srcY - height, Graphics.TOP | Graphics.LEFT);
                break;
            case 40:
                g.setClip(x - width, y - height, width, height);
                g.drawImage(img, x - srcX - width, y - srcY - height, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        // Unlisted align values draw nothing; the caller's clip is put back in every case.
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    private void fillScreen(Graphics g, int color) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(color);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Reads every record as decimal text and keeps the five highest in topScores, highest first.
     * recordIds keeps the ids of all records.
     */
    private void loadTopScores() {
        int index = 0;
        RecordStore store = null;
        try {
            recordIds.removeAllElements();
            store = RecordStore.openRecordStore("maxScore", true);
            // No filter, no comparator, and the enumeration is kept updated.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                String value = new String(store.getRecord(id));
                int parsed = Integer.parseInt(value);
                // Insertion into the descending list. Example: {500, 300, 0, 0, 0} with 400 shifts
                // 0 and 300 down and stops under 500, giving {500, 400, 300, 0, 0}. A value equal
                // to an entry lands after it, and one not above the fifth is skipped.
                if (parsed > topScores[4]) {
                    for (index = 4; index > 0 && parsed > topScores[index - 1]; index--) {
                        topScores[index] = topScores[index - 1];
                    }
                    topScores[index] = parsed;
                }
                // Every record id is kept, including records whose score is not among the five.
                recordIds.addElement(new Integer(id));
            }
        } catch (RecordStoreException e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        // Bubble pass that orders the five entries highest first.
        int swap = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4 - i; j++) {
                if (topScores[j] < topScores[j + 1]) {
                    swap = topScores[j];
                    topScores[j] = topScores[j + 1];
                    topScores[j + 1] = swap;
                }
            }
        }
    }

    /**
     * With index 0 or more, overwrites the record whose id is recordIds[index], or deletes it when
     * value is empty; with a negative index adds value as a new record if the store has room and
     * appends its id. Returns false only when room is lacking; a RecordStoreException still
     * returns true.
     */
    private boolean saveTopScore(int index, String value) {
        RecordStore store = null;
        boolean result = true;
        try {
            store = RecordStore.openRecordStore("maxScore", true);
            if (index >= 0) {
                int id = ((Integer) recordIds.elementAt(index)).intValue();
                if (value.length() > 0) {
                    byte[] data = value.getBytes();
                    store.setRecord(id, data, 0, data.length);
                } else {
                    store.deleteRecord(id);
                }
            } else {
                int sizeAvailable = store.getSizeAvailable();
                byte[] data = value.getBytes();
                if (sizeAvailable >= data.length) {
                    int id = store.addRecord(data, 0, data.length);
                    recordIds.addElement(new Integer(id));
                } else {
                    result = false;
                }
            }
        } catch (RecordStoreException e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        return result;
    }

    /**
     * Puts score into topScores at the first entry it beats and adds it to the store; a score not
     * above any of the five, such as 0 on a fresh list, is neither listed nor saved.
     */
    private void insertScore() {
        cursor = 0;
        // Example: {500, 400, 300, 0, 0} with score 350 stops at cursor 2, moves 300 to index 3
        // and 0 to index 4, giving {500, 400, 350, 300, 0}.
        while (cursor <= 4) {
            if (score > topScores[cursor]) {
                insertPos = 4;
                while (insertPos > cursor) {
                    topScores[insertPos] = topScores[insertPos - 1];
                    insertPos--;
                }
                topScores[cursor] = score;
                // The score pushed off the list keeps its record, so the next loadTopScores reads
                // it and drops it again.
                saveTopScore(-1, "" + score);
                break;
            }
            cursor++;
        }
    }

    /**
     * True when the two boxes overlap on both axes with strict comparisons, so touching edges do
     * not count. With w2 of 0 the second box acts as a vertical line, and the test holds when x1 <
     * x2 < x1 + w1.
     */
    public static boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 + w1 > x2 && x1 < x2 + w2 && y1 < y2 + h2 && y1 + h1 > y2;
    }

    /**
     * Shows two logos on white for 3000 ms each, reloading the image every frame, then loads the
     * two images the menu and HUD need and opens the menu.
     */
    private void drawLogo(Graphics g) {
        switch (subState) {
            case 0:
                if (System.currentTimeMillis() < splashUntil) {
                    try {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                        logoImage = Image.createImage("/logo1.png");
                        g.drawImage(logoImage, (canvasWidth - logoImage.getWidth()) >> 1,
                                (canvasHeight - logoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {
                    }
                } else {
                    logoImage = null;
                    System.gc();
                    subState++;
                }
                break;
            case 1:
                if (System.currentTimeMillis() < splashUntil + 3000L) {
                    try {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                        logoImage = Image.createImage("/logo2.png");
                        g.drawImage(logoImage, (canvasWidth - logoImage.getWidth()) >> 1,
                                (canvasHeight - logoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e1) {
                    }
                } else {
                    logoImage = null;
                    System.gc();
                    subState++;
                }
                break;
            // If either load throws, the state stays here and the load is retried next frame.
            case 2:
                try {
                    logoImage = null;
                    System.gc();
                    bulletImages[1] = Image.createImage("/bullet2.png");
                    numImage = Image.createImage("/num.png");
                    screenState = 1;
                    subState = 0;
                    menuCursor = 0;
                } catch (Exception e2) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * subState 0 draws the title with the selected item between two arrows and handles navigation;
     * subStates 1 to 6 run the item at menuCursor.
     */
    private void drawMenu(Graphics g) {
        switch (subState) {
            case 0:
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                g.setColor(0, 0, 0);
                // Runs on every menu frame, so returning from play frees the gameplay images
                // before the title loads.
                releaseImages();
                // The title is loaded once and kept until the game starts.
                if (titleImage == null) {
                    try {
                        System.gc();
                        titleImage = Image.createImage("/title.png");
                    } catch (Exception e) {
                    }
                }
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                setGameFont(g);
                g.setColor(0xFFFF00);
                for (int i = 0; i < 5; i++) {
                    g.drawLine(((canvasWidth - 16) / 2) + i, (canvasHeight - 10) - i - 30, ((canvasWidth - 16) / 2) + 8 - i,
                            (canvasHeight - 10) - i - 30);
                    g.drawLine(((canvasWidth - 16) / 2) + i, (canvasHeight - 5) + i, ((canvasWidth - 16) / 2) + 8 - i,
                            (canvasHeight - 5) + i);
                }
                g.setColor(0xFF0000);
                g.drawString(mainMenuItems[menuCursor], canvasWidth / 2, canvasHeight - 30,
                        Graphics.HCENTER | Graphics.TOP);
                // -6, -5 and 5 select; -2 and -1 move through the six items with wrap-around at
                // both ends.
                switch (pendingKey) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        subState = menuCursor + 1;
                        pendingKey = 8888;
                        break;
                    case -2:
                        if (menuCursor < mainMenuItems.length - 1) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                        pendingKey = 8888;
                        break;
                    case -1:
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = (byte) (mainMenuItems.length - 1);
                        }
                        pendingKey = 8888;
                        break;
                }
                break;
            // Start: unlocked players go straight to stage select, the others to the fee screen.
            case 1:
                if (roleLevel == phaseCount) {
                    titleImage = null;
                    System.gc();
                    screenState = 5;
                    subState = 0;
                    pendingKey = 8888;
                } else {
                    screenState = 100;
                    // 88888 for lastKey matches no handled code, so no earlier key acts there.
                    lastKey = 88888;
                }
                break;
            // Ranking: each row shows place and score in the digit strip, with a rank title chosen
            // from the score by the thresholds 300, 700, 1000, 1500 and 2000.
            case 2:
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(240, 229, 209);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                g.setColor(0, 0, 0);
                setGameFont(g);
                g.drawString("排行榜", 46, 15,
                        Graphics.LEFT | Graphics.TOP);
                g.setColor(117, 58, 0);
                g.drawRect(137, 185, 25, 14);
                g.setColor(240, 229, 209);
                g.fillRect(138, 186, 24, 13);
                g.setColor(0, 0, 0);
                g.drawString("返回", 98, 115,
                        Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i <= 4; i++) {
                    // Each glyph cell is 8 pixels and spaces draw blank, so the place digit sits
                    // at x 10 and the score starts at 10 + 11 * 8 = 98, leaving room for the title
                    // drawn at x 25.
                    drawBitmapText(g, 1, (i + 1) + "          " + topScores[i], 10,
                            30 + (i * 15));
                    // Example: 850 is above 700 and at most 1000, so the third title is used; 300
                    // or less gives the first, above 2000 the sixth.
                    String rankTitle = null;
                    if (topScores[i] <= 300) {
                        rankTitle = "中尉";
                    }
                    if (topScores[i] <= 700 && topScores[i] > 300) {
                        rankTitle = "上尉";
                    }
                    if (topScores[i] <= 1000 && topScores[i] > 700) {
                        rankTitle = "少校";
                    }
                    if (topScores[i] <= 1500 && topScores[i] > 1000) {
                        rankTitle = "中校";
                    }
                    if (topScores[i] <= 2000 && topScores[i] > 1500) {
                        rankTitle = "大校";
                    }
                    if (topScores[i] > 2000) {
                        rankTitle = "少将";
                    }
                    g.drawString(rankTitle, 25, 30 + (i * 15), Graphics.LEFT | Graphics.TOP);
                }
                switch (pendingKey) {
                    case -7:
                        screenState = 1;
                        subState = 0;
                        menuCursor = 0;
                        pendingKey = 8888;
                        break;
                }
                break;
            // Help and about return to the menu when drawHelpScreen reports the right soft key.
            case 3:
                if (drawHelpScreen(g, helpBody) != 0) {
                    subState = 0;
                }
                break;
            case 4:
                if (drawHelpScreen(g, aboutBody) != 0) {
                    subState = 0;
                }
                break;
            // Exit: the run loop ends and destroys the app.
            case 5:
                running = false;
                break;
            // Opens siteUrl, then exits whether or not the request went through.
            case 6:
                try {
                    MetalPanic.instance.platformRequest(siteUrl);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                running = false;
                break;
        }
    }

    /**
     * Pause dialog over the frozen game. -7 resumes; -6 or 5 resumes for entry 0, and for entry 1
     * frees the stage images, records the score and returns to the menu.
     */
    private void drawConfirm(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(240, 229, 209);
        g.fillRect(34, 20, 58, 38);
        g.setColor(156, 113, 68);
        setGameFont(g);
        // cursor is the shared field, so this loop leaves it at 2.
        for (cursor = 0; cursor < 2; cursor++) {
            int dy = 25 + (17 * cursor);
            g.setColor(0, 0, 0);
            if (cursor == confirmCursor) {
                g.setColor(0xFF0000);
            }
            g.drawString(confirmItems[cursor], 39, dy, Graphics.LEFT | Graphics.TOP);
        }
        switch (pendingKey) {
            case -7:
                subState = 0;
                break;
            case -6:
            case KEY_NUM5:
                switch (confirmCursor) {
                    case 0:
                        subState = 0;
                        pendingKey = 8888;
                        return;
                    case 1:
                        backgroundImage = null;
                        bossImages[0] = null;
                        bossImages[1] = null;
                        bossImages[2] = null;
                        System.gc();
                        insertScore();
                        screenState = 1;
                        subState = 0;
                        pendingKey = 8888;
                        return;
                    default:
                        pendingKey = 8888;
                        return;
                }
            // Both directions flip between the two entries.
            case -2:
                confirmCursor = (byte) (1 - confirmCursor);
                break;
            case -1:
                confirmCursor = (byte) (1 - confirmCursor);
                break;
        }
        pendingKey = 8888;
    }

    /**
     * Clears per-stage state for a freshly loaded map: camera, background layout, hero pose and
     * direction, and every pool slot. The hero's x goes to 0 and y is kept from the previous
     * stage, except at the first stage of each area.
     */
    private void resetHeroState() {
        int i;
        tileCol = 0;
        tileRow = 0;
        tileStartX = 0;
        tileStartY = 0;
        cameraX = 0;
        cameraY = 0;
        heroPose = 0;
        comboCount = 0;
        shieldTicks = 0;
        bgX1 = 0;
        // Three copies 63 pixels apart, matching the wrap limits in scrollWorld.
        bgX2 = 63;
        bgX3 = 126;
        heroX = 0;
        heroState = 5;
        direction = 0;
        facing = 0;
        // First stage of each area: the hero is placed at (20, 20) and gets a life, full health,
        // weapon level 0 and 10 grenades. Example: starting the first campaign sets lives to 1,
        // and this adds one for 2.
        if (stage == 0 || stage == 8 || stage == 16) {
            heroX = 20;
            heroY = 20;
            lives++;
            health = 100;
            weaponLevel = 0;
            bombs = 10;
        }
        // Only column 0 is cleared; spawning overwrites the rest of a slot.
        for (i = 0; i < 10; i++) {
            enemies[i][0] = 0;
            pickups[i][0] = 0;
        }
        for (i = 0; i < 100; i++) {
            bullets[i][0] = 0;
        }
        for (i = 0; i < 50; i++) {
            effects[i][0] = 0;
        }
    }

    /**
     * Drops the gameplay sheets loaded at game start so they can be collected; backgroundImage and
     * bossImages are cleared separately by the callers that need it.
     */
    private void releaseImages() {
        heroSheet = null;
        heroLeftSheet = null;
        mapImage = null;
        partImages[0] = null;
        partImages[1] = null;
        partImages[2] = null;
        partImages[3] = null;
        bulletImages[0] = null;
        explodeImages[2] = null;
        propertyImage = null;
        System.gc();
    }

    /**
     * Picks the rank title from the final score with the ranking screen's thresholds, shows it in
     * the death notice, and returns to the menu on the right soft key.
     */
    private void drawDeathNotice(Graphics g) {
        String rankTitle = null;
        if (score <= 300) {
            rankTitle = "中尉";
        }
        if (score <= 700 && score > 300) {
            rankTitle = "上尉";
        }
        if (score <= 1000 && score > 700) {
            rankTitle = "少校";
        }
        if (score <= 1500 && score > 1000) {
            rankTitle = "中校";
        }
        if (score <= 2000 && score > 1500) {
            rankTitle = "大校";
        }
        if (score > 2000) {
            rankTitle = "少将";
        }
        if (drawHelpScreen(g,
                "           [阵亡通知]\n    鉴于军曹在战斗中\n英勇表现和卓越的成绩\n，特此授予" + rankTitle
                        + "军衔\n\n        秘银部队总部") != 0) {
            screenState = 1;
            subState = 0;
            menuCursor = 0;
            pendingKey = 8888;
        }
    }

    /**
     * Win screen; the right soft key returns to the menu.
     */
    private void drawWinScreen(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xFFFFFF);
        g.drawString("游戏胜利", 56, 35,
                Graphics.LEFT | Graphics.TOP);
        g.drawString("返回", 96, 115,
                Graphics.LEFT | Graphics.TOP);
        switch (pendingKey) {
            case -7:
                screenState = 1;
                subState = 0;
                menuCursor = 0;
                pendingKey = 8888;
                break;
        }
    }

    /**
     * subState 0 lists the three campaigns and loads the gameplay sheets when one is chosen;
     * subState 1 starts the first campaign on the following frame.
     */
    private void drawStageSelect(Graphics g) {
        switch (subState) {
            case 0:
                fillScreen(g, 0x000000);
                setGameFont(g);
                g.setColor(0xFFFFFF);
                g.drawString("[战役选择]", (canvasWidth / 2) - 25, canvasHeight / 6, Graphics.LEFT | Graphics.TOP);
                g.drawString("开始", 5, 115, Graphics.LEFT | Graphics.TOP);
                g.drawString("|外围突破|" + "中尉级", (canvasWidth / 2) - 35,
                        canvasHeight / 3, Graphics.LEFT | Graphics.TOP);
                // The colour chosen here applies to the second entry and the next one to the
                // third; the first is drawn white. These use 1000 and 2000, while moving the
                // cursor down uses the checks on 300 and 700 below.
                if (topScores[0] >= 1000) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0xCCCCCC);
                }
                g.drawString("|沙漠风暴|" + "上尉级", (canvasWidth / 2) - 35,
                        (canvasHeight / 3) + 20, Graphics.LEFT | Graphics.TOP);
                if (topScores[0] >= 2000) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0xCCCCCC);
                }
                g.drawString("|深入敌区|" + "少校级", (canvasWidth / 2) - 35,
                        (canvasHeight / 3) + 40, Graphics.LEFT | Graphics.TOP);
                // Marker cut from the bullet2 strip and placed at the selected row; entries sit 20
                // pixels apart.
                drawImageAligned(g, ((canvasWidth / 2) - 55), (canvasHeight / 3) + (20 * startLevel), bulletImages[1], 0, 0, 16, 8, 20);
                String rankTitle = null;
                if (topScores[0] <= 300) {
                    rankTitle = "中尉";
                }
                if (topScores[0] <= 700 && topScores[0] > 300) {
                    rankTitle = "上尉";
                }
                if (topScores[0] <= 1000 && topScores[0] > 700) {
                    rankTitle = "少校";
                }
                if (topScores[0] <= 1500 && topScores[0] > 1000) {
                    rankTitle = "中校";
                }
                if (topScores[0] <= 2000 && topScores[0] > 1500) {
                    rankTitle = "大校";
                }
                if (topScores[0] > 2000) {
                    rankTitle = "少将";
                }
                g.drawString("现任军衔:" + rankTitle, (canvasWidth / 2) - 25,
                        (canvasHeight / 3) + 60,
                        Graphics.LEFT | Graphics.TOP);
                // The left soft key starts the selected campaign with score 0 and one life, after
                // drawing a loading note and loading every gameplay sheet.
                switch (pendingKey) {
                    case -6:
                        pendingKey = 8888;
                        score = 0;
                        lives = 1;
                        fillScreen(g, 0x000000);
                        g.setColor(0xFFFFFF);
                        g.drawString("载入中...", 25, 40, Graphics.LEFT | Graphics.TOP);
                        try {
                            heroSheet = Image.createImage("/hero.png");
                            heroLeftSheet = Image.createImage("/hero1.png");
                            mapImage = Image.createImage("/map.png");
                            partImages[0] = Image.createImage("/enemies.png");
                            partImages[1] = Image.createImage("/arm0.png");
                            partImages[2] = Image.createImage("/airscrew0.png");
                            bulletImages[0] = Image.createImage("/bullet1.png");
                            explodeImages[2] = Image.createImage("/explode2.png");
                            propertyImage = Image.createImage("/property.png");
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                        // Campaign 0 finishes in subState 1 on the next frame. Campaigns 1 and 2
                        // set the stage one below their first map, 7 or 15, so advanceStage(0)
                        // steps to stage 8 or 16 and loads that area's images.
                        if (startLevel == 0) {
                            subState = 1;
                        }
                        if (startLevel == 1) {
                            stage = 7;
                            advanceStage(0);
                        }
                        if (startLevel == 2) {
                            stage = 15;
                            advanceStage(0);
                            return;
                        }
                        return;
                    // Moving down needs a best score of at least 300 to reach campaign 1 and 700
                    // to reach campaign 2; otherwise the key is left in pendingKey.
                    case -2:
                        if (startLevel == 0 && topScores[0] >= 300) {
                            startLevel++;
                            pendingKey = 8888;
                            return;
                        } else if (startLevel == 1 && topScores[0] >= 700) {
                            startLevel++;
                            pendingKey = 8888;
                            return;
                        } else {
                            return;
                        }
                    case -1:
                        if (startLevel > 0) {
                            startLevel--;
                            pendingKey = 8888;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            // Loads the first area's background and stage 0, then play begins.
            case 1:
                try {
                    backgroundImage = Image.createImage("/bg1.png");
                } catch (Exception e2) {
                    System.out.println(e2);
                }
                score = 0;
                lives = 1;
                stage = 0;
                loadMap(stage);
                resetHeroState();
                screenState = 2;
                subState = 0;
                break;
        }
    }

    /**
     * Mode 0 moves to the next stage or, after stage 23, to the win screen; mode 1 reloads the
     * current stage; mode 2 spends a life or, with none left, ends in the death notice. The
     * endings of modes 0 and 2 free images and record the score.
     */
    private void advanceStage(int stageMode) {
        switch (stageMode) {
            case 0:
                // Stages run 0 to 23; area images swap at 8 and 16 and the boss sheets load at 23.
                // Example: at stage 22 this loads map 23 and the three boss sheets, and a call at
                // stage 23 goes to the win screen.
                if (stage < 23) {
                    stage++;
                    loadMap(stage);
                    resetHeroState();
                    if (stage == 8) {
                        backgroundImage = null;
                        partImages[1] = null;
                        partImages[2] = null;
                        bossImages[0] = null;
                        bossImages[1] = null;
                        bossImages[2] = null;
                        System.gc();
                        try {
                            backgroundImage = Image.createImage("/bg2.png");
                            partImages[1] = Image.createImage("/arm1.png");
                            partImages[2] = Image.createImage("/airscrew1.png");
                        } catch (Exception ex) {
                            System.out.println(ex);
                        }
                    }
                    if (stage == 16) {
                        backgroundImage = null;
                        partImages[1] = null;
                        partImages[2] = null;
                        bossImages[0] = null;
                        bossImages[1] = null;
                        bossImages[2] = null;
                        System.gc();
                        try {
                            backgroundImage = Image.createImage("/bg3.png");
                            partImages[1] = Image.createImage("/arm2.png");
                            partImages[2] = Image.createImage("/airscrew2.png");
                        } catch (Exception ex2) {
                            System.out.println(ex2);
                        }
                    }
                    // The enemy sheets are freed to make room for the three boss sheets drawn by
                    // enemy type 21.
                    if (stage == 23) {
                        partImages[0] = null;
                        partImages[1] = null;
                        partImages[2] = null;
                        System.gc();
                        try {
                            bossImages[0] = Image.createImage("/boss11.png");
                            bossImages[1] = Image.createImage("/boss12.png");
                            bossImages[2] = Image.createImage("/boss13.png");
                        } catch (Exception ex3) {
                            System.out.println(ex3);
                        }
                    }
                    screenState = 2;
                    subState = 0;
                    return;
                }
                releaseImages();
                backgroundImage = null;
                bossImages[0] = null;
                bossImages[1] = null;
                bossImages[2] = null;
                System.gc();
                insertScore();
                screenState = 6;
                subState = 0;
                return;
            // Reload keeps score and lives; at stages 0, 8 or 16 the refill in resetHeroState also
            // runs.
            case 1:
                loadMap(stage);
                resetHeroState();
                screenState = 2;
                subState = 0;
                return;
            // Respawn in place: map, camera and pools stay as they are, and the hero returns to
            // (20, 20) with full health, weapon level 0 and 10 grenades.
            case 2:
                if (lives > 0) {
                    lives--;
                    heroX = 20;
                    heroY = 20;
                    health = 100;
                    heroState = 5;
                    weaponLevel = 0;
                    bombs = 10;
                    direction = 0;
                    facing = 0;
                    return;
                }
                releaseImages();
                backgroundImage = null;
                bossImages[0] = null;
                bossImages[1] = null;
                bossImages[2] = null;
                System.gc();
                insertScore();
                screenState = 4;
                subState = 0;
                return;
            default:
                return;
        }
    }

    /**
     * subState 0 runs one game frame; subState 1 shows the pause dialog instead, so nothing moves
     * while it is open.
     */
    private void drawGame(Graphics g) {
        switch (subState) {
            case 0:
                // The draw order sets the layering: map (which also spawns objects), pickups,
                // enemies, hero, effects, bullets, then the HUD on top. Once the game has ended
                // in this frame, nothing more is drawn with the freed images.
                drawBackground(g);
                drawPickups(g);
                updateEnemies(g);
                // updateEnemies reaches advanceStage when the boss finishes dying, which after the
                // last stage switches to the win screen.
                if (screenState != 2) {
                    return;
                }
                updateHero(g);
                if (screenState != 2) {
                    return;
                }
                drawEffects(g);
                updateBullets(g);
                drawHud(g);
                // Left soft key pauses.
                switch (pendingKey) {
                    case -6:
                        subState = 1;
                        pendingKey = 8888;
                        return;
                    default:
                        return;
                }
            case 1:
                drawConfirm(g);
                return;
            default:
                return;
        }
    }

    /**
     * The clip extends 60 pixels right of the canvas while the three background copies are drawn,
     * then the tiles are drawn over them.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, canvasWidth + 60, canvasHeight);
        g.drawImage(backgroundImage, bgX1, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backgroundImage, bgX2, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backgroundImage, bgX3, 0, Graphics.TOP | Graphics.LEFT);
        drawMapTiles(g);
    }

    /**
     * Grenade icon from the bullet2 strip, then lives, grenades and score in the digit font, and a
     * health bar.
     */
    private void drawHud(Graphics g) {
        drawImageAligned(g, 62, 6, bulletImages[1], 32, 0, 8, 8, 20);
        g.setColor(0xFFFFFF);
        drawBitmapText(g, 1, "" + lives, 50, 5);
        drawBitmapText(g, 1, "" + bombs, 72, 5);
        drawBitmapText(g, 1, "" + score, 95, 5);
        // The bar grows in 2-pixel steps: health 100 gives 20 * 2 = 40 pixels, filling the inner
        // box, and health 57 gives 11 * 2 = 22.
        int barWidth = health / 5;
        g.setColor(0xFFFFFF);
        g.fillRect(4, 8, 42, 6);
        g.setColor(0x000000);
        g.fillRect(5, 9, 40, 4);
        g.setColor(0xFF0800);
        g.fillRect(5, 9, barWidth * 2, 3);
        g.setColor(0xFF8783);
        g.fillRect(5, 10, barWidth * 2, 1);
        g.setColor(0x990000);
        g.fillRect(5, 12, barWidth * 2, 1);
    }

    /**
     * Reads map index into the three layer arrays. A missing resource or a short file ends the
     * read with the exception swallowed, leaving the arrays null or partly filled.
     */
    private void loadMap(int index) {
        InputStream in = null;
        DataInputStream data = null;
        try {
            mapTiles = null;
            mapCollision = null;
            mapEvents = null;
            System.gc();
            // Names are zero-padded to two digits: index 5 reads /map05.dat and index 12 reads
            // /map12.dat.
            if (index < 10) {
                in = MetalPanic.instance.getClass().getResourceAsStream(
                        "/map0" + index + ".dat");
            } else {
                in = MetalPanic.instance.getClass().getResourceAsStream(
                        "/map" + index + ".dat");
            }
            data = new DataInputStream(in);
            // readByte is signed, so 256 is added to negatives: a stored byte of -56 means 200.
            mapWidth = data.readByte();
            if (mapWidth < 0) {
                mapWidth = (short) (256 + mapWidth);
            }
            mapHeight = data.readByte();
            if (mapHeight < 0) {
                mapHeight = (short) (256 + mapHeight);
            }
            // The previous arrays were released above, so only one map's layers are held while the
            // new ones are allocated.
            System.gc();
            mapTiles = new byte[mapWidth][mapHeight];
            mapCollision = new byte[mapWidth][mapHeight];
            mapEvents = new byte[mapWidth][mapHeight];
            System.gc();
            // File layout after the two size bytes: for each column, for each row, three bytes in
            // the order tile, collision, event.
            for (int i = 0; i < mapWidth; i++) {
                for (int j = 0; j < mapHeight; j++) {
                    mapTiles[i][j] = data.readByte();
                    mapCollision[i][j] = data.readByte();
                    mapEvents[i][j] = data.readByte();
                }
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Draws the visible tiles from the camera position and spawns the objects whose map events
     * come into view.
     */
    private void drawMapTiles(Graphics g) {
        tileStartX = cameraX / 16;
        tileStartY = cameraY / 16;
        int col;
        int row;
        // Below tile column 32 the window is 9 columns wide, enough for 128 pixels plus a partial
        // column, over rows tileStartY to 6. At exactly 32 only that column is drawn, at x 512 -
        // cameraX.
        if (tileStartX < 32) {
            for (col = tileStartX; col < tileStartX + 9; col++) {
                for (row = tileStartY; row < 7; row++) {
                    // Example: value 14 is row 2, column 2 of the tile sheet; value 0 is not
                    // drawn.
                    tileRow = mapTiles[col][row] / 6;
                    tileCol = mapTiles[col][row] - (tileRow * 6);
                    g.setClip((col * 16) - cameraX, (row * 16) - cameraY, 16, 16);
                    if (mapTiles[col][row] != 0) {
                        g.drawImage(mapImage, ((col * 16) - (tileCol << 4)) - cameraX,
                                ((row * 16) - (tileRow << 4)) - cameraY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Events 3 to 8 and 20 and up spawn enemies, 0 to 2 and 9 to 19 spawn pickups;
                    // setting the cell to -1 makes each event fire once per map load.
                    if ((mapEvents[col][row] >= 3 && mapEvents[col][row] <= 8) || mapEvents[col][row] >= 20) {
                        spawnEnemy(mapEvents[col][row], ((col * 16) - (tileCol << 4)) - cameraX,
                                ((row * 16) - (tileRow << 4)) - cameraY);
                        mapEvents[col][row] = -1;
                    }
                    if ((mapEvents[col][row] > -1 && mapEvents[col][row] <= 2) || (mapEvents[col][row] >= 9 && mapEvents[col][row] <= 19)) {
                        spawnPickup(mapEvents[col][row], ((col * 16) - (tileCol << 4)) - cameraX,
                                ((row * 16) - (tileRow << 4)) - cameraY);
                        mapEvents[col][row] = -1;
                    }
                }
            }
        }
        if (tileStartX == 32) {
            for (row = tileStartY; row < 7; row++) {
                System.out.println(tileStartX);
                tileRow = mapTiles[32][row] / 6;
                tileCol = mapTiles[32][row] - (tileRow * 6);
                g.setClip(512 - cameraX, (row * 16) - cameraY, 16, 16);
                if (mapTiles[32][row] != 0) {
                    g.drawImage(mapImage, (512 - (tileCol << 4)) - cameraX,
                            ((row * 16) - (tileRow << 4)) - cameraY, Graphics.TOP | Graphics.LEFT);
                }
                if ((mapEvents[32][row] >= 3 && mapEvents[32][row] <= 8) || mapEvents[32][row] >= 20) {
                    spawnEnemy(mapEvents[32][row], (512 - (tileCol << 4)) - cameraX,
                            ((row * 16) - (tileRow << 4)) - cameraY);
                    mapEvents[32][row] = -1;
                }
                if ((mapEvents[32][row] > -1 && mapEvents[32][row] <= 2) || (mapEvents[32][row] >= 9 && mapEvents[32][row] <= 19)) {
                    spawnPickup(mapEvents[32][row], (512 - (tileCol << 4)) - cameraX,
                            ((row * 16) - (tileRow << 4)) - cameraY);
                    mapEvents[32][row] = -1;
                }
            }
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Maps a screen point to a map cell using the camera and a 14-pixel x offset and reports
     * whether its collision byte is 0. Cells outside the arrays throw and read as solid.
     */
    private boolean isOpenAt(int x, int y) {
        // Example: x 20 and y 51 with the camera at 0 give column (20 + 14) / 16 = 2 and row 51 /
        // 16 = 3.
        int col = (x + 14 + cameraX) / 16;
        int row = (y + cameraY) / 16;
        // Past column 53 and row 12 together the answer is solid without reading the array.
        if (col > 53 && row > 12) {
            return false;
        }
        try {
            if (mapCollision[col][row] == 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For the hero (dirType 0), touching a pickup of kind above 2 applies it. For every caller,
     * kinds 9 and 10 act as obstacles: the result is 0 when the box at (x, y) meets one on the
     * side named by dir (1 right, 2 left, 4 below), and -1 otherwise. Callers move only when the
     * result is not 0.
     */
    private int hitPickup(int dirType, int dir, int x, int y) {
        for (int index = 0; index < 10; index++) {
            if (pickups[index][0] == 1) {
                // Kind 11 adds 50 health capped at 100, 12 to 14 set weapon levels 1, 3 and 2, 15
                // adds 10 grenades; these clear their slot. 18 and 19 leave theirs, and the stage
                // load they trigger empties every pool.
                if (pickups[index][1] > 2 && dirType == 0 && collides(x, y, 20, 32, pickups[index][2], pickups[index][3], 16, 14)) {
                    if (pickups[index][1] == 11) {
                        health += 50;
                        if (health >= 100) {
                            health = 100;
                        }
                        pickups[index][0] = 0;
                    }
                    if (pickups[index][1] == 12) {
                        weaponLevel = 1;
                        pickups[index][0] = 0;
                    }
                    if (pickups[index][1] == 13) {
                        weaponLevel = 3;
                        pickups[index][0] = 0;
                    }
                    if (pickups[index][1] == 14) {
                        weaponLevel = 2;
                        pickups[index][0] = 0;
                    }
                    if (pickups[index][1] == 15) {
                        bombs += 10;
                        pickups[index][0] = 0;
                    }
                    if (pickups[index][1] == 18) {
                        advanceStage(0);
                    }
                    if (pickups[index][1] == 19) {
                        advanceStage(1);
                    }
                }
                // The right-side test treats the obstacle's left edge as a zero-width line inside
                // the hero's 24-pixel width; the left-side test treats the hero's x as a line
                // inside the obstacle's 14-pixel width; the test below uses the full obstacle box,
                // taller for kind 9.
                if (pickups[index][1] == 9 || pickups[index][1] == 10) {
                    if (dir == 1 && collides(x, y, 24, 30, pickups[index][2], pickups[index][3] + 2, 0, 14)) {
                        return 0;
                    }
                    if (dir == 2 && collides(x, y, 0, 30, pickups[index][2], pickups[index][3] + 2, 14, 16)) {
                        return 0;
                    }
                    if (dir == 4) {
                        if (pickups[index][1] == 9 && collides(x, y, 20, 32, pickups[index][2], pickups[index][3], 16, 28)) {
                            return 0;
                        }
                        if (pickups[index][1] == 10 && collides(x, y, 20, 32, pickups[index][2], pickups[index][3] - 1, 16, 16)) {
                            return 0;
                        }
                    }
                }
            }
        }
        return -1;
    }

    
    /**
     * One hero frame: death check, hurt countdown, sprite drawing from heroPose and direction, one
     * step of the heroState machine, key handling, then automatic fire.
     */
    private void updateHero(Graphics g) {
        // advanceStage(2) respawns or ends the game; if it left play, nothing more is drawn with
        // the freed images.
        if (health <= 0) {
            advanceStage(2);
            if (screenState != 2) {
                return;
            }
        }
        if (hurtTicks > 0) {
            hurtTicks--;
        }
        if (direction == 0) {
            // While hurt the sprite is skipped on odd counts, so a hurtTicks of 7 blinks for seven
            // frames; only the right-facing branch blinks.
            if (hurtTicks == 0 || hurtTicks == 2 || hurtTicks == 4 || hurtTicks == 6) {
                if (heroPose == 0 || heroPose == 2) {
                    drawImageAligned(g, heroX, heroY, heroSheet, 0, 33, 24, 31, 20);
                }
                if (heroPose == 1) {
                    drawImageAligned(g, heroX, heroY, heroSheet, 24, 34, 27, 30, 20);
                }
                if (heroPose == 3) {
                    drawImageAligned(g, heroX, heroY, heroSheet, 51, 34, 27, 30, 20);
                }
                if (heroPose == 4) {
                    drawImageAligned(g, heroX, heroY, heroSheet, 34, 64, 19, 32, 20);
                }
                if (heroPose == 5) {
                    drawImageAligned(g, heroX, heroY + 20, heroSheet, 56, 65, 37, 12, 20);
                }
                if (heroPose == 6) {
                    drawImageAligned(g, heroX, heroY, heroSheet, 34, 1, 21, 32, 20);
                }
                if (heroPose == 7) {
                    drawImageAligned(g, heroX, heroY + 20, heroSheet, 55, 0, 37, 12, 20);
                }
                if (heroPose == 8) {
                    // shotCooldown is 0 only on the frame after a shot, so the extra taller region
                    // shows just then.
                    if (shotCooldown == 0) {
                        drawImageAligned(g, heroX, heroY - 13, heroSheet, 78, 18, 18, 46, 20);
                    }
                    drawImageAligned(g, heroX, heroY, heroSheet, 78, 31, 18, 33, 20);
                }
                if (heroPose == 9) {
                    drawImageAligned(g, heroX, heroY, heroSheet, 0, 0, 17, 29, 20);
                }
                if (heroPose == 10) {
                    drawImageAligned(g, heroX, heroY, heroSheet, 17, 0, 17, 29, 20);
                }
            }
        } else {
            if (heroPose == 0 || heroPose == 2) {
                drawImageAligned(g, heroX, heroY, heroLeftSheet, 0, 33, 22, 31, 20);
            }
            if (heroPose == 1) {
                drawImageAligned(g, heroX, heroY, heroLeftSheet, 24, 34, 27, 30, 20);
            }
            if (heroPose == 3) {
                if (shotCooldown == 0) {
                    drawImageAligned(g, heroX + 26, heroY + 14, heroLeftSheet, 20, 78, 13, 7, 20);
                }
                drawImageAligned(g, heroX, heroY, heroLeftSheet, 51, 34, 27, 30, 20);
            }
            if (heroPose == 4) {
                drawImageAligned(g, heroX, heroY, heroLeftSheet, 34, 64, 19, 32, 20);
            }
            if (heroPose == 5) {
                drawImageAligned(g, heroX, heroY + 20, heroLeftSheet, 56, 65, 37, 12, 20);
            }
            if (heroPose == 6) {
                drawImageAligned(g, heroX, heroY, heroLeftSheet, 34, 1, 21, 32, 20);
            }
            if (heroPose == 7) {
                drawImageAligned(g, heroX, heroY + 20, heroLeftSheet, 55, 0, 37, 12, 20);
            }
            if (heroPose == 8) {
                if (shotCooldown == 0) {
                    drawImageAligned(g, heroX, heroY - 13, heroLeftSheet, 78, 18, 18, 46, 20);
                }
                drawImageAligned(g, heroX, heroY, heroLeftSheet, 78, 31, 18, 33, 20);
            }
            if (heroPose == 9) {
                drawImageAligned(g, heroX, heroY, heroLeftSheet, 0, 0, 17, 29, 20);
            }
            if (heroPose == 10) {
                drawImageAligned(g, heroX, heroY, heroLeftSheet, 17, 0, 17, 29, 20);
            }
        }
        switch (heroState) {
            // Idle: falls when the cell under the feet (heroY + 31) is open; the toggle resets the
            // pose to 0 every second frame.
            case 0:
                facing = direction;
                if (isOpenAt(heroX, heroY + 31)) {
                    heroState = 5;
                }
                if (actionTicks == 0) {
                    actionTicks = 1;
                    break;
                }
                actionTicks = 0;
                heroPose = 0;
                break;
            // Walking while any key is held, 4 pixels per frame. Going right past x 56 scrolls the
            // world while 1392 - cameraX is at least 176, that is up to cameraX 1216; otherwise
            // the hero moves right up to x 100.
            case 1:
                if ((isOpenAt(heroX, heroY + 31) && direction == 1)
                        || (isOpenAt(heroX, heroY + 31) && direction == 0)) {
                    heroState = 5;
                }
                if (pendingKey != 8888) {
                    if (direction == 1 && isOpenAt(heroX, heroY + 16) && hitPickup(0, 2, heroX, heroY) != 0) {
                        if (heroX == 0) {
                            heroX = 0;
                        } else {
                            heroX -= 4;
                        }
                    } else if (isOpenAt(heroX + 20, heroY + 16) && hitPickup(0, 1, heroX, heroY) != 0) {
                        if (heroX > 56 && 1392 - cameraX >= 176) {
                            scrollWorld();
                        } else if (heroX < 100) {
                            heroX += 4;
                        }
                    }
                    // The pose steps 1, 2, 3 on every second frame, then goes back to 0.
                    if (heroPose < 3) {
                        if (actionTicks == 0) {
                            actionTicks = 1;
                            break;
                        }
                        actionTicks = 0;
                        heroPose++;
                        break;
                    }
                    heroPose = 0;
                    break;
                }
                // Key released: back to idle.
                heroState = 0;
                break;
            // Upward jump: one actionTicks count per frame, rising 8 pixels while counts remain
            // and heroY is above 1, then falling.
            case 2:
                // Holding shotCooldown at 1 stops auto-fire during the jump.
                shotCooldown = 1;
                if (actionTicks > 0) {
                    actionTicks--;
                    if (actionTicks > 0 && heroY > 1) {
                        heroY -= 8;
                        heroPose = 1;
                        break;
                    }
                    heroState = 5;
                    break;
                }
                heroState = 0;
                break;
            // Aims up while a key is held: facing 3 or 2 by direction, and pose 8 on every second
            // frame.
            case 3:
                if (pendingKey != 8888) {
                    if (direction == 0) {
                        facing = 3;
                    }
                    if (direction == 1) {
                        facing = 2;
                    }
                    if (actionTicks == 0) {
                        actionTicks = 1;
                        break;
                    }
                    actionTicks = 0;
                    heroPose = 8;
                    break;
                }
                heroState = 0;
                break;
            // Crouch only sets the pose; leaving it is handled by the key cases below.
            case 4:
                heroPose = 5;
                break;
            // Falls 9 pixels per frame while the cell under the feet is open and no obstacle lies
            // below, carrying on the 2-pixel drift of a diagonal jump.
            case 5:
                if (isOpenAt(heroX, heroY + 31) && hitPickup(0, 4, heroX, heroY) != 0) {
                    heroY += 9;
                    heroPose = 1;
                    if (movingRight) {
                        if (heroX > 56 && 1392 - cameraX >= 176) {
                            scrollWorld();
                        } else if (heroX < 100) {
                            heroX += 2;
                        }
                    }
                    if (movingLeft) {
                        if (heroX == 0) {
                            heroX = 0;
                        } else {
                            heroX -= 2;
                        }
                    }
                    break;
                }
                // On landing heroY is snapped to 1 past a 16-pixel boundary: 70 % 16 = 6, so 70
                // becomes 65.
                if (heroY % 16 > 1) {
                    heroY -= (heroY % 16) - 1;
                }
                movingLeft = false;
                movingRight = false;
                heroState = 0;
                break;
            // Holds pose 15 for actionTicks frames; no drawing branch covers pose 15, so the hero
            // is not drawn meanwhile.
            case 6:
                if (heroPose != 15) {
                    heroPose = 15;
                }
                if (actionTicks > 0) {
                    actionTicks--;
                    break;
                }
                heroState = 0;
                break;
            // Vertical movement on up and down, 3 pixels per frame with poses 9 and 10
            // alternating; left and right leave it, to idle when (heroY - 32) % 16 is below 2 and
            // to falling otherwise.
            case 7:
                if (pendingKey == keyUp || pendingKey == keyDown || pendingKey == KEY_NUM8 || pendingKey == KEY_NUM2) {
                    direction = nextDirection;
                    if (heroPose < 9 || heroPose > 10) {
                        heroPose = 9;
                    }
                    if (heroPose < 10) {
                        heroPose++;
                    } else {
                        heroPose = 9;
                    }
                    if (pendingKey == keyUp) {
                        heroY -= 3;
                    }
                    if (pendingKey == keyDown && isOpenAt(heroX, heroY + 31)) {
                        heroY += 3;
                        if (heroY == 97) {
                            heroState = 1;
                        }
                    } else if (heroY > canvasHeight - 76) {
                        heroState = 5;
                    } else if (pendingKey != -2) {
                        heroState = 5;
                    } else {
                        heroY += 3;
                    }
                }
                if (pendingKey == -4) {
                    if (direction == 1) {
                        direction = 0;
                    }
                    if ((heroY - 32) % 16 < 2) {
                        heroState = 0;
                    } else {
                        heroState = 5;
                    }
                }
                if (pendingKey == -3) {
                    if (direction == 0) {
                        direction = 1;
                    }
                    if ((heroY - 32) % 16 < 2) {
                        heroState = 0;
                    } else {
                        heroState = 5;
                    }
                }
                break;
            // Jump left: like state 2 but 5 pixels up with 2 pixels left per frame, and facing 4
            // so no shot fires.
            case 8:
                facing = 4;
                shotCooldown = 1;
                if (actionTicks > 0) {
                    actionTicks--;
                    if (actionTicks > 0 && heroY > 1) {
                        heroY -= 5;
                        heroPose = 4;
                    } else {
                        heroState = 5;
                    }
                    direction = 1;
                    facing = direction;
                    if (heroX == 0) {
                        heroX = 0;
                        break;
                    }
                    heroX -= 2;
                    break;
                }
                heroState = 0;
                break;
            // Jump right: mirror of state 8, scrolling the world past x 56 the same way walking
            // does.
            case 9:
                facing = 4;
                shotCooldown = 1;
                if (actionTicks > 0) {
                    actionTicks--;
                    if (actionTicks > 0 && heroY > 1) {
                        heroY -= 5;
                        heroPose = 4;
                    } else {
                        heroState = 5;
                    }
                    direction = 0;
                    facing = direction;
                    if (heroX > 56 && 1392 - cameraX >= 176) {
                        scrollWorld();
                        break;
                    } else if (heroX < 100) {
                        heroX += 2;
                        break;
                    } else {
                        break;
                    }
                }
                heroState = 0;
                break;
        }
        // pendingKey stays set while a key is held, so these cases repeat every frame until
        // release; only the grenade case consumes it.
        switch (pendingKey) {
            case -5:
            case KEY_NUM5:
                // Fire or 5 aims up from idle or crouch.
                if (heroState == 0 || heroState == 4) {
                    facing = 3;
                    heroState = 3;
                    break;
                }
                break;
            case -4:
            case KEY_NUM6:
                // -4 or KEY_NUM6 walks right. It is allowed from idle, from crouch, from a left jump
                // or while facing left, but never during an upward jump.
                if ((heroState == 0 || direction == 1 || heroState == 8 || heroState == 4) && heroState != 2) {
                    heroState = 1;
                    heroPose = 1;
                    direction = 0;
                    facing = direction;
                }
                break;
            case -3:
            case KEY_NUM4:
                // Left mirror of the walk-right case.
                if ((heroState == 0 || direction == 0 || heroState == 8 || heroState == 4) && heroState != 2) {
                    heroState = 1;
                    heroPose = 1;
                    direction = 1;
                    facing = direction;
                }
                break;
            // Down crouches from idle; a 0 from hitPickup switches to state 7.
            case -2:
            case KEY_NUM8:
                if (heroState == 0) {
                    heroState = 4;
                }
                if (hitPickup(0, 0, heroX, heroY + 46) == 0) {
                    facing = 4;
                    heroState = 7;
                    break;
                }
                break;
            // Up jumps from any state except jumping, falling and crouching, loading
            // stateDuration; from a crouch it stands up instead.
            case -1:
            case KEY_NUM2:
                if (heroState != 2 && heroState != 5 && heroState != 4) {
                    heroState = 2;
                    actionTicks = stateDuration;
                }
                if (heroState == 4) {
                    heroState = 0;
                }
                if (hitPickup(0, 0, heroX, heroY) == 0) {
                    facing = 4;
                    heroState = 7;
                    break;
                }
                break;
            // Grenade: an up facing is turned to its side, the throw starts 16 pixels ahead when
            // facing right and 13 lower from a crouch, and one grenade is spent if any remain.
            case KEY_NUM0:
                int throwX = 0;
                int throwY = 0;
                if (heroState != 7) {
                    heroPose = 6;
                }
                if (heroState == 4) {
                    throwY = 13;
                    heroPose = 7;
                }
                if (facing == 3) {
                    facing = 0;
                }
                if (facing == 2) {
                    facing = 1;
                }
                if (facing == 0) {
                    throwX = 16;
                }
                if (heroState != 7 && bombs > 0) {
                    spawnBullet((short) 0, (short) 0, (short) 9, heroX + throwX, heroY + throwY);
                    bombs--;
                }
                pendingKey = 8888;
                break;
            // 1 and 3 start the left and right jumps unless already in that jump or falling,
            // setting the drift flag used during the fall.
            case KEY_NUM1:
                if (heroState != 8 && heroState != 5) {
                    heroState = 8;
                    actionTicks = stateDuration;
                    movingLeft = true;
                }
                break;
            case KEY_NUM3:
                if (heroState != 9 && heroState != 5) {
                    heroState = 9;
                    actionTicks = stateDuration;
                    movingRight = true;
                    break;
                }
                break;
        }
        // Shots fire automatically once shotCooldown reaches the weapon's interval column. At level
        // 0 (interval 6) that is one shot every 7 frames, about 560 ms at 80 ms per frame. Jump
        // states force shotCooldown to 1 each frame, so no shots fire while jumping.
        if (shotCooldown < weaponTable[weaponLevel][2]) {
            shotCooldown++;
            return;
        }
        shotCooldown = 0;
        int bulletX = 0;
        int bulletY;
        // Muzzle offsets from the hero's corner: lower when crouched, ahead of the body for right
        // and left, above it when aiming up.
        if (heroState == 4) {
            bulletY = 25;
        } else {
            bulletY = 14;
        }
        if (facing == 0) {
            bulletX = 26;
            if (heroState == 4) {
                bulletX = 40;
            }
        }
        if (facing == 1) {
            bulletX = -9;
        }
        if (facing == 3) {
            bulletX = 12;
            bulletY = -7;
        }
        if (facing == 2) {
            bulletX = 1;
            bulletY = -7;
        }
        // Levels 0 to 2 fire one shot whose row equals the level; level 3 fires five pellets from
        // rows 3 to 7, whose cross speeds of -2 to 2 fan them out. Facing 4 fires nothing.
        int pelletIndex = 0;
        if (weaponLevel <= 2) {
            if (facing == 0 || facing == 1 || facing == 3 || facing == 2) {
                spawnBullet((short) 0, (short) 0, (short) weaponLevel, heroX + bulletX, heroY + bulletY);
            }
            return;
        }
        if (facing == 0 || facing == 1 || facing == 3 || facing == 2) {
            for (pelletIndex = 0; pelletIndex < 5; pelletIndex++) {
                spawnBullet((short) 0, (short) 0, (short) (weaponLevel + pelletIndex), heroX + bulletX, heroY + bulletY);
            }
        }
    }

    /**
     * Fills the first free of the 10 slots; with every slot taken the pickup is not created. Only
     * kind 9 gets durability, 40.
     */
    private void spawnPickup(short type, int posX, int posY) {
        int durability = 0;
        if (type == 9) {
            durability = 40;
        }
        int pickupIndex = 0;
        while (pickupIndex < 10) {
            if (pickups[pickupIndex][0] != 0) {
                pickupIndex++;
            } else {
                pickups[pickupIndex][0] = 1;
                pickups[pickupIndex][1] = type;
                pickups[pickupIndex][2] = (short) posX;
                pickups[pickupIndex][3] = (short) posY;
                pickups[pickupIndex][4] = (short) durability;
                return;
            }
        }
    }

    /**
     * Fills the first free of the 10 enemy slots with hit points by type, a death countdown of 5,
     * a start animation frame, facing 1, dirX 0 and shot timer 30; with every slot taken the enemy
     * is not created.
     */
    private void spawnEnemy(short type, int posX, int posY) {
        int hitPoints = 0;
        int animStart = 0;
        int dirX = 0;
        int shotTimer = 30;
        int enemyIndex = 0;
        if (type == 3) {
            hitPoints = 15;
            animStart = -1;
        }
        if (type == 4) {
            hitPoints = 30;
            animStart = 8;
        }
        if (type == 5) {
            hitPoints = 15;
            animStart = 8;
        }
        if (type == 6) {
            hitPoints = 20;
            animStart = -1;
        }
        if (type == 7) {
            hitPoints = 80;
        }
        if (type == 8) {
            hitPoints = 50;
        }
        if (type == 20) {
            hitPoints = 50;
        }
        if (type == 21) {
            hitPoints = 300;
        }
        if (type == 22) {
            hitPoints = 400;
        }
        if (type == 23) {
            hitPoints = 600;
        }
        while (enemyIndex < 10) {
            if (enemies[enemyIndex][0] != 0) {
                enemyIndex++;
            } else {
                enemies[enemyIndex][0] = 1;
                enemies[enemyIndex][1] = type;
                enemies[enemyIndex][2] = (short) posX;
                enemies[enemyIndex][3] = (short) posY;
                enemies[enemyIndex][4] = (short) hitPoints;
                enemies[enemyIndex][5] = 5;
                enemies[enemyIndex][6] = (short) animStart;
                enemies[enemyIndex][7] = 1;
                enemies[enemyIndex][8] = (short) dirX;
                enemies[enemyIndex][9] = (short) shotTimer;
                return;
            }
        }
    }

    /**
     * Sets a velocity and fills the first free of the 100 bullet slots; with every slot taken the
     * shot is lost. Hero shots (type 0) follow the current facing and the table speed, enemy shots
     * (type 1) follow dir.
     */
    private void spawnBullet(short type, short dir, short typeIndex, int posX, int posY) {
        short moveX = 0;
        short moveY = 0;
        // Example: level 0 facing right moves 7 pixels per frame; pellet row 3 facing right moves
        // 5 right and 2 up per frame.
        if (type == 0) {
            if (typeIndex <= 2) {
                if (facing == 0) {
                    moveX = weaponTable[typeIndex][1];
                }
                if (facing == 1) {
                    moveX = (short) (-1 * weaponTable[typeIndex][1]);
                }
                if (facing == 3) {
                    moveY = (short) (-1 * weaponTable[typeIndex][1]);
                }
            } else {
                if (facing == 0) {
                    moveX = weaponTable[typeIndex][1];
                    if (typeIndex == 3) {
                        moveY = -2;
                    }
                    if (typeIndex == 4) {
                        moveY = -1;
                    }
                    if (typeIndex == 5) {
                        moveY = 0;
                    }
                    if (typeIndex == 6) {
                        moveY = 1;
                    }
                    if (typeIndex == 7) {
                        moveY = 2;
                    }
                }
                if (facing == 1) {
                    moveX = (short) (-1 * weaponTable[typeIndex][1]);
                    if (typeIndex == 3) {
                        moveY = -2;
                    }
                    if (typeIndex == 4) {
                        moveY = -1;
                    }
                    if (typeIndex == 5) {
                        moveY = 0;
                    }
                    if (typeIndex == 6) {
                        moveY = 1;
                    }
                    if (typeIndex == 7) {
                        moveY = 2;
                    }
                }
                if (facing == 3) {
                    moveY = (short) (-1 * weaponTable[typeIndex][1]);
                    if (typeIndex == 3) {
                        moveX = -2;
                    }
                    if (typeIndex == 4) {
                        moveX = -1;
                    }
                    if (typeIndex == 5) {
                        moveX = 0;
                    }
                    if (typeIndex == 6) {
                        moveX = 1;
                    }
                    if (typeIndex == 7) {
                        moveX = 2;
                    }
                }
            }
        }
        // Enemy dir: 0 right and 1 left at table speed minus 3, 2 straight down, 4 and 5
        // down-right and down-left, 6 and 7 sideways with speed minus 6 downward. Example: row 0
        // to the right moves 7 - 3 = 4 pixels per frame, and row 1 with dir 7 moves 7 left and 1
        // down.
        if (type == 1) {
            if (dir == 0) {
                moveX = (short) (weaponTable[typeIndex][1] - 3);
            }
            if (dir == 1) {
                moveX = (short) ((-1 * weaponTable[typeIndex][1]) + 3);
            }
            if (dir == 2) {
                moveY = (short) (weaponTable[typeIndex][1] - 3);
            }
            if (dir == 4) {
                moveX = weaponTable[typeIndex][1];
                moveY = (short) (weaponTable[typeIndex][1] - 3);
            }
            if (dir == 5) {
                moveX = (short) (-1 * weaponTable[typeIndex][1]);
                moveY = (short) (weaponTable[typeIndex][1] - 3);
            }
            if (dir == 6) {
                moveX = weaponTable[typeIndex][1];
                moveY = (short) (weaponTable[typeIndex][1] - 6);
            }
            if (dir == 7) {
                moveX = (short) (-1 * weaponTable[typeIndex][1]);
                moveY = (short) (weaponTable[typeIndex][1] - 6);
            }
        }
        int bulletIndex = 0;
        while (bulletIndex < 100) {
            if (bullets[bulletIndex][0] != 0) {
                bulletIndex++;
            } else {
                bullets[bulletIndex][0] = 1;
                bullets[bulletIndex][1] = type;
                bullets[bulletIndex][2] = typeIndex;
                bullets[bulletIndex][3] = (short) posX;
                bullets[bulletIndex][4] = (short) posY;
                bullets[bulletIndex][5] = moveX;
                bullets[bulletIndex][6] = moveY;
                bullets[bulletIndex][7] = 0;
                return;
            }
        }
    }

    /**
     * Types 1 to 3 use explodeImages[type] and count up from 0; types 4 and up use
     * explodeImages[type - 2], so type 4 uses index 2, and count down from 6. With the pool full
     * the effect is dropped.
     */
    private void spawnEffect(short type, short x, short y) {
        short imageIndex = 0;
        int frame = 0;
        if (type >= 1 && type <= 3) {
            imageIndex = type;
            frame = 0;
        }
        if (type >= 4) {
            imageIndex = (short) (type - 2);
            frame = 6;
        }
        int effectIndex = 0;
        while (effectIndex < 50) {
            if (effects[effectIndex][0] != 0) {
                effectIndex++;
            } else {
                effects[effectIndex][0] = 1;
                effects[effectIndex][1] = type;
                effects[effectIndex][2] = x;
                effects[effectIndex][3] = y;
                effects[effectIndex][4] = imageIndex;
                effects[effectIndex][5] = (short) frame;
                return;
            }
        }
    }

    /**
     * Advances then draws each live effect; cells are square with the image height as their side,
     * and column 5 / 2 picks the cell.
     */
    private void drawEffects(Graphics g) {
        int effectIndex = 0;
        while (effectIndex < 50) {
            if (effects[effectIndex][0] == 1) {
                // Types 1 to 3 step their counter 0, 1, 2 and are freed on the frame that finds 2,
                // which is still drawn.
                if (effects[effectIndex][1] < 1 || effects[effectIndex][1] > 3) {
                    if (effects[effectIndex][1] >= 4) {
                        // Type 4 example: the counter goes 5, 4, 3, 2, 1 while the effect rises 8
                        // pixels a frame, and at 1 the slot is freed but drawn once more, so the
                        // cells shown are 2, 2, 1, 1, 0, 0.
                        if (effects[effectIndex][5] / 2 > 0) {
                            effects[effectIndex][5]--;
                            if (effects[effectIndex][1] == 4) {
                                effects[effectIndex][3] -= 8;
                            }
                        } else {
                            effects[effectIndex][0] = 0;
                        }
                    }
                } else if (effects[effectIndex][5] < 2) {
                    effects[effectIndex][5]++;
                } else {
                    effects[effectIndex][0] = 0;
                }
                drawImageAligned(g, effects[effectIndex][2], effects[effectIndex][3],
                        explodeImages[effects[effectIndex][4]], (effects[effectIndex][5] / 2) * explodeImages[effects[effectIndex][4]].getHeight(), 0,
                        explodeImages[effects[effectIndex][4]].getHeight(), explodeImages[effects[effectIndex][4]].getHeight(), 20);
            }
            effectIndex++;
        }
    }

    /**
     * Draws every live bullet by owner and row, tests it for hits, moves it, and tests again, so
     * each frame checks both its old and its new position.
     */
    private void updateBullets(Graphics g) {
        int bulletIndex;
        for (bulletIndex = 0; bulletIndex < 100; bulletIndex++) {
            if (bullets[bulletIndex][0] == 1) {
                if (bullets[bulletIndex][1] == 0) {
                    // Hero rows 0 and 1 pick one of two 5-pixel dots by whether the shot moves
                    // only sideways or only vertically.
                    if (bullets[bulletIndex][2] <= 1) {
                        if (bullets[bulletIndex][6] == 0) {
                            drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4], bulletImages[0],
                                    0, 0, 5, 5, 20);
                        }
                        if (bullets[bulletIndex][5] == 0) {
                            drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4], bulletImages[0],
                                    5, 0, 5, 5, 20);
                        }
                    }
                    if (bullets[bulletIndex][2] == 2) {
                        if (bullets[bulletIndex][5] > 0) {
                            drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4] - 2, bulletImages[1],
                                    0, 0, 16, 8, 20);
                        }
                        if (bullets[bulletIndex][5] < 0) {
                            drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4] - 2, bulletImages[1],
                                    0, 8, 16, 8, 20);
                        }
                        if (bullets[bulletIndex][5] == 0) {
                            drawImageAligned(g, bullets[bulletIndex][3] - 2, bullets[bulletIndex][4], bulletImages[1],
                                    16, 0, 8, 16, 20);
                        }
                    }
                    if (bullets[bulletIndex][2] >= 3 && bullets[bulletIndex][2] <= 7) {
                        drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4], bulletImages[0],
                                10, 0, 5, 5, 20);
                    }
                    // The grenade cell depends on whether it travels right or left.
                    if (bullets[bulletIndex][2] == 9) {
                        if (bullets[bulletIndex][5] >= 0) {
                            drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4] - 2, bulletImages[1],
                                    32, 0, 8, 8, 20);
                        }
                        if (bullets[bulletIndex][5] < 0) {
                            drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4] - 2, bulletImages[1],
                                    32, 8, 8, 8, 20);
                        }
                    }
                }
                if (bullets[bulletIndex][1] == 1) {
                    if (bullets[bulletIndex][2] <= 1 || bullets[bulletIndex][2] == 3) {
                        drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4], bulletImages[0],
                                15, 0, 5, 5, 20);
                    }
                    if (bullets[bulletIndex][2] == 2) {
                        if (bullets[bulletIndex][5] > 0) {
                            drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4] - 2, bulletImages[1],
                                    0, 0, 16, 8, 20);
                        }
                        if (bullets[bulletIndex][5] < 0) {
                            drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4] - 2, bulletImages[1],
                                    0, 8, 16, 8, 20);
                        }
                    }
                    if (bullets[bulletIndex][2] == 8) {
                        drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4] - 2, bulletImages[1],
                                24, 0, 8, 16, 20);
                    }
                    // Animation frame cycles 0 to 6.
                    if (bullets[bulletIndex][2] == 9) {
                        if (bullets[bulletIndex][7] < 6) {
                            bullets[bulletIndex][7]++;
                        } else {
                            bullets[bulletIndex][7] = 0;
                        }
                        if (bullets[bulletIndex][5] >= 0) {
                            drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4] - 2, bulletImages[3],
                                    45 + (bullets[bulletIndex][7] * 9), 0, 9, 9, 20);
                        }
                        if (bullets[bulletIndex][5] < 0) {
                            drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4] - 2, bulletImages[3],
                                    45 + (bullets[bulletIndex][7] * 9), 9, 9, 9, 20);
                        }
                    }
                    // The picture changes after 10 and after 15 frames of flight.
                    if (bullets[bulletIndex][2] == 10) {
                        int frame = 0;
                        if (bullets[bulletIndex][7] > 10) {
                            frame = 1;
                        }
                        if (bullets[bulletIndex][7] > 15) {
                            frame = 2;
                        }
                        if (bullets[bulletIndex][5] >= 0) {
                            drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4] - 2, bulletImages[2],
                                    frame * 24, 16, 24, 16, 20);
                        }
                        if (bullets[bulletIndex][5] < 0) {
                            drawImageAligned(g, bullets[bulletIndex][3], bullets[bulletIndex][4] - 2, bulletImages[2],
                                    frame * 24, 0, 24, 16, 20);
                        }
                    }
                }
                checkBulletHits(bulletIndex);
                bullets[bulletIndex][3] += bullets[bulletIndex][5];
                // Rows below 9 move in a straight line.
                if (bullets[bulletIndex][2] < 9) {
                    bullets[bulletIndex][4] += bullets[bulletIndex][6];
                } else {
                    // Grenades arc: going right, y changes by (50 - x) / 32 per frame, rising
                    // while x is 18 or less and falling from 82 on (x 100 gives -1, so y grows by
                    // 1); going left, by (70 - x) / 25.
                    if (bullets[bulletIndex][2] == 9) {
                        if (bullets[bulletIndex][5] >= 0) {
                            bullets[bulletIndex][4] -= (50 - bullets[bulletIndex][3]) / 32;
                        }
                        if (bullets[bulletIndex][5] < 0) {
                            bullets[bulletIndex][4] += (70 - bullets[bulletIndex][3]) / 25;
                        }
                    }
                    // Row 10 gains 1 pixel of downward speed per frame after its first 10 frames.
                    if (bullets[bulletIndex][2] == 10) {
                        bullets[bulletIndex][7]++;
                        if (bullets[bulletIndex][7] > 10) {
                            bullets[bulletIndex][6]++;
                        }
                        bullets[bulletIndex][4] += bullets[bulletIndex][6];
                    }
                }
                checkBulletHits(bulletIndex);
            }
        }
    }

    
    /**
     * Sizes the bullet, frees it when it leaves the screen or meets a solid cell or obstacle, then
     * applies damage to an enemy for hero shots or to the hero for enemy shots.
     */
    private void checkBulletHits(int n) {
        int bulletW = 0;
        int bulletH = 0;
        int enemyW = 0;
        int enemyH = 0;

        if (bullets[n][2] != 2) {
            bulletW = 5;
            bulletH = 5;
        } else {
            bulletW = 10;
            bulletH = 8;
        }

        // No lower bound is tested here; solid map cells are what end falling shots.
        if (bullets[n][3] <= 0 || bullets[n][3] >= canvasWidth || bullets[n][4] <= 0) {
            bullets[n][0] = 0;
        }

        if (!isOpenAt(bullets[n][3], bullets[n][4]) && bullets[n][0] == 1) {
            bullets[n][0] = 0;
        }

        // Obstacles 9 and 10 absorb bullets of either owner; kind 9 loses durability equal to the
        // damage, and drawPickups removes it at 0 or below.
        for (int i = 0; i < 10; i++) {
            if (pickups[i][0] == 1) {
                if (pickups[i][1] == 9 || pickups[i][1] == 10) {
                    if (bullets[n][0] == 1 && collides(bullets[n][3], bullets[n][4], bulletW, bulletH, pickups[i][2], pickups[i][3], 16, 16)) {
                        bullets[n][0] = 0;
                        if (pickups[i][1] == 9) {
                            pickups[i][4] -= weaponTable[bullets[n][2]][3];
                        }
                    }
                }
            }
        }

        if (bullets[n][1] == 0 && bullets[n][0] == 1) {
            for (int i = 0; i < 10; i++) {
                if (enemies[i][1] == 3) {
                    enemyW = 32;
                    enemyH = 32;
                }
                if (enemies[i][1] == 4) {
                    enemyW = 32;
                    enemyH = 32;
                }
                if (enemies[i][1] == 5) {
                    enemyW = 32;
                    enemyH = 32;
                }
                if (enemies[i][1] == 6) {
                    enemyW = 32;
                    enemyH = 32;
                }
                if (enemies[i][1] == 7) {
                    enemyW = 48;
                    enemyH = 32;
                }
                if (enemies[i][1] == 8) {
                    enemyW = 44;
                    enemyH = 15;
                }
                if (enemies[i][1] == 20) {
                    enemyW = 48;
                    enemyH = 40;
                }
                if (enemies[i][1] == 21) {
                    enemyW = 80;
                    enemyH = 56;
                }
                if (enemies[i][1] == 22) {
                    enemyW = 54;
                    enemyH = 52;
                }
                if (enemies[i][1] == 23) {
                    enemyW = 55;
                    enemyH = 55;
                }

                // Hits count only while the enemy's hp is 0 or more, and death is hp below 0.
                // Example: a level 0 shot does 5 against 15 hp, going 15, 10, 5, 0, -5, so it
                // takes four hits.
                if (enemies[i][0] == 1 && bullets[n][0] == 1 && enemies[i][4] >= 0) {
                    // The bullet's y is shifted down 10 for this test.
                    if (collides(bullets[n][3], bullets[n][4] + 10, bulletW, bulletH, enemies[i][2], enemies[i][3], enemyW, enemyH)) {
                        bullets[n][0] = 0;
                        enemies[i][4] -= weaponTable[bullets[n][2]][3];
                    }
                }
            }
        }

        if (bullets[n][1] == 1 && bullets[n][0] == 1) {
            int heroH = 30;
            int heroW = 24;
            // Crouching shrinks the hero's box to 20 by 5, so shots above that band miss.
            if (heroState == 4) {
                heroH = 5;
                heroW = 20;
            }
            if (collides(bullets[n][3], bullets[n][4], bulletW, bulletH, heroX + 5, heroY, heroW, heroH)) {
                bullets[n][0] = 0;
                health -= weaponTable[bullets[n][2]][3];
            }
        }
    }

    /**
     * Draws each live pickup, frees those scrolled past the left edge after one last draw and
     * barriers whose durability ran out, and sways the stage exits.
     */
    private void drawPickups(Graphics g) {
        for (int i = 0; i < 10; i++) {
            if (pickups[i][0] == 1) {
                if (pickups[i][2] < 0) {
                    pickups[i][0] = 0;
                }
                // Kind 9 breaks at 0 durability with an explosion effect.
                if (pickups[i][1] == 9) {
                    drawImageAligned(g, pickups[i][2], pickups[i][3] - 5, propertyImage,
                            3 * 16, 23, 16, 24, 20);
                    if (pickups[i][4] <= 0) {
                        pickups[i][0] = 0;
                        spawnEffect((short) 4, (short) (pickups[i][2] - 5), (short) (pickups[i][3] - 20));
                    }
                }
                if (pickups[i][1] == 10) {
                    drawImageAligned(g, pickups[i][2], pickups[i][3] - 6, propertyImage,
                            2 * 16, 23, 16, 23, 20);
                }
                if (pickups[i][1] == 11) {
                    drawImageAligned(g, pickups[i][2], pickups[i][3] - 6, propertyImage,
                            0 * 16, 23, 16, 23, 20);
                }
                if (pickups[i][1] == 12) {
                    drawImageAligned(g, pickups[i][2], pickups[i][3] - 6, propertyImage,
                            0 * 16, 0, 16, 23, 20);
                }
                if (pickups[i][1] == 13) {
                    drawImageAligned(g, pickups[i][2], pickups[i][3] - 6, propertyImage,
                            1 * 16, 23, 16, 23, 20);
                }
                if (pickups[i][1] == 14) {
                    drawImageAligned(g, pickups[i][2], pickups[i][3] - 6, propertyImage,
                            2 * 16, 0, 16, 23, 20);
                }
                if (pickups[i][1] == 15) {
                    drawImageAligned(g, pickups[i][2], pickups[i][3] - 6, propertyImage,
                            1 * 16, 0, 16, 23, 20);
                }
                // Counter shared by all pickups: the phase flips after every 11 increments.
                if (animTick < 10) {
                    animTick++;
                } else {
                    animPhase = (short) (1 - animPhase);
                    animTick = 0;
                }
                // Exit 18 sways 1 pixel per frame and is drawn as four 8-pixel pieces to the right
                // of its x; exit 19 draws them to the left.
                if (pickups[i][1] == 18) {
                    if (animPhase == 0) {
                        pickups[i][2]++;
                    } else {
                        pickups[i][2]--;
                    }
                    for (int part = 0; part < 4; part++) {
                        drawImageAligned(g, pickups[i][2] + (part * 8), pickups[i][3], propertyImage,
                                9 * 8, 0, 8, 16, 20);
                    }
                }
                if (pickups[i][1] == 19) {
                    if (animPhase == 0) {
                        pickups[i][2]++;
                    } else {
                        pickups[i][2]--;
                    }
                    for (int part = 0; part < 4; part++) {
                        drawImageAligned(g, pickups[i][2] - (part * 8), pickups[i][3], propertyImage,
                                8 * 8, 0, 8, 16, 20);
                    }
                }
            }
        }
    }

    /**
     * Per-enemy frame: free those off the left edge, face the hero, then each type draws itself
     * and either dies or acts. Column 9 works as a shot timer for the living.
     */
    private void updateEnemies(Graphics g) {
        for (int i = 0; i < 10; i++) {
            if (enemies[i][0] == 1) {
                int shotDir = 0;
                int muzzleX = 0;
                // Freed once x + 16 falls below 0, but still handled for this frame.
                if (enemies[i][2] + 16 < 0) {
                    enemies[i][0] = 0;
                }
                // Facing 1 and shotDir 1 when at or right of the hero, so shots head toward the
                // hero.
                if (enemies[i][2] >= heroX) {
                    enemies[i][7] = 1;
                    shotDir = 1;
                } else {
                    enemies[i][7] = 0;
                    shotDir = 0;
                }
                // Type 3: walks toward the hero, hurts on contact and fires one shot every 31
                // frames; when killed it shows a fixed frame for 6 frames before scoring 5.
                if (enemies[i][1] == 3) {
                    drawImageAligned(g, enemies[i][2], enemies[i][3] - 13, partImages[0],
                            (enemies[i][6] + 1) * 31, enemies[i][7] * 30, 31, 30, 20);
                    if (enemies[i][4] < 0) {
                        enemies[i][6] = 2;
                        enemies[i][5]--;
                        if (enemies[i][5] < 0) {
                            enemies[i][0] = 0;
                            score += 5;
                        }
                    } else {
                        if (enemies[i][6] < 1) {
                            enemies[i][6]++;
                        } else {
                            enemies[i][6] = -1;
                        }
                        int muzzleY = -3;
                        // Contact costs the hero 2 health and the enemy 5 hp, then hurtTicks
                        // blocks repeats for 7 frames.
                        if (enemies[i][3] - heroY < 30 && enemies[i][3] - heroY >= 0 && collides(enemies[i][2], enemies[i][3], 20, 30, heroX, heroY, 26, 30) && hurtTicks == 0) {
                            hurtTicks = 7;
                            health -= 2;
                            enemies[i][4] -= 5;
                        }
                        // Walks 1 pixel only when the hero is over 30 pixels away, its own cell is
                        // open, the cell below is solid so it stays on ground, and no obstacle
                        // blocks the way.
                        if (heroX + 30 < enemies[i][2] && isOpenAt(enemies[i][2], enemies[i][3]) && !isOpenAt(enemies[i][2], enemies[i][3] + 16) && hitPickup(1, 2, enemies[i][2], enemies[i][3]) != 0) {
                            enemies[i][2]--;
                        }
                        if (heroX - 30 > enemies[i][2] && isOpenAt(enemies[i][2] + 32, enemies[i][3]) && !isOpenAt(enemies[i][2] + 32, enemies[i][3] + 16) && hitPickup(1, 1, enemies[i][2], enemies[i][3]) != 0) {
                            enemies[i][2]++;
                        }
                        if (enemies[i][7] == 1) {
                            muzzleX = -5;
                        } else if (enemies[i][7] == 0) {
                            muzzleX = 30;
                        }
                        if (heroX == enemies[i][2]) {
                            enemies[i][6] = -1;
                        }
                        // The timer counts from 30 down to 0, then fires and reloads: one shot per
                        // 31 frames.
                        if (enemies[i][9] > 0) {
                            enemies[i][9]--;
                        } else {
                            enemies[i][9] = 30;
                            spawnBullet((short) 1, (short) shotDir, (short) 0, enemies[i][2] + muzzleX, enemies[i][3] + muzzleY);
                        }
                    }
                }
                // Type 4 stays put and fires three row 3 shots at timer 18, 10 and 2 of a 61-frame
                // cycle; it dies at once with an explosion and 15 points.
                if (enemies[i][1] == 4) {
                    drawImageAligned(g, enemies[i][2], enemies[i][3] - 13, partImages[0],
                            124, enemies[i][7] * 30, 34, 30, 20);
                    if (enemies[i][4] < 0) {
                        spawnEffect((short) 4, (short) (enemies[i][2] + 8), enemies[i][3]);
                        enemies[i][0] = 0;
                        score += 15;
                    } else {
                        int muzzleY = -6;
                        if (enemies[i][7] == 1) {
                            muzzleX = 0;
                        } else {
                            muzzleX = 30;
                        }
                        if (enemies[i][9] > 0) {
                            enemies[i][9]--;
                            if (enemies[i][9] == 2 || enemies[i][9] == 10 || enemies[i][9] == 18) {
                                spawnBullet((short) 1, (short) shotDir, (short) 3, enemies[i][2] + muzzleX, enemies[i][3] + muzzleY);
                            }
                        } else {
                            enemies[i][9] = 60;
                        }
                    }
                }
                // Type 6: walks 2 pixels toward the hero on ground and fires three shots at timer
                // 10, 6 and 2 of each 31-frame cycle; dying works like type 3 and scores 10.
                if (enemies[i][1] == 6) {
                    drawImageAligned(g, enemies[i][2], enemies[i][3] - 13, partImages[0],
                            (enemies[i][6] + 1) * 32, (enemies[i][7] + 2) * 32, 32, 32, 20);
                    if (enemies[i][4] < 0) {
                        enemies[i][6] = 10;
                        enemies[i][5]--;
                        if (enemies[i][5] < 0) {
                            enemies[i][0] = 0;
                            score += 10;
                        }
                    } else {
                        if (enemies[i][6] < 5) {
                            enemies[i][6]++;
                        } else {
                            enemies[i][6] = 1;
                        }
                        int muzzleY = -6;
                        if (heroX < enemies[i][2] && isOpenAt(enemies[i][2], enemies[i][3]) && !isOpenAt(enemies[i][2], enemies[i][3] + 16)) {
                            enemies[i][2] -= 2;
                            muzzleX = -5;
                        }
                        if (heroX > enemies[i][2] && isOpenAt(enemies[i][2] + 32, enemies[i][3]) && !isOpenAt(enemies[i][2] + 32, enemies[i][3] + 16)) {
                            enemies[i][2] += 2;
                            muzzleX = 30;
                        }
                        if (heroX == enemies[i][2]) {
                            enemies[i][6] = -1;
                        }
                        if (enemies[i][9] > 0) {
                            enemies[i][9]--;
                            if (enemies[i][9] == 2 || enemies[i][9] == 6 || enemies[i][9] == 10) {
                                spawnBullet((short) 1, (short) shotDir, (short) 0, enemies[i][2] + muzzleX, enemies[i][3] + muzzleY);
                            }
                        } else {
                            enemies[i][9] = 30;
                        }
                    }
                }
                // Type 7: hurts 5 on contact, drives 2 pixels toward the hero when the hero is
                // more than 40 pixels to its left or more than 50 to its right, and fires row 2
                // every 31 frames; it dies with two explosions for 25 points.
                if (enemies[i][1] == 7) {
                    drawImageAligned(g, enemies[i][2], enemies[i][3] - 13, partImages[1],
                            0, enemies[i][7] * 24, 45, 24, 20);
                    drawImageAligned(g, enemies[i][2], enemies[i][3] + 8, partImages[2],
                            enemies[i][6] * 48, enemies[i][7] * 8, 48, 8, 20);
                    if (enemies[i][4] < 0) {
                        spawnEffect((short) 4, (short) (enemies[i][2] + 8), enemies[i][3]);
                        spawnEffect((short) 4, (short) enemies[i][2], (short) (enemies[i][3] - 5));
                        enemies[i][0] = 0;
                        score += 25;
                    } else {
                        if (enemies[i][6] < 2) {
                            enemies[i][6]++;
                        } else {
                            enemies[i][6] = 0;
                        }
                        if (collides(enemies[i][2], enemies[i][3], 48, 32, heroX, heroY, 26, 30) && hurtTicks == 0) {
                            hurtTicks = 7;
                            health -= 5;
                        }
                        int muzzleY = -5;
                        if (heroX + 40 < enemies[i][2] && isOpenAt(enemies[i][2], enemies[i][3])) {
                            enemies[i][2] -= 2;
                            muzzleX = -10;
                        }
                        if (heroX - 50 > enemies[i][2] && isOpenAt(enemies[i][2] + 32, enemies[i][3])) {
                            enemies[i][2] += 2;
                            muzzleX = 88;
                        }
                        if (enemies[i][9] > 0) {
                            enemies[i][9]--;
                        } else {
                            enemies[i][9] = 30;
                            spawnBullet((short) 1, (short) shotDir, (short) 2, enemies[i][2] + muzzleX, enemies[i][3] + muzzleY);
                        }
                    }
                }
                // Type 8: moves 3 pixels toward the hero's x every frame and drops a row 8 shot
                // straight down every 31 frames.
                if (enemies[i][1] == 8) {
                    drawImageAligned(g, enemies[i][2], enemies[i][3] - 13, partImages[1],
                            0, enemies[i][7] * 20, 44, 20, 20);
                    drawImageAligned(g, enemies[i][2] + ((1 - enemies[i][7]) * 39), enemies[i][3] - 10, partImages[2],
                            enemies[i][6] * 7, enemies[i][7] * 18, 7, 18, 20);
                    if (enemies[i][4] < 0) {
                        spawnEffect((short) 4, enemies[i][2], (short) (enemies[i][3] - 5));
                        enemies[i][0] = 0;
                        score += 25;
                    } else {
                        if (enemies[i][6] < 2) {
                            enemies[i][6]++;
                        } else {
                            enemies[i][6] = 0;
                        }
                        int muzzleY = 20;
                        if (heroX < enemies[i][2]) {
                            enemies[i][2] -= 3;
                        }
                        if (heroX >= enemies[i][2]) {
                            enemies[i][2] += 3;
                            muzzleX = 20;
                        }
                        shotDir = 2;
                        if (enemies[i][9] > 0) {
                            enemies[i][9]--;
                        } else {
                            enemies[i][9] = 30;
                            spawnBullet((short) 1, (short) shotDir, (short) 8, enemies[i][2] + muzzleX, enemies[i][3] + muzzleY);
                        }
                    }
                }
                // Type 20: like type 8 but holds still within the band near the hero; it fires
                // diagonally (dir 5 or 4) while moving and straight down with row 8 when holding,
                // at timer 8 and 2 of each cycle.
                if (enemies[i][1] == 20) {
                    drawImageAligned(g, enemies[i][2] + (enemies[i][7] * 4), enemies[i][3] - 13, partImages[1],
                            enemies[i][7] * 44, 0, 44, 39, 20);
                    drawImageAligned(g, enemies[i][2] + ((1 - enemies[i][7]) * 14), enemies[i][3] - 8, partImages[2],
                            enemies[i][6] * 34, enemies[i][7] * 17, 34, 17, 20);
                    if (enemies[i][4] < 0) {
                        spawnEffect((short) 4, enemies[i][2], (short) (enemies[i][3] - 5));
                        enemies[i][0] = 0;
                        score += 25;
                    } else {
                        if (enemies[i][6] < 2) {
                            enemies[i][6]++;
                        } else {
                            enemies[i][6] = 0;
                        }
                        int muzzleY = 20;
                        if (heroX + 40 < enemies[i][2]) {
                            shotDir = 5;
                            enemies[i][2] -= 3;
                        } else if (heroX - 50 >= enemies[i][2]) {
                            shotDir = 4;
                            enemies[i][2] += 3;
                            muzzleX = 32;
                        } else {
                            shotDir = 2;
                            muzzleX = 16;
                        }
                        if (enemies[i][9] > 0) {
                            enemies[i][9]--;
                            if (enemies[i][9] == 2 || enemies[i][9] == 8) {
                                int bulletType = 1;
                                if (shotDir == 2) {
                                    bulletType = 8;
                                }
                                spawnBullet((short) 1, (short) shotDir, (short) bulletType, enemies[i][2] + muzzleX, enemies[i][3] + muzzleY);
                            }
                        } else {
                            enemies[i][9] = 30;
                        }
                    }
                }
                // Type 21 boss: three parts, bounces between x 1 and canvasWidth - 80 whatever the
                // hero does, hurts 10 on contact with a 10-frame guard, and fires four row 1 shots
                // per cycle.
                if (enemies[i][1] == 21) {
                    drawImageAligned(g, enemies[i][2], enemies[i][3] - 36, bossImages[2],
                            enemies[i][7] * 80, 0, 80, 56, 20);
                    if (enemies[i][6] == 0) {
                        drawImageAligned(g, enemies[i][2] + ((1 - enemies[i][7]) * 60), enemies[i][3] - 36 + 36, bossImages[1],
                                enemies[i][7] * 20, 0, 20, 18, 20);
                    }
                    drawImageAligned(g, enemies[i][2] + (enemies[i][7] * 9), enemies[i][3] - 36 + 36 + 12, bossImages[0],
                            enemies[i][6] * 71, enemies[i][7] * 7, 71, 7, 20);
                    // Dying: three explosions are added each frame while column 9 counts up to 40,
                    // then 300 points and the next stage. Example: a timer standing at 30 takes 11
                    // frames.
                    if (enemies[i][4] < 0) {
                        spawnEffect((short) 4, (short) (enemies[i][2] + 20), enemies[i][3]);
                        spawnEffect((short) 4, (short) enemies[i][2], (short) (enemies[i][3] - 5));
                        spawnEffect((short) 4, (short) (enemies[i][2] + 20), (short) (enemies[i][3] - 5));
                        if (enemies[i][9] < 40) {
                            enemies[i][9]++;
                        } else {
                            score += 300;
                            enemies[i][0] = 0;
                            advanceStage(0);
                        }
                    } else {
                        if (enemies[i][6] < 2) {
                            enemies[i][6]++;
                        } else {
                            enemies[i][6] = 0;
                        }
                        if (collides(enemies[i][2], enemies[i][3], 80, 56, heroX, heroY, 26, 30) && hurtTicks == 0) {
                            hurtTicks = 10;
                            health -= 10;
                        }
                        int muzzleY = -15;
                        // Column 8 is the travel direction, 0 left and 1 right; it is spawned at
                        // 0, so the boss first moves left.
                        if (enemies[i][8] == 1) {
                            if (enemies[i][2] + 80 < canvasWidth) {
                                enemies[i][2]++;
                                if (enemies[i][2] + 80 == canvasWidth) {
                                    enemies[i][8] = 0;
                                }
                            }
                        } else if (enemies[i][2] > 0) {
                            enemies[i][2]--;
                            if (enemies[i][2] == 1) {
                                enemies[i][8] = 1;
                            }
                        }
                        // Shots go down-left (7) or down-right (6), leaving from the right edge
                        // when the hero is to the right.
                        if (shotDir == 1) {
                            shotDir = 7;
                        }
                        if (shotDir == 0) {
                            shotDir = 6;
                            muzzleX = 80;
                        }
                        if (enemies[i][9] > 0) {
                            enemies[i][9]--;
                            if (enemies[i][9] == 1 || enemies[i][9] == 3 || enemies[i][9] == 5 || enemies[i][9] == 7) {
                                spawnBullet((short) 1, (short) shotDir, (short) 1, enemies[i][2] + muzzleX, enemies[i][3] + muzzleY);
                            }
                        } else {
                            enemies[i][9] = 30;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the camera 4 pixels right and shifts every screen-space object 4 pixels left, so
     * objects stay fixed on the map while the hero holds still.
     */
    private void scrollWorld() {
        cameraX += 4;
        bgX1 -= 4;
        bgX2 -= 4;
        bgX3 -= 4;
        // A copy passing -63 jumps to 126: one starting at 0 reaches -64 after 16 scrolls.
        if (bgX1 < -63) {
            bgX1 = 126;
        }
        if (bgX2 < -63) {
            bgX2 = 126;
        }
        if (bgX3 < -63) {
            bgX3 = 126;
        }
        for (int i = 0; i < 10; i++) {
            if (enemies[i][0] == 1) {
                enemies[i][2] -= 4;
            }
            if (pickups[i][0] == 1) {
                pickups[i][2] -= 4;
            }
        }
        for (int i = 0; i < 100; i++) {
            if (bullets[i][0] == 1) {
                bullets[i][3] -= 4;
            }
        }
        for (int i = 0; i < 50; i++) {
            if (effects[i][0] == 1) {
                effects[i][2] -= 4;
            }
        }
    }
}
