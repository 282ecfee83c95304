package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * 界面上的一个组件，比如text,按钮
 */
public abstract class Widget {
    /**
     * 设置宽，高
     * 
     * @param x int
     * @param y int
     * @param width int
     * @param height int
     * @param align int
     */
    public abstract void setBounds(int x, int y, int width, int height, int align);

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
