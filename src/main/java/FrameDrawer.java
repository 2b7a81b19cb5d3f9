import javax.microedition.lcdui.Graphics;

/**
 * Paints frames that are looked up through the asset manager by resource id.
 */
public class FrameDrawer
{
   Frame frame;
   static int frameCount = 0;

   public void clear()
   {
        frame = null;
   }

   void drawFrame(Graphics g, int x, int y, int resourceId, int anchor)
   {
        // The anchor argument is not used; the animation draws at (x, y) as given.
        AssetManager.getInstance().getResource(resourceId).drawAt(g, x, y);
   }

}
