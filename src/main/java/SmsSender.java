/**
 * STAND-IN for the phone's SMS billing service. It sends nothing: every send ends as failed
 * (result 0), so no purchase is ever made and GameMenu answers "发送失败". What is bought stays
 * recorded in Game.accountData (-1 for an owned item: 0 double experience, 2 the best weapons, 5
 * the beast), which isAvailable reads.
 */
public final class SmsSender
{
  private static SmsSender instance = new SmsSender();
  /** True while a send is under way. */
  public static boolean busy;
  /** -1 while sending, 0 failed, above 0 sent. */
  public static int result;
  /** Messages each purchase needs, and what each one gives, by billing index. */
  private static final byte[] messages = {2, 1, 3, 1, 0, 2};
  private static final String[] texts = {
      "双倍礼包：永久获得双倍经验。",
      "快速升级：立即提升一级。",
      "神兵套装：获得最高级的神兵利器。",
      "兑换金币：获得10000金币。",
      "",
      "购买神兽：按0键即可随时召唤神兽。"};
  private byte index;
  private byte remaining;

  private SmsSender()
  {
  }

  public static SmsSender getInstance()
  {
    return instance;
  }

  /** Whether a purchase can still be made: the lasting ones only once. */
  public static boolean isAvailable(int index)
  {
    switch (index)
    {
    case 0:
    case 2:
    case 5:
      return Game.accountData[index] != -1;
    default:
      return true;
    }
  }

  public final void begin(byte index)
  {
    this.index = index;
    this.remaining = messages[index];
  }

  /** The text of the purchase being made and what it costs. */
  public static String concatStored()
  {
    return texts[instance.index] + "需要发送" + instance.remaining + "条短信。";
  }

  /** Starts a send; this stand-in reports it failed. */
  public final void launch()
  {
    busy = true;
    result = 0;
  }

  /** One message more was sent; returns how many are still needed. */
  public final byte advance()
  {
    return --this.remaining;
  }

  /** Records a completed purchase of a lasting item and keeps it with the accounts. */
  public final void applyReward()
  {
    Game.accountData[this.index] = -1;
    Game.resaveCredentials();
  }

  public final void reset()
  {
    busy = false;
    result = -1;
  }
}
