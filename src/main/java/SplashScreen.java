/*
 * Shows up to four logo images one after another on a full-screen canvas, then hands the display
 * to the next screen. The constructor loads the images and makes the canvas current. showNotify
 * starts a thread whose run loop repaints and lowers timeLeft by timeStep on each step, while
 * paint picks the logo whose 3000-unit band holds timeLeft. A key press can cut a band short. When
 * the count reaches zero, run switches to the next displayable, drops the images and starts the
 * follow-on thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas implements Runnable
{
    public static int backgroundColor1 = 0x00ffffff; // logo 1 background
    public static int backgroundColor2 = 0x00ffffff; // logo 2 background
    public static int backgroundColor3 = 0x00ffffff; // logo 3 background
    public static int backgroundColor4 = 0x00ffffff; // logo 4 background
    private int screenWidth;
    private int screenHeight;
    /**
     * Static, so the value from the latest constructor is what loadImages appends to the second
     * logo's file name.
     */
    private static int resourceIndex = 0;
    /**
     * Each logo gets a 3000-unit slot counting down from 12000; timeStep is taken off per frame,
     * so a slot lasts 100 frames.
     */
    public int timeLeft = 3000 * 4;
    public static int timeStep = 15 * 2;
    MIDlet midlet;
    // the next displayable of the MIDlet
    Displayable nextDisplayable;
    /**
     * Static, so it is shared by every instance; run sets it false once the count is spent, and no
     * shown code sets it back.
     */
    public static boolean running = true;
    Image logoImage0;
    Image logoImage1;
    Image logoImage2;
    Image logoImage3;

    // started once the splash screen ends
    Thread nextThread;
    /**
     * Non-null once a thread has been started; stopThread clears it, but the loop stops on
     * running, not on this field.
     */
    private volatile Thread animationThread;

    public SplashScreen(MIDlet midlet,
                        Displayable nextDisplayable,
                        Thread nextThread,
                        int screenWidth,
                        int screenHeight,
                        int resourceIndex)
    {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.nextDisplayable = nextDisplayable;
        this.nextThread = nextThread;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        SplashScreen.resourceIndex = resourceIndex;
        // Images load before the canvas is made current, so the thread that showNotify starts
        // never paints before they exist.
        loadImages();
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    private void startThread()
    {
        // The null check keeps showNotify, which can fire again when the screen is hidden and
        // shown, from starting a second loop.
        if (animationThread == null)
        {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    protected void showNotify()
    {
        startThread();
    }

    public void keyPressed(int keyCode)
    {
        if (running)
        {
            // At 10500, 10500 % 3000 = 1500, which leaves 9000, and paint shows that as the second
            // logo; on an exact multiple such as 9000 nothing changes.
            if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
            {
                // skip to the start of the current logo's time slot
                timeLeft -= (timeLeft % 3000);
            }
        }
    }

    public void keyReleased(int keyCode)
    {
    }

    public void paint(Graphics g)
    {
        /*erase the current screen with white*/
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Above 9000 up to 12000 shows logo 0, 6001-9000 logo 1, 3001-6000 logo 2 and 1-3000 logo
        // 3; at 0 only the white fill shows.
        if (running)
        {
            if (timeLeft > 1000 * 9 && timeLeft <= 1000 * 12)
            {
                // A missing logo drops timeLeft to the lower edge of its band, so the next step
                // falls in the following band and this frame stays white.
                if (logoImage0 == null)
                {
                    timeLeft = 1000 * 9;
                }
                else
                {
                    g.setColor(backgroundColor1);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage0, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            else if (timeLeft > 1000 * 6 && timeLeft <= 1000 * 9)
            {
                if (logoImage1 == null)
                {
                    timeLeft = 1000 * 6;
                }
                else
                {
                    g.setColor(backgroundColor2);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage1, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            else if (timeLeft > 1000 * 3 && timeLeft <= 1000 * 6)
            {
                if (logoImage2 == null)
                {
                    timeLeft = 1000 * 3;
                }
                else
                {
                    g.setColor(backgroundColor3);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage2, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            else if (timeLeft > 1000 * 0 && timeLeft <= 1000 * 3)
            {
                if (logoImage3 == null)
                {
                    timeLeft = 1000 * 0;
                }
                else
                {
                    g.setColor(backgroundColor4);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage3, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
        else
        {
            g.setColor(0x00000000);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    /**
     * Only drops the reference; the thread ends on its own when run leaves its loop.
     */
    public synchronized void stopThread()
    {
        if (animationThread != null)
        {
            animationThread = null;
        }
    }

    public void run()
    {
        try
        {
            while (running)
            {
                repaint();
                // serviceRepaints waits until paint has run, so each step draws one frame; with no
                // sleep, the pace follows paint speed.
                serviceRepaints();
                if (timeLeft > 0)
                {
                    // From 12000, 400 steps of 30 reach 0 and the next pass ends the loop; skips
                    // and missing logos leave multiples of 3000, so 0 is hit exactly.
                    timeLeft -= timeStep;
                }
                else
                {
                    running = false;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("exception in run " + e);
        }
        finally
        {
            // Runs after a normal end or an exception: the next screen is shown first, then the
            // logos are dropped and the follow-on thread starts; with no next displayable none of
            // this happens.
            stopThread();
            if (nextDisplayable != null)
            {
                Display.getDisplay(midlet).setCurrent(nextDisplayable);
                releaseImages();
                nextThread.start();
                System.out.println("backCanvas");
            }
        }

    }

    // LOAD IMG
    public void loadImages()
    {
        logoImage0 = loadLogo("/logo/logo0" + ".png");
        // Only this path takes resourceIndex, so a value of 2 gives /logo/logo12.png.
        logoImage1 = loadLogo("/logo/logo1" + resourceIndex + ".png");
        logoImage2 = loadLogo("/logo/logo2" + ".png");
        logoImage3 = loadLogo("/logo/logo3" + ".png");
    }

    // A missing logo is null, and the others still load.
    static Image loadLogo(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            System.out.println("there is a error when init");
            return null;
        }
    }

    // release image
    public void releaseImages()
    {
        logoImage0 = null;
        logoImage1 = null;
        logoImage2 = null;
        logoImage3 = null;
    }
}
