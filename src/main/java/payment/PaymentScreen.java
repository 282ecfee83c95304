/*
 * Makes one payment attempt and then leaves. The constructor creates a PayService bound to the
 * MIDlet. The first update initializes it, requests payment with a description and the value 4,
 * logs the result and price, and sets step to -1. On success it saves a single true flag under
 * "ldxn_pay" and opens stage select; on failure it opens the main menu.
 */
package payment;

import app.ui.RecordStoreUtil;
import app.ui.Screen;
import billing.pay.PayService;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import logic.GameMIDlet;
import logic.MainMenuScreen;
import logic.StageSelectScreen;

public final class PaymentScreen
  extends Screen
{
  private PayService payService;
  private String productCode = "YOUR_PRODUCT_CODE";
  private String channelId = "YOUR_CHANNEL_ID";
  private boolean paid;
  private int step = -1;
  
  public PaymentScreen()
  {
    Font.getFont(0, 0, 0);
    this.payService = PayService.create(GameMIDlet.midlet, this.productCode, this.channelId);
    this.step = 0;
  }
  
  public final void paint(Graphics g) {}
  
  public final void update()
  {
    switch (this.step) {
    default: 
      break;
    case 0: 
      this.payService.init();
      if (this.payService.pay(this.display, "激活游戏，同时开启游戏所有关卡。", 4, false))
      {
        this.paid = true;
        System.out.println("付费成功");
      }
      else
      {
        this.paid = false;
        System.out.println("付费失败");
      }
      System.out.println("本次发送成功" + this.payService.getPrice() + "元");
      
      this.step = -1;
    }
    // This runs right after the attempt in the same update, so the screen is replaced before paint
    // ever matters.
    if (this.paid)
    {
      RecordStoreUtil.saveFlags("ldxn_pay", new boolean[] { true });
      this.display.setScreen(new StageSelectScreen());
    }
    else
    {
      this.display.setScreen(new MainMenuScreen());
    }
  }
}
