import javax.microedition.lcdui.Graphics;

/**
 * Something in a level drawn around the camera in the view's rotation: idle, or active once touched.
 */
public interface Entity {
    void paintWhenIdle(Graphics g, int cameraX, int cameraY, int angle);

    void paintWhenActive(Graphics g, int cameraX, int cameraY, int angle);
}
