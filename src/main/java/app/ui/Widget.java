package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * 界面上的一个组件，比如text,按钮
 */
public abstract class Widget {
    /**
     * Places the widget on the map, as LevelLoader reads it from the level file.
     * 
     * @param column int tile column
     * @param row int tile row
     * @param triggerRow int the row the player is measured against
     * @param trigger int the stage value it arms on
     * @param extra int
     */
    public abstract void setBounds(int column, int row, int triggerRow, int trigger, int extra);

    /**
     * 刷新
     * 
     * @param g Graphics
     * @param x int
     * @param y int
     */
    public abstract void draw(Graphics g, int x, int y);

    /**
     * 更新
     */
    public abstract void update();
}
